/*
 * Builds the POST request for the notification inbox menu. The first page is tagged with the inbox
 * request type, and later pages send their continuation token under the name ctoken instead.
 */
package com.ixvonex.extractor.dex.notification.menu

import com.google.gson.JsonObject
import com.ixvonex.extractor.base.http.HotFixRequest
import com.ixvonex.extractor.base.http.HotFixRequestMethod
import com.ixvonex.extractor.dex.core.params.getContinuationObject
import com.ixvonex.extractor.dex.core.params.isContinuation
import com.ixvonex.extractor.dex.core.util.getString
import com.ixvonex.extractor.dex.ytb.request.parser.BaseYoutubeRequest

class NotificationInboxRequest : BaseYoutubeRequest() {

    override fun serializePayload(requestParam: JsonObject, body: JsonObject): String {
        return if (requestParam.isContinuation()) {
            // The token is read from the request's continuation object, not from the body, and
            // then replaces the body's continuation field under the name ctoken.
            val ctoken = requestParam.getContinuationObject().getString("continuation")
            body.remove("continuation")
            body.addProperty("ctoken", ctoken)
            super.serializePayload(requestParam, body)
        } else {
            super.serializePayload(requestParam, body)
        }
    }

    override suspend fun onPreRequest(requestObject: JsonObject) {
        payload["graftUrl"] = "https://www.youtube.com/"
        // The request type is added only on the first page, so continuation calls identify their
        // page by ctoken alone.
        if (!requestObject.isContinuation()) {
            rootMap["notificationsMenuRequestType"] = "NOTIFICATIONS_MENU_REQUEST_TYPE_INBOX"
        }
    }

    override suspend fun createRequest(requestObject: JsonObject) =
        HotFixRequest(notificationMenuUrl, HotFixRequestMethod.POST)
}
