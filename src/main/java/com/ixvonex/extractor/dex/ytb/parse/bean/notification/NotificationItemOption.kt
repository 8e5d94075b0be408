/*
 * Holds the title, icon type and request values of one notification menu entry, and every field
 * starts as an empty string.
 */
package com.ixvonex.extractor.dex.ytb.parse.bean.notification

import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean

/**
 * One entry of a notification's menu.
 */
class NotificationItemOption : BaseBean() {
    var title: String = ""
    var iconType: String = ""
    var clickTrackingParams: String = ""
    var optionUrl: String = ""
    var serializedOptOut: String = ""
    var endpoint: String = ""
}
