/*
 * Parses a watch-history browse response and its continuation pages into history video items plus
 * page-level actions. parsePage reads the clear and pause/resume buttons from the secondary
 * contents, then passes the section list to parseItems. parseMorePage sends continuation items
 * through the same parseItems but returns no actions. parseItems builds each HistoryVideoItem with
 * one REMOVE option and calls addContinuation on every element. addContinuation fills the nextPage
 * object and records the token in the shared YoutubeParamsMap under keys suffixed with
 * serviceName. Both page methods return a params object holding the serialized nextPage, along
 * with a content array.
 */
package com.ixvonex.extractor.dex.history.feed

import android.text.TextUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.report.ErrorReporter
import com.ixvonex.extractor.dex.core.account.AccountUtils
import com.ixvonex.extractor.dex.core.parse.ParamsParser
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.core.util.JsonArrayUtils
import com.ixvonex.extractor.dex.core.util.JsonPathUtils
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.core.util.LogUtils
import com.ixvonex.extractor.dex.ytb.parse.bean.history.HistoryOption
import com.ixvonex.extractor.dex.ytb.parse.bean.history.HistoryVideoItem
import com.ixvonex.extractor.dex.ytb.parse.bean.video.VideoItemOption
import com.ixvonex.extractor.dex.ytb.request.parser.ResponseParser
import org.json.JSONArray
import org.json.JSONObject

class HistoryParser : ResponseParser() {

    /**
     * Returns a -180000 error when the section-list path gives an empty value; otherwise it builds
     * a response even if no videos were found.
     */
    override suspend fun parsePage(json: JsonObject, body: String): JsonObject? {
        val obj = JSONObject(body)
        // Runs before serviceName and loggedIn are read.
        initParams(obj)

        val twoColumnBrowseResult =
            JsonPathUtils.getValue(
                "contents.twoColumnBrowseResultsRenderer.secondaryContents.browseFeedActionsRenderer.contents",
                obj
            )
        // These stay null when no matching button exists; if several buttons map to the same role,
        // the last one in the array wins.
        var clearPlay: HistoryOption? = null
        var pausePlay: HistoryOption? = null

        // The value is re-parsed as a JSONArray; an empty value skips the loop and leaves both
        // options null.
        if (!TextUtils.isEmpty(twoColumnBrowseResult)) {
            val twoColumnBrowseArray = JSONArray(twoColumnBrowseResult)
            if (twoColumnBrowseArray.length() > 0) {
                for (i in 0 until twoColumnBrowseArray.length()) {
                    val twoColumnBrowseObject = twoColumnBrowseArray.getJSONObject(i)

                    // Only buttonRenderer entries are inspected. The fields below all come from
                    // the confirm dialog's confirm endpoint, so they describe the action taken
                    // after the user confirms.
                    if (twoColumnBrowseObject.has("buttonRenderer")) {
                        val iconType = JsonPathUtils.getValue(
                            "buttonRenderer.icon.iconType",
                            twoColumnBrowseObject
                        )
                        val clickTrackingParams =
                            JsonPathUtils.getValue(
                                "buttonRenderer.navigationEndpoint.confirmDialogEndpoint.content.confirmDialogRenderer.confirmEndpoint.clickTrackingParams",
                                twoColumnBrowseObject
                            )
                        val url =
                            JsonPathUtils.getValue(
                                "buttonRenderer.navigationEndpoint.confirmDialogEndpoint.content.confirmDialogRenderer.confirmEndpoint.commandMetadata.webCommandMetadata.apiUrl",
                                twoColumnBrowseObject
                            )
                        val feedbackEndpoint =
                            JsonPathUtils.getValue(
                                "buttonRenderer.navigationEndpoint.confirmDialogEndpoint.content.confirmDialogRenderer.confirmEndpoint.feedbackEndpoint",
                                twoColumnBrowseObject
                            )

                        // DELETE fills the clear option; PAUSE_OUTLINED and PLAY_OUTLINED both
                        // fill the pause option, and type keeps the icon name so callers can tell
                        // the two apart.
                        when (iconType) {
                            "DELETE" -> {
                                clearPlay = HistoryOption().also {
                                    it.type = iconType
                                    it.url = url
                                    it.trackingParams = clickTrackingParams
                                    it.feedbackToken = feedbackEndpoint
                                }
                            }
                            "PAUSE_OUTLINED",
                            "PLAY_OUTLINED" -> {
                                pausePlay = HistoryOption().also {
                                    it.type = iconType
                                    it.url = url
                                    it.trackingParams = clickTrackingParams
                                    it.feedbackToken = feedbackEndpoint
                                }
                            }
                            else -> {
                                //ignored
                            }
                        }
                    }
                }
            }
        }

        val contents = JsonPathUtils.getValue(
            "contents.twoColumnBrowseResultsRenderer.tabs.tabRenderer.content.sectionListRenderer.contents",
            obj
        )

        return if (TextUtils.isEmpty(contents)) {
            handleError(-180000, "contents is empty", body)
        } else {
            val contentsArray = JSONArray(contents)
            val nextPage = JsonObject()
            val itemList = parseItems(contentsArray, nextPage)
            // The empty-list report needs both the loggedIn flag "1" and a logged-in account in
            // json; otherwise an empty history comes back as a normal empty content array.
            if (itemList.isEmpty() && "1" == loggedIn && AccountUtils.isLoggedIn(json)) {
                LogUtils.logger.tag(serviceName)
                    .log("parse error: history list is empty")
                ErrorReporter().report(
                    serviceName,
                    obj.toString(),
                    "parse error: history list is empty"
                )
            }
            ResponseBuilder.build(JsonObject().also {
                val params = JsonObject()
                params.addProperty("nextPage", JsonUtils.serialize(nextPage))

                val optionArray = JsonArray()
                // When an option is null its type is passed as "", and because Kotlin's toString
                // on a null receiver returns "null", the payload passed is the string "null".
                JsonArrayUtils.addOption(
                    optionArray,
                    clearPlay?.type ?: "",
                    clearPlay?.convertToJson().toString()
                )
                JsonArrayUtils.addOption(
                    optionArray,
                    pausePlay?.type ?: "",
                    pausePlay?.convertToJson().toString()
                )
                //操作行
                params.add("actions", optionArray)

                it.add("params", params)

                val contentArray = JsonArray()
                itemList.forEach { item -> contentArray.add(item.convertToJson()) }
                //视频列表
                it.add("content", contentArray)
            })
        }
    }

