/*
 * Bean for one notification entry. Every string defaults to empty, read to false and optionList to
 * an empty list, so the JSON from Gson carries all keys.
 */
package com.ixvonex.extractor.dex.ytb.parse.bean.notification

import com.ixvonex.extractor.base.ytb.model.IBaseItem
import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean

/**
 * One entry of the notification menu: a video or a comment notification.
 */
class NotificationItem : BaseBean(), IBaseItem {
    /** "video" or "comment". */
    var type: String = ""
    var id: String = ""
    var avatar: String = ""
    var image: String = ""
    var sentTime: String = ""
    var desc: String = ""
    var videoId: String = ""
    var videoUrl: String = ""
    /**
     * False until set, so an entry counts as unread unless the parser marks it.
     */
    var read: Boolean = false
    var recordUrl: String = ""
    var clickTrackingParams: String = ""
    var recordEndpoint: String = ""
    var linkedCommentUrl: String = ""
    var linkedCommentTrackingParams: String = ""
    var linkedCommentId: String = ""
    var optionList: List<NotificationItemOption> = emptyList()
}
