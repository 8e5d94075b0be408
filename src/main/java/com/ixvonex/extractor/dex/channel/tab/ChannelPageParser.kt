/*
 * Turns a channel page's HTML response into a JSON channel-home result. parsePage pulls the
 * embedded ytInitialData JSON and reads the channel header, including the subscribe and
 * unsubscribe endpoints. It keeps one ChannelTabInfo for each recognised tab and builds shelves
 * only from the featured tab, through parseSections, which hands each section to parseGridShelf or
 * parseVideoShelf. A page without a header goes to handleRedirect, which may reload the request
 * with another channel URL. Failures go through handleError to ResponseBuilder.buildError, and
 * parseMorePage always answers that there is no more.
 */
package com.ixvonex.extractor.dex.channel.tab

import android.text.TextUtils

import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.parse.FeatureFlags
import com.ixvonex.extractor.dex.core.parse.ParamsParser.ItemParser
import com.ixvonex.extractor.dex.core.parse.page.channel.ChannelRedirectRequest
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.core.util.BooleanUtils
import com.ixvonex.extractor.dex.core.util.JsonPathUtils
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.analytics.AnalyticsFactory
import com.ixvonex.extractor.dex.ytb.parse.bean.channel.ChannelShelfInfo
import com.ixvonex.extractor.dex.ytb.parse.bean.channel.ChannelTabInfo
import com.ixvonex.extractor.dex.ytb.parse.bean.channel.tab_home.ChannelHomeInfo
import com.ixvonex.extractor.dex.ytb.parse.bean.video.VideoItem
import com.ixvonex.extractor.dex.ytb.request.parser.ResponseParser

import org.json.JSONArray
import org.json.JSONObject

class ChannelPageParser : ResponseParser() {
    /**
     * Maps a shelf endpoint URL to an action type by substring, e.g. "/c/x/videos?view=0" gives
     * "videoTab"; a URL matching none of the patterns gives an empty string.
     */
    private fun getPageType(url: String): String {
        return when {
            url.contains("/videos?") -> {
                "videoTab"
            }
            url.contains("/playlists?") -> {
                "playlistTab"
            }
            url.contains("/playlist?") -> {
                "playlist"
            }
            url.contains("/channels?") -> {
                "channelTab"
            }
            else -> {
                ""
            }
        }
    }

    private fun getTabName(url: String): String {
        return when {
            url.endsWith("featured") -> {
                "featured"
            }
            url.endsWith("videos") -> {
                "videos"
            }
            url.endsWith("playlists") -> {
                "playlists"
            }
            url.endsWith("channels") -> {
                "channels"
            }
            url.endsWith("about") -> {
                "about"
            }
            else -> {
                ""
            }
        }
    }