    /**
     * Continuation pages carry no actions row, and an empty continuation path returns -180100 with
     * an empty body as payload.
     */
    override suspend fun parseMorePage(json: JsonObject, body: String): JsonObject? {
        val obj = JSONObject(body)
        initParams(obj)
        val contents = JsonPathUtils.getValue(
            "onResponseReceivedActions.appendContinuationItemsAction.continuationItems",
            obj
        )
        return if (TextUtils.isEmpty(contents)) {
            handleError(-180100, "continuationItems is empty", "")
        } else {
            val nextPage = JsonObject()
            val itemList = parseItems(JSONArray(contents), nextPage)
            ResponseBuilder.build(JsonObject().also {
                val params = JsonObject()
                params.addProperty("nextPage", JsonUtils.serialize(nextPage))
                it.add("params", params)

                val contentArray = JsonArray()
                itemList.forEach { item -> contentArray.add(item.convertToJson()) }
                //视频列表
                it.add("content", contentArray)
            })
        }
    }

    /**
     * Collects videos from every itemSectionRenderer in the array while addContinuation scans the
     * same elements, so video sections and the continuation item can appear in any order.
     */
    private fun parseItems(
        contentsArray: JSONArray,
        nextPage: JsonObject
    ): MutableList<HistoryVideoItem> {
        val itemList = mutableListOf<HistoryVideoItem>()
        for (index in 0 until contentsArray.length()) {
            val itemObj = contentsArray.getJSONObject(index)
            // Called on every element, including video sections that hold no continuation token.
            addContinuation(itemObj, nextPage)

            val itemSectionRendererContents =
                JsonPathUtils.getValue("itemSectionRenderer.contents", itemObj)
            if (!TextUtils.isEmpty(itemSectionRendererContents)) {
                val resultsArray = JSONArray(itemSectionRendererContents)
                if (resultsArray.length() > 0) {
                    for (j in 0 until resultsArray.length()) {
                        val infoObj = resultsArray.getJSONObject(j)
                        // Entries for which parseVideoItem returns null are skipped without error.
                        val itemVideo = ParamsParser.ItemParser.parseVideoItem(infoObj)
                        if (itemVideo != null) {
                            // A zero or negative watch percentage is raised to 10 so every history
                            // item shows some progress; for example, 0 becomes 10 while 35 stays
                            // 35.
                            if (itemVideo.percentWatched <= 0) {
                                itemVideo.percentWatched = 10
                            }
                            //增加更多button
                            ParamsParser.ItemParser.parseMenu(
                                itemVideo, JsonPathUtils.getValue(
                                    "videoRenderer.menu.menuRenderer.items",
                                    infoObj
                                )
                            )
                            //添加menu 操作
                            val topLevelButtons = JsonPathUtils.getObject(
                                "videoRenderer.menu.menuRenderer.topLevelButtons.buttonRenderer",
                                infoObj
                            )
                            // These three values are read from the top-level menu button's service
                            // endpoint and back the per-item REMOVE option.
                            val url =
                                JsonPathUtils.getValue(
                                    "serviceEndpoint.commandMetadata.webCommandMetadata.apiUrl",
                                    topLevelButtons
                                )
                            val trackingParams =
                                JsonPathUtils.getValue(
                                    "serviceEndpoint.clickTrackingParams",
                                    topLevelButtons
                                )
                            val feedbackEndpoint =
                                JsonPathUtils.getValue(
                                    "serviceEndpoint.feedbackEndpoint",
                                    topLevelButtons
                                )
                            // Wraps the parsed video and attaches a single REMOVE option; endPoint
                            // holds the feedback endpoint value, not a URL.
                            val historyVideoItem = HistoryVideoItem(itemVideo)
                            historyVideoItem.optionList.add(
                                VideoItemOption()
                                    .also {
                                        it.url = url
                                        it.type = "REMOVE"
                                        it.trackingParams = trackingParams
                                        it.endPoint = feedbackEndpoint
                                    }
                            )
                            itemList.add(
                                historyVideoItem
                            )
                        }
                    }
                }
            }
        }
        return itemList
    }

