/*
 * One guide entry's channel. The two flags default to false and appear in the JSON as such.
 */
package com.ixvonex.extractor.dex.ytb.parse.bean.guide

import com.ixvonex.extractor.base.ytb.model.IBaseItem
import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean

class GuideChannelItem : BaseBean(), IBaseItem {
    var id = ""
    var url = ""
    var title = ""
    var image = ""
    var live = false
    var hasNewContent = false
}