    override suspend fun parsePage(
        `object`: JsonObject,
        response: String
    ): JsonObject {
        // If the marker is missing or extraction yields null, nothing else is parsed and the
        // result is error -580000 with the raw response attached.
        val res = JsonPathUtils.extractJson(response, "var ytInitialData = ")?.let {
            JSONObject(it.toString())
        } ?: return handleError(-580000, "res is empty", response)

        // Called with the whole parsed page before any header or tab field is read.
        initParams(res)

        val tabHeaderRenderer =
            JsonPathUtils.getValue("header.c4TabbedHeaderRenderer", res)
        // A page without a tabbed header has no channel data of its own, so control passes to the
        // redirect check instead of failing here.
        if (tabHeaderRenderer.isEmpty()) {
            return handleRedirect(`object`, res, response)
        }
        // Flags are reset on this path and when a redirect cannot be found, but not when a
        // redirect is followed.
        FeatureFlags.reset()

        val header = JSONObject(tabHeaderRenderer)
        val id = header.optString("channelId")
        val title = header.optString("title")
        val image = ItemParser.parseThumbnail(
          JsonPathUtils.getValue("avatar.thumbnails", header)
        )
        val banner = ItemParser.parseThumbnail(
          JsonPathUtils.getValue("banner.thumbnails", header)
        )
        val subscriberCount = JsonPathUtils.getValue("subscriberCountText.simpleText", header)
        val desc =
            JsonPathUtils.getValue("metadata.channelMetadataRenderer.description", res)
        // false is passed as the fallback for a subscribed value that is missing or cannot be read
        // as a boolean.
        val subscribed = BooleanUtils.parse(JsonPathUtils.getValue("subscribeButton.subscribeButtonRenderer.subscribed", header), false)
        val subscribeUrl =
            JsonPathUtils.getValue("subscribeButton.subscribeButtonRenderer.onSubscribeEndpoints.commandMetadata.webCommandMetadata.apiUrl", header)
        val subscribeParam =
            JsonPathUtils.getValue("subscribeButton.subscribeButtonRenderer.onSubscribeEndpoints.subscribeEndpoint", header)
        val subscribeClickParams =
            JsonPathUtils.getValue("subscribeButton.subscribeButtonRenderer.onSubscribeEndpoints.clickTrackingParams", header)

        // These stay empty when the header has no unsubscribe confirm dialog, and they go into the
        // result that way.
        var unsubscribeUrl = ""
        var unsubscribeParam = ""
        var unsubscribeClickParams = ""

        val unsubscribeObj =
            JsonPathUtils.getValue("subscribeButton.subscribeButtonRenderer.onUnsubscribeEndpoints.signalServiceEndpoint.actions.openPopupAction.popup.confirmDialogRenderer.confirmButton.buttonRenderer.serviceEndpoint", header)
        // The unsubscribe endpoint sits inside a confirm dialog's button, so it is parsed once and
        // the three fields are read relative to it.
        if (!TextUtils.isEmpty(unsubscribeObj)) {
            val it = JSONObject(unsubscribeObj)
            unsubscribeUrl = JsonPathUtils.getValue("commandMetadata.webCommandMetadata.apiUrl", it)
            unsubscribeParam = JsonPathUtils.getValue("unsubscribeEndpoint", it)
            unsubscribeClickParams = JsonPathUtils.getValue("clickTrackingParams", it)
        }

        val tabList = ArrayList<ChannelTabInfo>()
        val shelfList = ArrayList<ChannelShelfInfo>()
        val tabs =
          JsonPathUtils.getValue("contents.twoColumnBrowseResultsRenderer.tabs", res)
        // A page without a tabs array yields no tabs or shelves and is reported as an error.
        if (TextUtils.isEmpty(tabs)) {
            return handleError(-580000, "tab is empty", response)
        }
        val tabArray = JSONArray(tabs)
        for (index in 0 until tabArray.length()) {
            val item = tabArray.getJSONObject(index)
            val url =
                JsonPathUtils.getValue("tabRenderer.endpoint.commandMetadata.webCommandMetadata.url", item)
            // Tabs whose URL ending is not featured, videos, playlists, channels or about are
            // dropped entirely.
            val tabType = getTabName(url)
            if (!TextUtils.isEmpty(tabType)) {
                // Shelves come only from the featured tab, which is still added to tabList like
                // any other tab.
                if ("featured" == tabType) {
                    parseSections(shelfList, item, serviceName)
                }
                val tabInfo = ChannelTabInfo().apply {
                    this@apply.url = url
                    apiUrl =
                        (JsonPathUtils.getValue("tabRenderer.endpoint.commandMetadata.webCommandMetadata.apiUrl", item))
                    // Each tab gets the channel URL from the request object, not from the
                    // response.
                    channelUrl = (JsonUtils.getString(`object`, "channelUrl"))
                    this@apply.title = (JsonPathUtils.getValue("tabRenderer.title", item))
                    this@apply.tabType = tabType
                    params = (JsonPathUtils.getValue("tabRenderer.endpoint.browseEndpoint", item))
                    clickTrackingParams =
                        (JsonPathUtils.getValue("tabRenderer.endpoint.clickTrackingParams", item))
                }
                tabList.add(tabInfo)
            }
        }
        // The tabs array can be present while none of its URLs is recognised; that case fails here
        // as well.
        if (tabList.isEmpty()) {
            return handleError(-580000, "tabList is empty", response)
        }

        // videoCount is always empty and contentType is fixed; every other value comes from the
        // header, the metadata or the loops above.
        val bean = ChannelHomeInfo().apply {
            setId(id)
            url = (JsonUtils.getString(`object`, "channelUrl"))
            this@apply.image = (image)
            this@apply.title = (title)
            this@apply.desc = (desc)
            contentType = ("channelItem")
            this@apply.banner = (banner)
            this@apply.subscriberCount = (subscriberCount)
            this@apply.videoCount = ("")
            this@apply.subscribed = (subscribed)
            this@apply.subscribeUrl = (subscribeUrl)
            this@apply.subscribeParam = (subscribeParam)
            this@apply.subscribeClickParams = (subscribeClickParams)
            this@apply.unsubscribeUrl = (unsubscribeUrl)
            this@apply.unsubscribeParam = (unsubscribeParam)
            this@apply.unsubscribeClickParams = (unsubscribeClickParams)
            this@apply.tabList = (tabList)
            this@apply.shelfList = (shelfList)
        }
        return ResponseBuilder.build(bean.convertToJson())
    }

