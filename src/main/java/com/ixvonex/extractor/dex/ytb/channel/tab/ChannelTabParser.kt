/*
 * Turns a channel-tab browse response, either a first page or an appended continuation page, into
 * a result holding channel items and the parameters for fetching the next page. parsePage and
 * parseMorePage each parse the raw text, run initParams on it, pick out the relevant array and
 * hand it to buildChannelList. buildChannelList converts shelf entries through
 * ItemParser.parseChannelItem and records continuation data. Continuation token and click-tracking
 * values go two places: into a params object that becomes the result's nextPage string, and into
 * the shared YoutubeParamsMap under keys suffixed with serviceName. Missing data becomes an error
 * response with code -200000.
 */
package com.ixvonex.extractor.dex.ytb.channel.tab

import android.text.TextUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.account.AccountUtils
import com.ixvonex.extractor.dex.core.report.ErrorReporter
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.core.util.JsonPathUtils
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.core.util.LogUtils
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap
import com.ixvonex.extractor.dex.core.parse.ParamsParser.ItemParser
import com.ixvonex.extractor.dex.ytb.parse.bean.channel.ChannelItem
import com.ixvonex.extractor.dex.ytb.request.parser.ResponseParser
import org.json.JSONArray
import org.json.JSONObject

class ChannelTabParser : ResponseParser() {

    /**
     * Two lookups decide among three outcomes. If both the section list and the selected flag are
     * empty, it returns error -200000. If there is no section list but a selected flag is present,
     * it returns an empty channel list. Otherwise it reads the first-page continuation from the
     * section list and builds items from its contents array.
     */
    override suspend fun parsePage(channelInfo: JsonObject, response: String): JsonObject {
        val responseObject = JSONObject(response)
        initParams(responseObject)
        val paramsObject = JsonObject()
        val selectedPath = "contents.twoColumnBrowseResultsRenderer.tabs.tabRenderer.selected"
        val selectedValue: String = JsonPathUtils.getValue(selectedPath, responseObject)
        val responsePath =
            "contents.twoColumnBrowseResultsRenderer.tabs.tabRenderer.content.sectionListRenderer"
        val contents = JsonPathUtils.getValue(responsePath, responseObject)
        if (contents.isEmpty() && selectedValue.isEmpty()) {
            return handleError(
                -200000,
                "sectionListRenderer is empty",
                responseObject.toString()
            )
        }
        val sectionListObject: JSONObject
        if (contents.isEmpty() && selectedValue.isNotEmpty()) {
            // A selected tab with no section list counts as a valid page with no channels. The
            // caller gets an empty content array and a nextPage with no continuation fields,
            // because paramsObject is still empty here.
            return buildChannelList(
                JSONArray(),
                channelInfo,
                paramsObject,
                responseObject,
                loggedIn
            )
        }
        // The nextContinuationData pair is stored before contents is checked. So the shared
        // YoutubeParamsMap entries are updated even when this page then returns the "contents is
        // empty" error.
        sectionListObject = JSONObject(contents)
        //分页数据
        storeNextContinuation(sectionListObject, paramsObject)
        val sectionListRenderer = JsonPathUtils.getValue("contents", sectionListObject)
        if (TextUtils.isEmpty(sectionListRenderer)) {
            return handleError(
                -200000,
                "contents is empty",
                responseObject.toString()
            )
        }
        return buildChannelList(
            JSONArray(sectionListRenderer),
            channelInfo,
            paramsObject,
            responseObject,
            loggedIn
        )
    }


    /**
     * Continuation pages carry their items under appendContinuationItemsAction. A fresh params
     * object is passed, so nextPage gets continuation fields only if one of the appended entries
     * is a continuationItemRenderer.
     */
    override suspend fun parseMorePage(channelInfo: JsonObject, response: String): JsonObject {
        val responseObject = JSONObject(response)
        initParams(responseObject)
        val moreList =
            JsonPathUtils.getValue(
                "onResponseReceivedActions.appendContinuationItemsAction.continuationItems",
                responseObject
            )
        if (TextUtils.isEmpty(moreList)) {
            return handleError(
                -200000,
                "contents is empty",
                responseObject.toString()
            )
        }
        return buildChannelList(
            JSONArray(moreList),
            channelInfo,
            JsonObject(),
            responseObject,
            loggedIn
        )
    }

