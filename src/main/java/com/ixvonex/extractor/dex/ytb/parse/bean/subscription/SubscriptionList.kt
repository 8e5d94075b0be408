/*
 * Pairs a subscriptions page's channels with its videos. Both start as empty read-only lists and
 * are replaced whole by assignment.
 */
package com.ixvonex.extractor.dex.ytb.parse.bean.subscription

import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean
import com.ixvonex.extractor.dex.ytb.parse.bean.channel.ChannelItem
import com.ixvonex.extractor.dex.ytb.parse.bean.video.VideoItem

class SubscriptionList : BaseBean() {
    var channelList: List<ChannelItem> = emptyList()
    var videoList: List<VideoItem> = emptyList()
}