    /**
     * Paging is not supported: each call returns error -580100 with the raw response.
     */
    override suspend fun parseMorePage(
        `object`: JsonObject,
        response: String
    ): JsonObject {
        return handleError(-580100, "no more", response)
    }

    // No channel header: the page may point to another channel URL to load instead
    private suspend fun handleRedirect(
        `object`: JsonObject,
        res: JSONObject,
        response: String
    ): JsonObject {
        // Both the relative URL and the browseId must be non-empty for a redirect to be attempted.
        val url =
            JsonPathUtils.getValue("onResponseReceivedActions.navigateAction.endpoint.commandMetadata.webCommandMetadata.url", res)
        val browseId =
            JsonPathUtils.getValue("onResponseReceivedActions.navigateAction.endpoint.browseEndpoint.browseId", res)

        return if (url.isNotEmpty() && browseId.isNotEmpty()) {
            // The event is logged before the flag is checked, so it is recorded even when the
            // redirect is not followed.
            AnalyticsFactory.logger.log(
                name = "channel_home",
                properties = *arrayOf(
                    "old_url" to JsonUtils.getString(`object`, "channelUrl"),
                    "new_url" to "https://www.youtube.com$url"
                )
            )
            if (FeatureFlags.isRedirectEnabled()) {
              `object`.addProperty("channelUrl", "https://www.youtube.com$url")
              ChannelRedirectRequest(`object`).execute() as JsonObject
            } else {
              // With redirects disabled, this is a success response with an empty body rather than
              // an error.
              ResponseBuilder.build(JsonObject())
            }
        } else {
            FeatureFlags.reset()
            handleError(-580000, "response is empty", response)
        }
    }

