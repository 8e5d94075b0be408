/*
 * Plain bean for one channel result. Gson writes every field, so the empty-string and false
 * defaults appear in the output rather than being left out.
 */
package com.ixvonex.extractor.dex.ytb.parse.bean.channel

import com.ixvonex.extractor.base.ytb.model.IBaseItem
import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean

class ChannelItem : BaseBean(), IBaseItem {
    var id = ""
    var url = ""
    var title = ""
    var image = ""
    var subscriberCount = ""
    var videoCount = ""
    var subscribed = false
    var subscribeUrl = ""
    var subscribeParam = ""
    var subscribeClickParams = ""
    var unsubscribeUrl = ""
    var unsubscribeParam = ""
    var unsubscribeClickParams = ""
}
