/*
 * Turns a featured or home feed response into the extractor's JSON result: the first page may be
 * raw JSON or an HTML page with the initial data embedded, and later pages are continuation JSON.
 * parsePage walks the rich grid, builds video and mix items, builds the chip tab list and records
 * tracking strings with grid positions in a TrackingBuilder. It also stores csn and visitor data
 * in the shared YoutubeParamsMap. It fills TrackingCache, which parseMorePage then reads to replay
 * the first page's menu tracking and item positions into each continuation's events, so parsePage
 * must run before parseMorePage for those events to be complete. Every failure path returns
 * through handleError.
 */
package com.ixvonex.extractor.dex.ytb.featured

import android.text.TextUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ixvonex.extractor.base.ytb.model.IBaseItem
import com.ixvonex.extractor.dex.core.report.ErrorReporter
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap
import com.ixvonex.extractor.dex.core.parse.ParamsParser.ItemParser
import com.ixvonex.extractor.dex.hotfix.youtube.tracking.TrackingBuilder
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.core.util.BooleanUtils
import com.ixvonex.extractor.dex.core.util.JsonPathUtils
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.core.util.LogUtils
import com.ixvonex.extractor.dex.ytb.parse.bean.mix.MixItem
import com.ixvonex.extractor.dex.ytb.parse.bean.video.VideoItem
import com.ixvonex.extractor.dex.ytb.request.parser.ResponseParser
import org.json.JSONArray
import org.json.JSONObject

class FeaturedParser : ResponseParser() {

