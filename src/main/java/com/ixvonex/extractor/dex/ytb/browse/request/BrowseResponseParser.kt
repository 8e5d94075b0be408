/*
 * Turns browse responses into one JSON result: a list of video items plus a serialized
 * continuation under params.nextPage. parsePage handles the first page, which is either raw JSON
 * or an HTML page with an embedded ytInitialData object. As side effects, it records the logo
 * endpoint, tracking params and csn in YoutubeParamsMap and adds the visitor id to the common
 * request headers. parseMorePage handles the continuation JSON that comes back from the next page
 * token. Both pages share the same item loop and addRichItem, and both report failures through
 * handleError. The first page uses code -100000 and continuation pages use -100100.
 */
package com.ixvonex.extractor.dex.ytb.browse.request

import android.text.TextUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ixvonex.extractor.base.ytb.model.IBaseItem
import com.ixvonex.extractor.dex.core.parse.ParamsParser.ItemParser
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap
import com.ixvonex.extractor.dex.hotfix.youtube.config.client.context.ClientConfig
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.core.util.JsonPathUtils
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.ytb.parse.bean.video.VideoItem
import com.ixvonex.extractor.dex.ytb.request.parser.ResponseParser
import org.json.JSONArray
import org.json.JSONObject

class BrowseResponseParser : ResponseParser() {

