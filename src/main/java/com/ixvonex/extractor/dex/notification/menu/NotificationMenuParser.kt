/*
 * Turns notification-menu responses into a list of notification entries plus a nextPage object for
 * the following request. parsePage walks every section of the popup menu, and parseMorePage reads
 * the appended continuation items. Both hand their item arrays to parseItems, which builds
 * NotificationItem objects and fills the shared nextPage from any continuation item it meets.
 * parseOptions turns each entry's contextual menu into option objects. Missing or empty arrays end
 * in handleError, with -270000 for the first page and -270100 for later pages.
 */
package com.ixvonex.extractor.dex.notification.menu

import android.text.TextUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap
import com.ixvonex.extractor.dex.core.parse.ParamsParser.ItemParser
import com.ixvonex.extractor.dex.core.params.isErrorReportEnabled
import com.ixvonex.extractor.dex.core.report.ErrorReporter
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.core.util.BooleanUtils
import com.ixvonex.extractor.dex.core.util.JsonPathUtils
import com.ixvonex.extractor.dex.core.util.LogUtils
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.ytb.parse.bean.notification.NotificationItem
import com.ixvonex.extractor.dex.ytb.parse.bean.notification.NotificationItemOption
import com.ixvonex.extractor.dex.ytb.request.parser.ResponseParser
import org.json.JSONArray
import org.json.JSONObject

class NotificationMenuParser : ResponseParser() {

    override suspend fun parsePage(requestObject: JsonObject, data: String): JsonObject {
        val root = JSONObject(data)
        initParams(root)
        val sections = JsonPathUtils.getValue(
            "actions.openPopupAction.popup.multiPageMenuRenderer.sections",
            root
        )
        // getValue results are handled as strings: an empty string stops here with an error, and a
        // non-empty one is parsed again as a JSONArray.
        if (TextUtils.isEmpty(sections)) return handleError(
            -270000,
            "sections is empty",
            root.toString()
        )
        val sectionArray = JSONArray(sections)
        if (sectionArray.length() <= 0) return handleError(
            -270000,
            "sectionArray is empty",
            root.toString()
        )
        val notificationList = arrayListOf<NotificationItem>()
        // A single nextPage object is shared by all sections, so a continuation found in a later
        // section overwrites the properties written by an earlier one.
        val nextPage = JsonObject()
        for (i in 0 until sectionArray.length()) {
            val sectionItems = JsonPathUtils.getValue(
                "multiPageMenuNotificationSectionRenderer.items",
                sectionArray.optJSONObject(i)
            )
            // Sections without items are skipped instead of failing the whole page.
            if (TextUtils.isEmpty(sectionItems)) continue
            val itemArray = JSONArray(sectionItems)
            if (itemArray.length() <= 0) continue
            notificationList.addAll(parseItems(itemArray, nextPage))
        }
        // An empty list is still returned as a success. It is only logged and reported when
        // loggedIn is "1" and the request enables error reporting.
        if (notificationList.isEmpty()) {
            if ("1" == loggedIn) {
                if (requestObject.isErrorReportEnabled()) {
                    LogUtils.logger.tag(serviceName)
                        .error("parse error: notificationList is empty")
                    ErrorReporter().report(
                        serviceName,
                        root.toString(),
                        "parse error: notificationList is empty"
                    )
                }
            }
        }
        val result = JsonObject()
        result.add("params", JsonObject().apply {
            // nextPage is turned into a string through JsonUtils. When no continuation was found,
            // the object is still empty at this point.
            addProperty("nextPage", JsonUtils.toJsonString(nextPage))
        })
        result.add("content", JsonArray().apply {
            notificationList.forEach {
                add(it.convertToJson())
            }
        })
        return ResponseBuilder.build(result)
    }

