/*
 * One action of a video's menu, such as WATCH_LATER or REMOVE.
 */
package com.ixvonex.extractor.dex.ytb.parse.bean.video

import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean

class VideoItemOption : BaseBean() {
    var type = ""
    var url = ""
    var trackingParams = ""
    var endPoint = ""
}