    override suspend fun parsePage(
        requestParam: JsonObject,
        responseBodyString: String
    ): JsonObject? {
        return try {
            var dataString = responseBodyString
            // Only a body whose very first character is "{" is parsed directly. Anything else,
            // including JSON with leading whitespace, goes down the HTML extraction path.
            if (!responseBodyString.startsWith("{")) {
                // HTML page: pull out the embedded ytInitialData JSON
                val initialData = JsonPathUtils.extractJson(responseBodyString, "window[\"ytInitialData\"] = ")
                    ?: run {
                        JsonPathUtils.extractJson(responseBodyString, "var ytInitialData = ")
                    }
                if (initialData == null) {
                    // This return leaves parsePage directly with an error result and skips all the
                    // parsing below.
                    return handleError(
                        -100000,
                        "feature response is empty, accountResponse is empty",
                        responseBodyString
                    )
                } else {
                    dataString = initialData.toString()
                }
            }
            // Malformed JSON throws here. The catch block then reports the exception's simple
            // class name, for example "JSONException", as the error message.
            val homeResponse = JSONObject(dataString)
            initParams(homeResponse)
            val endpoint = JsonPathUtils.getValue(
                "topbar.desktopTopbarRenderer.logo.topbarLogoRenderer.endpoint",
                homeResponse
            )
            val trackingParams = JsonPathUtils.getValue(
                "topbar.desktopTopbarRenderer.logo.topbarLogoRenderer.trackingParams",
                homeResponse
            )
            // Both logo values are stored without an emptiness check, unlike csn and visitor data
            // below, so each first page replaces the previous values.
            YoutubeParamsMap.getInstance()[YoutubeParamsMap.LOGO_ENDPOINT] = endpoint
            YoutubeParamsMap.getInstance()[YoutubeParamsMap.LOGO_TRACKING_PARAMS] = trackingParams
            // The grid contents come back as a string and are re-parsed into a JSONArray. An empty
            // string and an empty array are reported with different messages.
            val content = JsonPathUtils.getValue(
                "contents.twoColumnBrowseResultsRenderer.tabs.tabRenderer.content.richGridRenderer.contents",
                homeResponse
            )
            if (TextUtils.isEmpty(content)) {
                return handleError(-100000, "contents is empty", homeResponse.toString())
            }
            val contentArray = JSONArray(content)
            if (contentArray.length() <= 0) {
                return handleError(-100000, "contentArray is empty", homeResponse.toString())
            }
            val responseContext = JsonPathUtils.getValue(
                "responseContext.webResponseContextExtensionData",
                homeResponse
            )
            // The csn and visitor data are picked up only when the extension data exists, and each
            // one is written only when it is non-empty.
            if (!TextUtils.isEmpty(responseContext)) {
                val respContext = JSONObject(responseContext)
                val csn = JsonPathUtils.getValue("ytConfigData.csn", respContext)
                if (!TextUtils.isEmpty(csn)) {
                    YoutubeParamsMap.getInstance()[YoutubeParamsMap.CSN] = csn
                }
                val visitId = JsonPathUtils.getValue("ytConfigData.visitorData", respContext)
                if (!TextUtils.isEmpty(visitId)) {
                    // The visitor id goes into the "common" header group. If getObject finds no
                    // such group, the safe call skips the write without raising an error.
                    JsonUtils.getObject(ClientConfig.getHeaderConfig(), "common")
                        ?.addProperty("x-goog-visitor-id", visitId)
                }
            }
            val pageInfo = JsonObject()
            val natives = mutableListOf<IBaseItem>()
            // Entries with neither richItemRenderer nor continuationItemRenderer are ignored.
            // Continuation entries write into the single shared pageInfo object.
            for (i in 0 until contentArray.length()) {
                val videoData = contentArray.getJSONObject(i)
                if (videoData.has("richItemRenderer")) {
                    addRichItem(videoData, natives)
                } else if (videoData.has("continuationItemRenderer")) {
                    ItemParser.parseContinuation(videoData, serviceName, pageInfo)
                }
            }
            val array = JsonArray()
            natives.forEach { array.add((it as VideoItem).convertToJson()) }
            JsonObject().apply {
                add("content", array)
                add("params", JsonObject().apply {
                    // pageInfo is embedded as a JSON string rather than an object. It stays "{}"
                    // when no continuation item was seen, for example on the last page.
                    addProperty("nextPage", JsonUtils.toJsonString(pageInfo))
                })
            }.let { ResponseBuilder.build(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            handleError(-100000, e.javaClass.simpleName, responseBodyString)
        }
    }


    override suspend fun parseMorePage(
        requestParam: JsonObject,
        responseBodyString: String
    ): JsonObject? {
        return try {
            // Continuation responses are always treated as plain JSON, with no HTML fallback.
            val homeResponse = JSONObject(responseBodyString)
            initParams(homeResponse)
            val trackingParams = JsonPathUtils.getValue("trackingParams", homeResponse)
            val contents = JsonPathUtils.getValue(
                "onResponseReceivedActions.appendContinuationItemsAction.continuationItems",
                homeResponse
            )
            // An error is returned only when both the item list and trackingParams are empty.
            // Empty contents with trackingParams present give a successful result with an empty
            // content array.
            val contentArray =
                if (contents.isEmpty()) {
                    if (trackingParams.isEmpty()) {
                        return handleError(-100100, "contents is empty", homeResponse.toString())
                    }
                    JSONArray()
                } else JSONArray(contents)

            // home item
            val pageInfo = JsonObject()
            val natives = mutableListOf<IBaseItem>()
            for (i in 0 until contentArray.length()) {
                val videoData = contentArray.getJSONObject(i)
                if (videoData.has("richItemRenderer")) {
                    addRichItem(videoData, natives)
                } else if (videoData.has("continuationItemRenderer")) {
                    ItemParser.parseContinuation(videoData, serviceName, pageInfo)
                }
            }
            val array = JsonArray()
            natives.forEach { array.add((it as VideoItem).convertToJson()) }
            JsonObject().apply {
                add("content", array)
                add("params", JsonObject().apply {
                    addProperty("nextPage", JsonUtils.toJsonString(pageInfo))
                })
            }.let { ResponseBuilder.build(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            handleError(-100100, e.javaClass.simpleName, responseBodyString)
        }
    }

    /**
     * Parses one rich grid entry from its richItemRenderer.content object. Entries with empty
     * content, or for which parseVideoItem returns null, are dropped. Menu items are read from the
     * videoRenderer path of the original entry and attached to the parsed item before it is added
     * to natives.
     */
    private fun addRichItem(videoData: JSONObject, natives: MutableList<IBaseItem>) {
        val richItemRenderer = JsonPathUtils.getValue("richItemRenderer.content", videoData)
        if (!TextUtils.isEmpty(richItemRenderer)) {
            val richItemRendererObject = JSONObject(richItemRenderer)
            val item = ItemParser.parseVideoItem(richItemRendererObject)
            if (item != null) {
                val menuItems =
                    JsonPathUtils.getValue("richItemRenderer.content.videoRenderer.menu.menuRenderer.items", videoData)
                ItemParser.parseMenu(item, menuItems)
                natives.add(item)
            }
        }
    }

    override suspend fun handleError(
        errorCode: Int,
        errorMessage: String,
        errorDetail: String
    ): JsonObject? {
        // Every error result carries an empty JsonArray, so callers always receive an array even
        // on failure.
        return ResponseBuilder.buildError(errorCode, errorMessage, errorDetail, JsonArray())
    }
}