    override suspend fun parseMorePage(requestObject: JsonObject, data: String): JsonObject {
        val root = JSONObject(data)
        initParams(root)
        val items =
            JsonPathUtils.getValue("actions.appendContinuationItemsAction.continuationItems", root)
        if (TextUtils.isEmpty(items)) return handleError(-270100, "items is empty", root.toString())
        val itemArray = JSONArray(items)
        if (itemArray.length() <= 0) return handleError(
            -270100,
            "itemArray is empty",
            root.toString()
        )
        val nextPage = JsonObject()
        // Uses the same item handling as the first page, but without sections, and the response
        // carries content and nextPage in the same shape as parsePage.
        val result = parseItems(itemArray, nextPage)
        val resp = JsonObject()
        resp.add("content", JsonArray().apply {
            result.forEach {
                add(it.convertToJson())
            }
        })
        resp.add("params", JsonObject().apply {
            addProperty("nextPage", JsonUtils.toJsonString(nextPage))
        })
        return ResponseBuilder.build(resp)
    }

    /**
     * Both parse methods send their failures here, attaching the raw response and an empty
     * JsonArray.
     */
    override suspend fun handleError(statusCode: Int, message: String, responseData: String): JsonObject {
        return ResponseBuilder.buildError(statusCode, message, responseData, JsonArray())
    }

    /**
     * Appends one NotificationItem for each notificationRenderer entry that has a video id, and
     * writes continuation data into nextPage as a side effect. Every item, whether it is a
     * notification or not, is also checked for a continuationItemRenderer.
     */
    private fun parseItems(
        itemArray: JSONArray,
        nextPage: JsonObject
    ): List<NotificationItem> {
        val notificationList = arrayListOf<NotificationItem>()
        for (j in 0 until itemArray.length()) {
            val item = itemArray.optJSONObject(j)
            if (item.has("notificationRenderer")) {
                val avatar = ItemParser.parseThumbnail(
                    JsonPathUtils.getValue(
                        "notificationRenderer.thumbnail.thumbnails",
                        item
                    )
                )
                val image = ItemParser.parseThumbnail(
                    JsonPathUtils.getValue(
                        "notificationRenderer.videoThumbnail.thumbnails",
                        item
                    )
                )
                val desc =
                    JsonPathUtils.getValue("notificationRenderer.shortMessage.simpleText", item)
                val sentTime =
                    JsonPathUtils.getValue("notificationRenderer.sentTimeText.simpleText", item)
                var videoId =
                    JsonPathUtils.getValue(
                        "notificationRenderer.navigationEndpoint.watchEndpoint.videoId",
                        item
                    )
                // The type falls back from video to comment. A watchEndpoint videoId gives
                // "video"; otherwise the videoId from getCommentsFromInboxCommand is used and the
                // type becomes "comment". If neither path yields an id, the entry is skipped.
                var type = "video"
                if (TextUtils.isEmpty(videoId)) {
                    videoId =
                        JsonPathUtils.getValue(
                            "notificationRenderer.navigationEndpoint.getCommentsFromInboxCommand.videoId",
                            item
                        )
                    type = "comment"
                }
                if (TextUtils.isEmpty(videoId)) continue
                val read = JsonPathUtils.getValue("notificationRenderer.read", item)
                val recordUrl =
                    JsonPathUtils.getValue(
                        "notificationRenderer.recordClickEndpoint.commandMetadata.webCommandMetadata.apiUrl",
                        item
                    )
                val clickTrackingParams = JsonPathUtils.getValue(
                    "notificationRenderer.recordClickEndpoint.clickTrackingParams",
                    item
                )
                val recordEndpoint = JsonPathUtils.getValue(
                    "notificationRenderer.recordClickEndpoint.recordNotificationInteractionsEndpoint",
                    item
                )

                // These values are read whatever the type, so for a video notification they come
                // from the watch navigation endpoint.
                val commentUrl = JsonPathUtils.getValue(
                    "notificationRenderer.navigationEndpoint.commandMetadata.webCommandMetadata.apiUrl",
                    item
                )
                val commentClickTrackingParams = JsonPathUtils.getValue(
                    "notificationRenderer.navigationEndpoint.clickTrackingParams",
                    item
                )
                // This holds the value at the getCommentsFromInboxCommand path itself, not a field
                // inside it.
                val linkedCommentId = JsonPathUtils.getValue(
                    "notificationRenderer.navigationEndpoint.getCommentsFromInboxCommand",
                    item
                )

                val notificationId = JsonPathUtils.getValue("notificationRenderer.notificationId", item)

                val optRoute = "notificationRenderer.contextualMenu.menuRenderer.items"
                val options = parseOptions(JsonPathUtils.getValue(optRoute, item))

                val notificationItem = NotificationItem()
                notificationItem.type = type
                notificationItem.id = notificationId
                notificationItem.avatar = avatar
                notificationItem.image = image
                notificationItem.sentTime = sentTime
                notificationItem.desc = desc
                notificationItem.videoId = videoId
                notificationItem.videoUrl = "https://www.youtube.com/watch?v=${videoId}"
                // read is parsed by BooleanUtils, with false passed as the fallback.
                notificationItem.read = BooleanUtils.parse(read, false)
                notificationItem.recordUrl = recordUrl
                notificationItem.clickTrackingParams = clickTrackingParams
                notificationItem.recordEndpoint = recordEndpoint
                notificationItem.linkedCommentUrl = commentUrl
                notificationItem.linkedCommentTrackingParams = commentClickTrackingParams
                notificationItem.linkedCommentId = linkedCommentId
                notificationItem.optionList = options
                notificationList.add(notificationItem)
            }
            // This runs for every item. The click-tracking params and ctoken are stored in
            // YoutubeParamsMap under keys suffixed with serviceName, even when both are empty
            // strings.
            val clickTrackingParams = JsonPathUtils.getValue(
                "continuationItemRenderer.continuationEndpoint.clickTrackingParams",
                item
            )
            val ctoken = JsonPathUtils.getValue(
                "continuationItemRenderer.continuationEndpoint.getNotificationMenuEndpoint.ctoken",
                item
            )
            YoutubeParamsMap.getInstance()
                .put(YoutubeParamsMap.CLICK_TRACKING_KEY + serviceName, clickTrackingParams)
            YoutubeParamsMap.getInstance()
                .put(YoutubeParamsMap.CONTINUATION_KEY + serviceName, ctoken)
            // nextPage gets the pair only when both values are non-empty, so a ctoken without
            // tracking params leaves nextPage as it was.
            if (ctoken.isNotEmpty() && clickTrackingParams.isNotEmpty()) {
                nextPage.addProperty("continuation", ctoken)
                nextPage.addProperty("clickTrackingParams", clickTrackingParams)
            }
        }
        return notificationList
    }

