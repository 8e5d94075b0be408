/*
 * Parses subscription browse responses, first page or appended continuation page, into a result
 * holding separate channel and video lists plus next-page parameters. Both entry points extract a
 * contents array and pass it, with a page-specific error code, to buildSubscriptionResult. That
 * method walks each entry, records continuation data, and sends itemSectionRenderer entries to
 * collectItems. collectItems sorts grid items into channels or videos by their wrapper key and
 * attaches menu data to videos. Continuation values are kept in a params object serialized into
 * nextPage, and also in the shared YoutubeParamsMap keyed by serviceName.
 */
package com.ixvonex.extractor.dex.ytb.subscription.parse

import android.text.TextUtils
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
import com.ixvonex.extractor.dex.ytb.parse.bean.subscription.SubscriptionList
import com.ixvonex.extractor.dex.ytb.parse.bean.video.VideoItem
import com.ixvonex.extractor.dex.ytb.request.parser.ResponseParser
import org.json.JSONArray
import org.json.JSONObject

class SubscriptionParser : ResponseParser() {

    override suspend fun parsePage(params: JsonObject, response: String): JsonObject {
        val responseObject = JSONObject(response)
        initParams(responseObject)
        val resultPath =
                ("contents.twoColumnBrowseResultsRenderer.tabs.tabRenderer.content"
                        + ".sectionListRenderer.contents")
        val contents = JsonPathUtils.getValue(resultPath, responseObject)
        // First pages report failures with -190000 and continuation pages with -190100, so the
        // code shows which request stage failed.
        return buildSubscriptionResult(
            responseObject,
            contents,
            params,
            -190000
        )
    }

    override suspend fun parseMorePage(params: JsonObject, response: String): JsonObject {
        val responseObject = JSONObject(response)
        initParams(responseObject)
        val moreList = JsonPathUtils.getValue(
            "onResponseReceivedActions.appendContinuationItemsAction.continuationItems",
            responseObject
        )
        return buildSubscriptionResult(
            responseObject,
            moreList,
            params,
            -190100
        )
    }

    private suspend fun buildSubscriptionResult(
        responseObject: JSONObject,
        contents: String,
        params: JsonObject,
        errorCode: Int,
    ): JsonObject {
        // Three failures return an error: a missing contents string and an empty array, both
        // before any entry is read, and an array with no itemSectionRenderer entry, found after
        // the loop.
        if (TextUtils.isEmpty(contents)) {
            return handleError(
                errorCode,
                "contents is empty",
                responseObject.toString()
            )
        }
        val contentArray = JSONArray(contents)
        val len = contentArray.length()
        if (len <= 0) {
            return handleError(
                errorCode,
                "contentArray is empty",
                responseObject.toString()
            )
        }

        //解析数据
        val videoList: MutableList<VideoItem> = ArrayList()
        val channelList: MutableList<ChannelItem> = ArrayList()
        val paramsObject = JsonObject()
        var hasItemSection = false
        for (index in 0 until len) {
            // The continuation lookup runs on every entry, not only on continuationItemRenderer
            // ones. Entries without it write empty values to YoutubeParamsMap, so the map ends
            // with the last entry's values, while paramsObject keeps the last non-empty pair
            // because addProperty overwrites.
            val item = contentArray.optJSONObject(index)
            //分页数据
            storeContinuation(item, paramsObject)
            if (item.has("itemSectionRenderer")) {
                hasItemSection = true
                collectItems(item, videoList, channelList)
            }
        }
        // A page holding only a continuation entry still fails here, even though its continuation
        // values were already stored during the loop.
        if (!hasItemSection) {
            return handleError(errorCode, "SubscriptionList is null", responseObject.toString())
        }
        // Only an empty video list is reported, and only for a request with loggedIn "1" that
        // AccountUtils confirms. Found channels do not suppress the report, and the result is
        // built either way.
        if (videoList.isEmpty() && loggedIn == "1" && AccountUtils.isLoggedIn(params)) {
            //视频异常上报
            LogUtils.logger.tag(serviceName)
                .warn("parse error: subscription videoList is empty")
            ErrorReporter().report(
                serviceName, responseObject.toString(),
                "parse error: subscription videoList is empty"
            )
        }
        val result = JsonObject()
        val subscriptionBean = SubscriptionList()
        subscriptionBean.channelList = channelList
        subscriptionBean.videoList = videoList
        // Both lists go out together through SubscriptionList.convertToJson. The channel-tab
        // parser's content is instead a plain array of channel items.
        result.add("content", subscriptionBean.convertToJson())
        val pageParam = JsonObject()
        // nextPage is the params object as a string. When no continuation pair was found, it
        // carries no continuation fields.
        pageParam.addProperty("nextPage", JsonUtils.toJsonString(paramsObject))
        result.add("params", pageParam)
        return ResponseBuilder.build(result)
    }

    /**
     * 获取card
     */
    private fun collectItems(
        gridObject: JSONObject,
        videoList: MutableList<VideoItem>,
        channelList: MutableList<ChannelItem>
    ) {
        val gridItems = JsonPathUtils.getValue(
            "itemSectionRenderer.contents.shelfRenderer.content.gridRenderer.items",
            gridObject
        )
        if (!TextUtils.isEmpty(gridItems)) {
            val jsonArray = JSONArray(gridItems)
            if (jsonArray.length() > 0) {
                for (index in 0 until jsonArray.length()) {
                    val gridRenderer = jsonArray.getJSONObject(index)
                    // The wrapper key decides the type. Either channel key routes to
                    // parseChannelItem, and any other item is tried as a video. A null result from
                    // either parser drops the item.
                    if (gridRenderer.has("channelRenderer") || gridRenderer.has("gridChannelRenderer")) {
                        //gridChannelRenderer channelRenderer
                        val channelItem = ItemParser.parseChannelItem(gridRenderer, serviceName)
                        if (null != channelItem) {
                            channelList.add(channelItem)
                        }
                    } else {
                        val videoItem = ItemParser.parseVideoItem(gridRenderer)
                        if (null != videoItem) {
                            // The menu is read only from a videoRenderer wrapper. Other video
                            // shapes give parseMenu an empty string.
                            val menuItems =
                                JsonPathUtils.getValue(
                                    "videoRenderer.menu.menuRenderer.items",
                                    gridRenderer
                                )
                            ItemParser.parseMenu(videoItem, menuItems)
                            videoList.add(videoItem)
                        }
                    }
                }
            }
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
        // Paths start at the raw contents entry and include continuationItemRenderer. This lets
        // buildSubscriptionResult call it on every entry without checking the key first.
        val token = JsonPathUtils.getValue(
            "continuationItemRenderer.continuationEndpoint.continuationCommand.token",
            gridObject
        )
        val clickTrackingParams = JsonPathUtils.getValue(
            "continuationItemRenderer.continuationEndpoint.clickTrackingParams",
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
        // Every failure path in buildSubscriptionResult ends here with its page-specific code.
        return ResponseBuilder.buildError(errorCode, message, response)
    }
}
