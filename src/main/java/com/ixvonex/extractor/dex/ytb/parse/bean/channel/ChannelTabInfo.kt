/*
 * One channel tab's links, type and tracking values, all strings that default to empty.
 */
package com.ixvonex.extractor.dex.ytb.parse.bean.channel

import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean

class ChannelTabInfo : BaseBean() {
    var url = ""
    var apiUrl = ""
    var channelUrl = ""
    var title = ""
    var tabType = ""
    var params = ""
    var clickTrackingParams = ""
}
