/*
 * Builds the POST request that loads the comments linked from a notification, in two modes chosen
 * by isContinuation on the request object. onPreRequest fills the inherited payload, rootMap and
 * extraHeader with either a continuation token or a video id and linked comment id. createRequest
 * reads the endpoint path from the same continuation or action object. serializePayload drops the
 * top-level continuation field before handing the body to the base class.
 */
package com.ixvonex.extractor.dex.notification.comment

import com.google.gson.JsonObject
import com.ixvonex.extractor.base.http.HotFixRequest
import com.ixvonex.extractor.base.http.HotFixRequestMethod
import com.ixvonex.extractor.dex.core.params.getActionObject
import com.ixvonex.extractor.dex.core.params.getContinuationObject
import com.ixvonex.extractor.dex.core.params.isContinuation
import com.ixvonex.extractor.dex.core.util.CommentParser
import com.ixvonex.extractor.dex.core.util.getString
import com.ixvonex.extractor.dex.ytb.request.parser.BaseYoutubeRequest

class NotificationCommentRequest : BaseYoutubeRequest() {

    override fun serializePayload(requestParam: JsonObject, body: JsonObject): String {
        return if (requestParam.isContinuation()) {
            // For continuation requests the token is already carried inside fetchCommentsParams by
            // onPreRequest, so the top-level continuation field is removed from the body before
            // serialization.
            body.remove("continuation")
            super.serializePayload(requestParam, body)
        } else {
            super.serializePayload(requestParam, body)
        }
    }

    override suspend fun onPreRequest(requestObject: JsonObject) {
        if (requestObject.isContinuation()) {
            val continuation = requestObject.getContinuationObject()
            payload["clickTrackingParams"] = continuation.getString("clickTrackingParams")
            rootMap["fetchCommentsParams"] = JsonObject().apply {
                addProperty("continuation", continuation.getString("continuation"))
            }
        } else {
            val action = requestObject.getActionObject()
            payload["clickTrackingParams"] = action.getString("clickTrackingParams")
            // The action's endpoint string is parsed by CommentParser, and only its videoId and
            // linkedCommentId are forwarded, as encryptedVideoId and linkedCommentId.
            val endpoint = CommentParser.parse(action.getString("endpoint"))
            rootMap["fetchCommentsParams"] = JsonObject().apply {
                addProperty("encryptedVideoId", endpoint.getString("videoId"))
                addProperty("linkedCommentId", endpoint.getString("linkedCommentId"))
            }
        }
        // These three values are set in both modes, after the branch-specific fields have been
        // written.
        extraHeader["x-origin"] = "https://www.youtube.com"
        rootMap["notificationsMenuRequestType"] = "NOTIFICATIONS_MENU_REQUEST_TYPE_COMMENTS"
        payload["graftUrl"] = "https://www.youtube.com/"
    }

    override suspend fun createRequest(requestObject: JsonObject): HotFixRequest {
        // Both branches build the same URL shape: the host, then a path read from the 'url' key of
        // the continuation or action object, with the notification-menu path given as the second
        // argument to getString, then the request key as a query parameter.
        return if (requestObject.isContinuation()) {
            HotFixRequest(
                "https://www.youtube.com${
                    requestObject.getContinuationObject().getString(
                        "url",
                        "/youtubei/v1/notification/get_notification_menu"
                    )
                }?key=${
                    getRequestKey()
                }", HotFixRequestMethod.POST
            )
        } else {
            HotFixRequest(
                "https://www.youtube.com${
                    requestObject.getActionObject().getString(
                        "url",
                        "/youtubei/v1/notification/get_notification_menu"
                    )
                }?key=${
                    getRequestKey()
                }", HotFixRequestMethod.POST
            )
        }
    }

}
