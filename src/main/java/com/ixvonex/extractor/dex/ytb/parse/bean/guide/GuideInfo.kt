/*
 * Guide bean whose channel list starts empty, not null.
 */
package com.ixvonex.extractor.dex.ytb.parse.bean.guide

import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean

class GuideInfo : BaseBean() {
    var channelList: List<GuideChannelItem> = emptyList()
}