    override suspend fun parsePage(params: JsonObject, response: String): JsonObject? {
        try {
            val originData = response
            lateinit var jsonObject: JSONObject
            // A body that does not start with "{" is treated as an HTML page, and the initial data
            // is searched for under two different assignment forms, tried in order.
            if (!originData.startsWith("{")) {
                var initialData =
                    JsonPathUtils.extractJson(originData, "window[\"ytInitialData\"] = ")
                if (initialData == null) {
                    initialData = JsonPathUtils.extractJson(originData, "var ytInitialData = ")
                }
                if (initialData == null) {
                    // Neither assignment form matched, so the raw page is returned inside an error
                    // result.
                    return handleError(
                        -100000,
                        "feature response is empty, accountResponse is empty",
                        originData
                    )
                }
                jsonObject = JSONObject(initialData.toString())
            } else {
                jsonObject = JSONObject(originData)
            }

            // Runs on the parsed root before any other field is read.
            initParams(jsonObject)

            val trackingBuilder = TrackingBuilder()
            if (JsonUtils.getBoolean(params, "fromHomePage")) {
                trackingBuilder.markFromHome()
            } else {
                trackingBuilder.markNotFromHome()
            }
            trackingBuilder.setTrackingParams(JsonUtils.getString(jsonObject, "trackingParams"))
            // The rid falls back to an empty string when jsonParams has no value for that key.
            trackingBuilder.setRid(jsonParams["GetHome_rid"] ?: "")
            val richGridJson = JsonPathUtils.getObject(
                "contents.twoColumnBrowseResultsRenderer.tabs.tabRenderer.content.richGridRenderer",
                jsonObject
            )
            if (JsonUtils.isEmpty(richGridJson)) {
                return handleError(-100000, "richGridRenderer is empty", jsonObject.toString())
            }
            val contentArray = richGridJson.optJSONArray("contents")
            // A missing or zero-length contents array ends parsing with an error, even if a chip
            // bar or continuation exists elsewhere.
            if (contentArray == null || contentArray.length() <= 0) {
                return handleError(-100000, "contentArray is empty", jsonObject.toString())
            }
            val headerRendererJson = richGridJson.optJSONObject("header")
            val feedFilterChipBarRendererJson =
                headerRendererJson?.optJSONObject("feedFilterChipBarRenderer")
            // The chip bar is optional; a missing header or chip array reaches buildChipTabs as
            // null and yields an empty tab list.
            val tabList =
                buildChipTabs(feedFilterChipBarRendererJson?.optJSONArray("contents"), trackingBuilder)

            val config =
                JsonPathUtils.getValue("responseContext.webResponseContextExtensionData", jsonObject)
            // The extension data is read as a string and parsed again; csn and visitor data are
            // written to the shared YoutubeParamsMap only when non-empty, so an earlier value
            // stays in place when this response lacks one.
            if (!TextUtils.isEmpty(config)) {
                val configJsonObject = JSONObject(config)
                val csn = JsonPathUtils.getValue("ytConfigData.csn", configJsonObject)
                if (!TextUtils.isEmpty(csn)) {
                    YoutubeParamsMap.getInstance()[YoutubeParamsMap.CSN] = csn
                }
                val visitData =
                    JsonPathUtils.getValue("ytConfigData.visitorData", configJsonObject)
                if (!TextUtils.isEmpty(visitData)) {
                    YoutubeParamsMap.getInstance()[YoutubeParamsMap.KEY_VISITOR_DATA] = visitData
                }
            }

            // Stays empty unless a continuation item carries both a token and click tracking
            // params; a later continuation item overwrites an earlier one.
            val continuationJson = JsonObject()
            val featuredContent = mutableListOf<IBaseItem>()
            var rowPosition = 0
            var columnPosition = 0
            // Shelf rows are numbered from 2, so with four items per row the first shelf is placed
            // after the first two item rows.
            var sectionPosition = 2
            // Rows already taken by shelves; mutableSetOf keeps insertion order, so last() is the
            // row of the most recently added shelf.
            val sectionSet = mutableSetOf<Int>()

            // Only the menu-tracking list is cleared per first page; the positions map is updated
            // per tracking key, and an existing key is overwritten.
            TrackingCache.trackingParams().clear()
            for (index in 0 until contentArray.length()) {
                // 一行 4列
                val contentObject = contentArray.optJSONObject(index)
                // A grid cell: items fill columns 0 to 3, and the row moves on after the fourth.
                // If the current row is held by a shelf, the item jumps to the row after the last
                // shelf. Example: after eight items rowPosition is 2; a shelf then takes row 2 and
                // sectionPosition becomes 3; the next item finds 2 in sectionSet and moves to row
                // 3.
                if (contentObject.has("richItemRenderer")) {
                    collectRichItem(contentObject, featuredContent, trackingBuilder)
                    if (sectionSet.contains(rowPosition)) {
                        rowPosition = sectionSet.last() + 1
                    }
                    val itemTracking =
                        JsonUtils.getString(contentObject.optJSONObject("richItemRenderer"), "trackingParams")
                    trackingBuilder.addItem(columnPosition, rowPosition, itemTracking)
                    TrackingCache.positions()[itemTracking] = Pair(columnPosition, rowPosition)
                    columnPosition += 1
                    if (columnPosition > 3) {
                        columnPosition = 0
                        rowPosition += 1
                    }
                } else if (contentObject.has("richSectionRenderer")) {
                    val jsonArray =
                        JsonPathUtils.getArray(
                            "richSectionRenderer.content.richShelfRenderer.contents",
                            contentObject
                        )
                    if (!JsonUtils.isEmpty(jsonArray)) {
                        sectionSet.add(sectionPosition)
                        val itemTracking =
                            JsonPathUtils.getValue("richSectionRenderer.content.richShelfRenderer.trackingParams", contentObject)
                        // Column -1 stands for the shelf itself, while its inner items get columns
                        // 0, 1, 2 and so on in the builder.
                        trackingBuilder.addItem(-1, sectionPosition, itemTracking)
                        TrackingCache.positions()[itemTracking] = Pair(-1, sectionPosition)
                        var innerColumnPosition = 0
                        for (subIndex in 0 until jsonArray!!.length()) {
                            val subContentObject = jsonArray.optJSONObject(subIndex)
                            val itemTracking =
                                JsonUtils.getString(subContentObject.optJSONObject("richItemRenderer"), "trackingParams")
                            trackingBuilder.addItem(
                                innerColumnPosition,
                                sectionPosition,
                                itemTracking
                            )
                            TrackingCache.positions()[itemTracking] = Pair(-1, sectionPosition)
                            innerColumnPosition += 1
                            // Passing null means shelf items are not added to the featured
                            // content; only their menu tracking is recorded.
                            collectRichItem(subContentObject, null, trackingBuilder)
                        }
                        sectionPosition += 1
                        // Skips the row that grid items are currently filling, so the next shelf
                        // does not get the same number as that row; only this single equality is
                        // checked.
                        if (sectionPosition == rowPosition) {
                            sectionPosition += 1
                        }
                    }

                } else if (contentObject.has("continuationItemRenderer")) {
                    addContinuationToken(contentObject, continuationJson)
                }
            }

            // optString yields an empty string when the grid has no trackingParams.
            val rootTracking = richGridJson.optString("trackingParams")
            trackingBuilder.setRootParams(rootTracking)
            addTopbarTracking(jsonObject, trackingBuilder)

            val finalFeaturedContent = convertItemsToJson(featuredContent)
            LogUtils.logger.tag("PFeaturedParser").debug("featured content size: ${featuredContent.size}")
            // An empty feed is still returned as a success; it is only logged and reported.
            if (featuredContent.isEmpty()) {
                ErrorReporter().report(serviceName, jsonObject.toString(),
                    "featured no data, fromHomePage: ${JsonUtils.getBoolean(params, "fromHomePage")}")
            }
            // An empty serialized continuation means no usable token was found on this page, which
            // is reported but still returned as a normal result.
            if (JsonUtils.serialize(continuationJson).isEmpty()) {
                LogUtils.logger.tag("PFeaturedParser").debug("featured no more data")
                ErrorReporter().report(serviceName, jsonObject.toString(),
                    "no more data")
            }

            // Result shape: content holds the items, tabList holds the chips, and params holds
            // nextPage (the continuation as a string) and the tracking events.
            val extractJson = JsonObject()
            extractJson.add("content", finalFeaturedContent)
            extractJson.add("tabList", tabList)

            val pageJson = JsonObject()
            pageJson.addProperty("nextPage", JsonUtils.serialize(continuationJson))
            pageJson.add("events", trackingBuilder.events())
            extractJson.add("params", pageJson)

            return ResponseBuilder.build(extractJson)
        } catch (e: Exception) {
            e.printStackTrace()
            return handleError(
                -10010000,
                "feature parse exception, tag = $serviceName, ${e.javaClass.simpleName}", response
            )
        }
    }