    /**
     * Writes into nextPage only when both the token and the tracking params are non-empty, so a
     * page without a continuation returns an empty nextPage; a later element with both values
     * overwrites an earlier one.
     */
    fun addContinuation(tokenObj: JSONObject?, nextPage: JsonObject) {
        val continuation = JsonPathUtils.getValue(
            "continuationItemRenderer.continuationEndpoint.continuationCommand.token",
            tokenObj
        )
        val clickTrackingParams = JsonPathUtils.getValue(
            "continuationItemRenderer.continuationEndpoint.clickTrackingParams",
            tokenObj
        )
        // Remember the continuation token and tracking params for this service
        YoutubeParamsMap.getInstance().put(YoutubeParamsMap.CONTINUATION_KEY + serviceName, continuation)
        // Both puts run for every element, even with empty values, so after parseItems the map
        // holds whatever was read from the last element of the array.
        YoutubeParamsMap.getInstance().put(YoutubeParamsMap.CLICK_TRACKING_KEY + serviceName, clickTrackingParams)
        if (continuation.isNotEmpty()) {
            if (clickTrackingParams.isNotEmpty()) {
                nextPage.addProperty("continuation", continuation)
                nextPage.addProperty("clickTrackingParams", clickTrackingParams)
            }
        }
    }

    /**
     * Both error returns in this class go through here and pass their code, message and body on
     * unchanged.
     */
    override suspend fun handleError(
        code: Int,
        message: String,
        body: String
    ): JsonObject? {
        return ResponseBuilder.buildError(code, message, body)
    }
}