    /**
     * Converts a contextual-menu items array into options. An empty string or an empty array
     * yields an empty list.
     */
    private fun parseOptions(menuItems: String): List<NotificationItemOption> {
        val option = arrayListOf<NotificationItemOption>()
        if (menuItems.isEmpty()) return option
        val items = JSONArray(menuItems)
        if (items.length() <= 0) return option
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i)
            val title =
                ItemParser.parseRunsText(JsonPathUtils.getValue("menuServiceItemRenderer.text.runs", item))
            val iconType =
                JsonPathUtils.getValue("menuServiceItemRenderer.icon.iconType", item)
            val clickTrackingParams =
                JsonPathUtils.getValue(
                    "menuServiceItemRenderer.serviceEndpoint.clickTrackingParams",
                    item
                )
            val optionUrl =
                JsonPathUtils.getValue(
                    "menuServiceItemRenderer.serviceEndpoint.commandMetadata.webCommandMetadata.apiUrl",
                    item
                )

            // Prefers notificationOptOutEndpoint and falls back to
            // recordNotificationInteractionsEndpoint when that path gives an empty string.
            val endpoint =
                JsonPathUtils.getValue(
                    "menuServiceItemRenderer.serviceEndpoint.notificationOptOutEndpoint",
                    item
                ).let {
                    if (it.isEmpty()) {
                        JsonPathUtils.getValue(
                            "menuServiceItemRenderer.serviceEndpoint.recordNotificationInteractionsEndpoint",
                            item
                        )
                    } else {
                        it
                    }
                }
            NotificationItemOption().apply {
                this.title = title
                this.iconType = iconType
                this.clickTrackingParams = clickTrackingParams
                this.optionUrl = optionUrl
                // serializedOptOut is always set to an empty string here, whatever the menu item
                // contains.
                this.serializedOptOut = ""
                this.endpoint = endpoint
                option.add(this)
            }
        }
        return option
    }

}