    /**
     * Adds topbar tracking strings in a fixed order: the topbar, then the logo, the search box,
     * each menu or plain button, and the voice search button. Buttons of any other renderer type
     * are skipped.
     */
    private fun addTopbarTracking(
        jsonObject: JSONObject,
        trackingBuilder: TrackingBuilder
    ) {
        val desktopTopbarTracking =
            JsonPathUtils.getValue("topbar.desktopTopbarRenderer.trackingParams", jsonObject)
        trackingBuilder.addParam(desktopTopbarTracking)
        val topbarLogoTracking =
            JsonPathUtils.getValue("topbar.desktopTopbarRenderer.logo.topbarLogoRenderer.trackingParams", jsonObject)
        trackingBuilder.addParam(topbarLogoTracking)
        val searchBoxTracking =
            JsonPathUtils.getValue("topbar.desktopTopbarRenderer.searchbox.fusionSearchboxRenderer.trackingParams", jsonObject)
        trackingBuilder.addParam(searchBoxTracking)
        val topbarButtons = JsonPathUtils.getArray("topbar.desktopTopbarRenderer.searchbox.topbarButtons", jsonObject)
        // The loop count is 0 when the button array is missing, so the !! below is reached only
        // with a non-null array.
        for (index in 0 until (topbarButtons?.length() ?: 0)) {
            val item = topbarButtons!!.optJSONObject(index)
            if (item.has("topbarMenuButtonRenderer")) {
                val itemTracking =
                    JsonUtils.getString(item.optJSONObject("topbarMenuButtonRenderer"), "trackingParams")
                trackingBuilder.addParam(itemTracking)
            } else if (item.has("buttonRenderer")) {
                val itemTracking =
                    JsonUtils.getString(item.optJSONObject("buttonRenderer"), "trackingParams")
                trackingBuilder.addParam(itemTracking)
            }
        }
        val voiceTracking =
            JsonPathUtils.getValue("topbar.desktopTopbarRenderer.voiceSearchButton.buttonRenderer.trackingParams", jsonObject)
        trackingBuilder.addParam(voiceTracking)
    }