    /**
     * 构建
     */
    internal suspend fun buildChannelList(
        contentArray: JSONArray,
        channelInfo: JsonObject,
        paramsObject: JsonObject,
        responseObject: JSONObject,
        loggedIn: String
    ): JsonObject {
        val list: MutableList<ChannelItem> = ArrayList()
        // Only itemSectionRenderer shelves yield channels, and only continuationItemRenderer
        // entries yield paging data. Entries of any other shape are skipped.
        for (i in 0 until contentArray.length()) {
            val item = contentArray.getJSONObject(i)
            if (item.has("itemSectionRenderer")) {
                val parsedInfo = JsonPathUtils.getValue(
                    "itemSectionRenderer.contents.shelfRenderer.content.expandedShelfContentsRenderer.items",
                    item
                )
                if (!TextUtils.isEmpty(parsedInfo)) {
                    val videoArray = JSONArray(parsedInfo)
                    if (videoArray.length() > 0) {
                        for (j in 0 until videoArray.length()) {
                            val gridRenderer = videoArray.getJSONObject(j)
                            // Each expanded shelf item goes to parseChannelItem. A null result
                            // drops that item without stopping the loop.
                            val channelItem = ItemParser.parseChannelItem(
                                gridRenderer, serviceName
                            )
                            if (channelItem != null) {
                                list.add(channelItem)
                            }
                        }
                    }
                }
            } else if (item.has("continuationItemRenderer")) {
                val continuationObject = JsonPathUtils.getValue(
                    "continuationItemRenderer.continuationEndpoint",
                    item
                )
                // A continuation found here replaces any pair written earlier by
                // storeNextContinuation, because addProperty overwrites an existing key.
                if (!TextUtils.isEmpty(continuationObject)) {
                    //分页数据
                    storeContinuation(JSONObject(continuationObject), paramsObject)
                }
            }
        }
        // An empty list is reported only when loggedIn is "1" and the account check on channelInfo
        // agrees. The report is a side effect, and the empty result is still returned.
        if (list.isEmpty() && loggedIn == "1" && AccountUtils.isLoggedIn(channelInfo)) {
            LogUtils.logger.tag(serviceName)
                .warn("parse error: subscription channelList is empty")
            ErrorReporter().report(
                serviceName, responseObject.toString(),
                "parse error: subscription channelList is empty"
            )
        }

        val contentArr = JsonArray()
        for (listItem in list) {
            contentArr.add(listItem.convertToJson())
        }
        val result = JsonObject()
        result.add("content", contentArr)
        val params = JsonObject()
        // nextPage holds the params object serialized to a string rather than a nested object, so
        // a reader has to parse that string to reach the token.
        params.addProperty("nextPage", JsonUtils.toJsonString(paramsObject))
        result.add("params", params)
        return ResponseBuilder.build(result)
    }

    /**
     * Reads the first-page paging pair from the section list's nextContinuationData.
     */
    private fun storeNextContinuation(gridObject: JSONObject, paramsObject: JsonObject) {
        val token = JsonPathUtils.getValue(
            "continuations.nextContinuationData.continuation",
            gridObject
        )
        val clickTrackingParams = JsonPathUtils.getValue(
            "continuations.nextContinuationData.clickTrackingParams",
            gridObject
        )
        // Both values are written to YoutubeParamsMap even when empty, keyed per serviceName. A
        // page without continuation data therefore replaces whatever an earlier page left there,
        // while the params object gets the pair only when both values are non-empty.
        YoutubeParamsMap.getInstance()
            .put(YoutubeParamsMap.CONTINUATION_KEY + serviceName, token)
        YoutubeParamsMap.getInstance()
            .put(YoutubeParamsMap.CLICK_TRACKING_KEY + serviceName, clickTrackingParams)
        if (token.isNotEmpty() && clickTrackingParams.isNotEmpty()) {
            paramsObject.addProperty("continuation", token)
            paramsObject.addProperty("clickTrackingParams", clickTrackingParams)
        }
    }

    /**
     * 从参数中获取下一页的数据
     * @param gridObject JSONObject
     */
    private fun storeContinuation(
        gridObject: JSONObject?,
        paramsObject: JsonObject
    ) {
        // Paths here are relative to the continuationEndpoint object that buildChannelList has
        // already extracted. The write rules are the same as in storeNextContinuation.
        val token = JsonPathUtils.getValue(
            "continuationCommand.token",
            gridObject
        )
        val clickTrackingParams = JsonPathUtils.getValue(
            "clickTrackingParams",
            gridObject
        )
        YoutubeParamsMap.getInstance()
            .put(YoutubeParamsMap.CONTINUATION_KEY + serviceName, token)
        YoutubeParamsMap.getInstance()
            .put(YoutubeParamsMap.CLICK_TRACKING_KEY + serviceName, clickTrackingParams)
        if (token.isNotEmpty() && clickTrackingParams.isNotEmpty()) {
            paramsObject.addProperty("continuation", token)
            paramsObject.addProperty("clickTrackingParams", clickTrackingParams)
        }
    }

    override suspend fun handleError(
        errorCode: Int,
        message: String,
        response: String
    ): JsonObject {
        // The empty JsonArray passed here is the extra argument that the subscription parser's
        // buildError call leaves out.
        return ResponseBuilder.buildError(
            errorCode,
            message,
            response,
            JsonArray()
        )
    }
}