    /**
     * Appends shelves in section order. A section's shelfRenderer takes priority,
     * channelFeaturedContentRenderer is used only when there is none, and sections with neither
     * are skipped.
     */
    private fun parseSections(
        moduleList: MutableList<ChannelShelfInfo>,
        `object`: JSONObject,
        serviceName: String
    ) {
        val sections =
          JsonPathUtils.getValue("tabRenderer.content.sectionListRenderer.contents", `object`)
        if (!TextUtils.isEmpty(sections)) {
            val array = JSONArray(sections)
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val shelfRenderer = JsonPathUtils.getValue("itemSectionRenderer.contents.shelfRenderer", item)
                if (!TextUtils.isEmpty(shelfRenderer)) {
                    parseGridShelf(moduleList, shelfRenderer, serviceName)
                } else {
                  val channelFeaturedContentRenderer =
                      JsonPathUtils.getValue("itemSectionRenderer.contents.channelFeaturedContentRenderer", item)
                    if (!TextUtils.isEmpty(channelFeaturedContentRenderer)) {
                        parseVideoShelf(moduleList, channelFeaturedContentRenderer)
                    }
                }
            }
        }
    }

    /**
     * Builds a video-only shelf from a featured-content renderer. It has no endpoint, so the
     * navigation fields are set to empty strings. Items for which parseVideoItem returns null are
     * dropped, and no shelf is added when none remain.
     */
    private fun parseVideoShelf(
        moduleList: MutableList<ChannelShelfInfo>,
        render: String
    ) {
        val `object` = JSONObject(render)
        val title = ItemParser.parseRunsText(JsonPathUtils.getValue("title.runs", `object`))
        val subTitle = JsonPathUtils.getValue("subtitle.simpleText", `object`)
        val items = ArrayList<VideoItem>()
        val itemArray = JsonPathUtils.getValue("items", `object`)
        if (!TextUtils.isEmpty(itemArray)) {
            val array = JSONArray(itemArray)
            for (index in 0 until array.length()) {
                ItemParser.parseVideoItem(array.getJSONObject(index))?.let {
                    items.add(it)
                }
            }
        }
        if (items.isNotEmpty()) {
            val module = ChannelShelfInfo().apply {
                setTitle(title)
                setSubTitle(subTitle)
                setInfoType("video")
                setActionType("")
                setClickTrackingParams("")
                setUrl("")
                setApiUrl("")
                setBrowseId("")
                setItemList(items)
            }
            moduleList.add(module)
        }
    }

    /**
     * Builds a shelf from a shelfRenderer. It keeps the shelf's endpoint data so the shelf can
     * lead to its full page, with actionType taken from getPageType on the endpoint URL.
     */
    private fun parseGridShelf(
        moduleList: MutableList<ChannelShelfInfo>,
        render: String,
        serviceName: String
    ) {
        val `object` = JSONObject(render)
        val title = ItemParser.parseRunsText(JsonPathUtils.getValue("title.runs", `object`))
        val subTitle = JsonPathUtils.getValue("subtitle.simpleText", `object`)
        val clickTrackingParams = JsonPathUtils.getValue("endpoint.clickTrackingParams", `object`)
        val url = JsonPathUtils.getValue("endpoint.commandMetadata.webCommandMetadata.url", `object`)
        val actionType = getPageType(url)
        val apiUrl = JsonPathUtils.getValue("endpoint.commandMetadata.webCommandMetadata.apiUrl", `object`)
        val browseId = JsonPathUtils.getValue("endpoint.browseEndpoint.browseId", `object`)
        // A horizontal list is used first, and an expanded shelf's items only when the horizontal
        // list is empty.
        var contents = JsonPathUtils.getValue("content.horizontalListRenderer.items", `object`)
        if (contents.isEmpty()) {
            contents = JsonPathUtils.getValue("content.expandedShelfContentsRenderer.items", `object`)
        }
        var infoType = ""
        val items = ArrayList<Any>()
        if (!TextUtils.isEmpty(contents)) {
            val array = JSONArray(contents)
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val gridVideoRenderer = JsonPathUtils.getValue("gridVideoRenderer", item)
                val videoRenderer =
                  JsonPathUtils.getValue("videoRenderer", item)
                // Each item is classified by the first renderer key it has. infoType is
                // overwritten for every recognised item, so in a mixed list the shelf takes the
                // type of the last one, e.g. videos followed by a playlist give "playlist". Items
                // with none of these keys are ignored.
                when {
                    !TextUtils.isEmpty(gridVideoRenderer) || !TextUtils.isEmpty(videoRenderer) -> {
                        infoType = "videoList"
                        ItemParser.parseVideoItem(item)?.let {
                            items.add(it)
                        }
                    }
                    !TextUtils.isEmpty(JsonPathUtils.getValue("gridPlaylistRenderer", item)) -> {
                        infoType = "playlist"
                        ItemParser.parsePlaylistItem(item)?.let {
                            items.add(it)
                        }
                    }
                    !TextUtils.isEmpty(JsonPathUtils.getValue("gridChannelRenderer", item)) -> {
                        infoType = "channel"
                        ItemParser.parseChannelItem(item, serviceName)?.let {
                            items.add(it)
                        }
                    }
                }
            }
        }
        // infoType can be set while items stays empty when every parse returns null, so both are
        // checked before the shelf is added.
        if (!TextUtils.isEmpty(infoType) && items.isNotEmpty()) {
            val module = ChannelShelfInfo().apply {
                setTitle(title)
                setSubTitle(subTitle)
                setInfoType(infoType)
                setActionType(actionType)
                setClickTrackingParams(clickTrackingParams)
                setUrl(url)
                setApiUrl(apiUrl)
                setBrowseId(browseId)
                setItemList(items)
            }
            moduleList.add(module)
        }
    }

    /**
     * All error paths in this parser go through here, with the code and message set by the caller
     * and the raw response as the body.
     */
    override suspend fun handleError(
        code: Int,
        msg: String,
        body: String
    ): JsonObject {
        return ResponseBuilder.buildError(code, msg, body)
    }
}