    /**
     * Builds one tab per chip, each with a title, an isSelected flag and params, and adds each
     * chip's tracking to the builder. Null array entries are skipped, and a null or empty array
     * gives an empty result.
     */
    private fun buildChipTabs(
        jsonArray: JSONArray?,
        trackingBuilder: TrackingBuilder
    ): JsonArray {
        return if (jsonArray != null && jsonArray.length() > 0) {
            val tabArray = JsonArray()
            for (index in 0 until jsonArray.length()) {
                val itemJsonObject = jsonArray.optJSONObject(index)
                itemJsonObject?.let {
                    val chipTracking =
                        JsonPathUtils.getValue("chipCloudChipRenderer.trackingParams", it)
                    trackingBuilder.addParam(chipTracking)
                    val chipTitle = JsonPathUtils.getValue("chipCloudChipRenderer.text.runs", it)
                    val title = ItemParser.parseRunsText(chipTitle)
                    val isSelect =
                        JsonPathUtils.getValue("chipCloudChipRenderer.isSelected", it)
                    val apiUrl = JsonPathUtils.getValue("chipCloudChipRenderer.navigationEndpoint.commandMetadata.webCommandMetadata.apiUrl", it)
                    val clickTracking = JsonPathUtils.getValue("chipCloudChipRenderer.navigationEndpoint.clickTrackingParams", it)
                    val endpoint = JsonPathUtils.getValue(
                        "chipCloudChipRenderer.navigationEndpoint.continuationCommand.token",
                        it
                    )
                    val cell = JsonObject()
                    cell.addProperty("title", title)
                    // The selected flag is parsed from the extracted value, with false passed as
                    // the fallback.
                    cell.addProperty("isSelected", BooleanUtils.parse(isSelect, false))
                    val params = JsonObject()
                    params.addProperty("url", apiUrl)
                    params.addProperty("clickTrackingParams", clickTracking)
                    params.addProperty("endpoint", endpoint)
                    // The navigation details are stored as a JSON string, not a nested object, so
                    // callers must parse params again.
                    cell.addProperty("params", params.toString())
                    tabArray.add(cell)
                }
            }
            tabArray
        } else {
            JsonArray()
        }
    }

    /**
     * Keeps list order and emits only MixItem and VideoItem entries; any other IBaseItem type is
     * dropped.
     */
    private fun convertItemsToJson(
        featuredContent: MutableList<IBaseItem>
    ): JsonArray {
        val array = JsonArray()
        featuredContent.forEach { item ->
            when (item) {
                is MixItem -> {
                    array.add(item.convertToJson())
                }
                is VideoItem -> {
                    array.add(item.convertToJson())
                }
            }
        }
        return array
    }

    /**
     * Parses one rich item and records its menu tracking both in the builder and in TrackingCache
     * for later pages. A radioRenderer is parsed as a mix; anything else is parsed as a video with
     * its menu items attached. If parsing yields null, the method returns before recording
     * tracking. With a null list, parsing is skipped and only tracking is recorded.
     */
    private fun collectRichItem(
        contentJson: JSONObject,
        featuredContent: MutableList<IBaseItem>?,
        trackingBuilder: TrackingBuilder
    ) {
        val richItemJson = contentJson.optJSONObject("richItemRenderer")
        richItemJson?.let { richItem ->
            val contentObject = richItem.optJSONObject("content")
            if (contentObject != null) {
                if (featuredContent != null) {
                    val featuredBean = when {
                        contentObject.has("radioRenderer") -> {
                            ItemParser.parseMix(contentObject)
                        }
                        else -> {
                            ItemParser.parseVideoItem(contentObject)?.apply {
                                val videoMenu = JsonPathUtils.getValue("videoRenderer.menu.menuRenderer.items", contentObject)
                                ItemParser.parseMenu(this, videoMenu)
                            }
                        }
                    } ?: return
                    featuredContent.add(featuredBean)
                }
                val videoMenuTracking =
                    JsonPathUtils.getValue("videoRenderer.menu.menuRenderer.trackingParams", contentObject)
                trackingBuilder.addParam(videoMenuTracking)
                TrackingCache.trackingParams().add(videoMenuTracking)
            }
        }
    }

    /**
     * Writes the continuation only when both the token and the click tracking params are
     * non-empty, so a half-filled continuation item leaves earlier data untouched.
     */
    private fun addContinuationToken(
        contentJson: JSONObject,
        continuationJson: JsonObject
    ) {
        val token =
            JsonPathUtils.getValue("continuationItemRenderer.continuationEndpoint.continuationCommand.token", contentJson)
        val clickTrackingParams =
            JsonPathUtils.getValue("continuationItemRenderer.continuationEndpoint.clickTrackingParams", contentJson)
        if (token.isNotEmpty() && clickTrackingParams.isNotEmpty()) {
            continuationJson.addProperty("continuation", token)
            continuationJson.addProperty("clickTrackingParams", clickTrackingParams)
        }
    }

    /**
     * Continuation pages are always parsed as plain JSON. The item array is read as a string and
     * parsed again. Events start from the first page's cached menu tracking and positions, and new
     * items add only their own menu tracking, with no grid positions. No tab list is returned, and
     * only rich items and continuation items are handled.
     */
    override suspend fun parseMorePage(params: JsonObject, response: String): JsonObject? {
        try {
            val content = JSONObject(response)

            initParams(content)

            val continuationContents =
                JsonPathUtils.getValue("onResponseReceivedActions.appendContinuationItemsAction.continuationItems", content)
            if (TextUtils.isEmpty(continuationContents)) {
                return handleError(
                    -100100,
                    "contents is empty",
                    content.toString()
                )
            }
            val continuationItemArray = JSONArray(continuationContents)
            if (continuationItemArray.length() <= 0) {
                return handleError(
                    -100100,
                    "continuationItemArray is empty",
                    content.toString()
                )
            }
            val trackingBuilder = TrackingBuilder()
            val trackingParams = JsonUtils.getString(content, "trackingParams")
            trackingBuilder.setTrackingParams(trackingParams)

            TrackingCache.trackingParams().forEach {
                trackingBuilder.addParam(it)
            }
            TrackingCache.positions().forEach { (key, value) ->
                trackingBuilder.addItem(value.first, value.second, key)
            }

            val continuationJson = JsonObject()
            val featuredContent = mutableListOf<IBaseItem>()
            for (index in 0 until continuationItemArray.length()) {
                // getJSONObject throws on a non-object entry, which sends the whole page into the
                // catch block below.
                val contentObject = continuationItemArray.getJSONObject(index)
                if (contentObject.has("richItemRenderer")) {
                    collectRichItem(contentObject, featuredContent, trackingBuilder)
                } else if (contentObject.has("continuationItemRenderer")) {
                    addContinuationToken(contentObject, continuationJson)
                }
            }
            val extractJson = JsonObject()
            val finalFeaturedContent = convertItemsToJson(featuredContent)
            extractJson.add("content", finalFeaturedContent)

            val pageJson = JsonObject()
            pageJson.addProperty("nextPage", JsonUtils.serialize(continuationJson))
            pageJson.add("events", trackingBuilder.events())
            extractJson.add("params", pageJson)
            return ResponseBuilder.build(extractJson)
        } catch (e: Exception) {
            e.printStackTrace()
            return handleError(
                -10010000,
                "tag = $serviceName, ${e.javaClass.simpleName}", response
            )
        }
    }

    /**
     * Every error result carries an empty array as its fourth argument, along with the code,
     * message and raw response.
     */
    override suspend fun handleError(
        code: Int,
        message: String,
        response: String
    ): JsonObject? {
        return ResponseBuilder.buildError(code, message, response, JsonArray())
    }

}
