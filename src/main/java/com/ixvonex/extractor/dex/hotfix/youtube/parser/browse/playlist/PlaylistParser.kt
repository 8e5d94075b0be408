/*
 * Turns YouTube playlist browse responses into PlaylistInfo JSON. parsePage handles the first
 * page: title, owner channel, alert text, stats, like state, privacy and videos. parseMorePage
 * handles continuation pages, which carry only videos and paging data. Both read the body with
 * org.json, pull nested values as strings through JsonPathUtils dotted paths, and pass each video
 * entry to ParamsParser.ItemParser. The result is wrapped as params.nextPage plus content through
 * ResponseBuilder, and that nextPage string is what the caller sends back to fetch the following
 * page. parseMorePage first blanks this service's and playlist's entries in the shared
 * YoutubeParamsMap.
 */
package com.ixvonex.extractor.dex.hotfix.youtube.parser.browse.playlist

import android.text.TextUtils
import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.account.AccountUtils
import com.ixvonex.extractor.dex.core.report.ErrorReporter
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.core.util.JsonPathUtils
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.core.util.LogUtils
import com.ixvonex.extractor.dex.common.util.UrlUtils
import com.ixvonex.extractor.dex.core.parse.ParamsParser
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap
import com.ixvonex.extractor.dex.ytb.parse.bean.playlist.PlaylistInfo
import com.ixvonex.extractor.dex.ytb.parse.bean.video.VideoItem
import com.ixvonex.extractor.dex.ytb.request.parser.ResponseParser
import org.json.JSONArray
import org.json.JSONObject

/**
 * A ResponseParser for playlist pages; the inherited serviceName and loggedIn are read after
 * initParams runs on the parsed body.
 */
internal class PlaylistParser : ResponseParser() {
    /**
     * Parses the first playlist page, returning an error response with code -240000 when the
     * microformat block is absent. There is no catch here, so a malformed body makes the
     * JSONObject constructor throw JSONException to the caller.
     */
    override suspend fun parsePage(params: JsonObject, body: String): JsonObject? {
        val jsonObject = JSONObject(body)
        // Runs before any other read so the inherited fields used below refer to this response.
        initParams(jsonObject)

        val microformatData = JsonPathUtils.getValue("microformat.microformatDataRenderer", jsonObject)
        // The microformat block is treated as the marker of a usable playlist page; without it,
        // the error carries the whole body for diagnosis.
        if (TextUtils.isEmpty(microformatData))
            return handleError(-240000, "contents is empty", jsonObject.toString())
        val microformat =
            JSONObject(microformatData)
        val title: String = microformat.optString("title")
        val description: String =
            JsonPathUtils.getValue("metadata.playlistMetadataRenderer.description", jsonObject)
        var originUrl = microformat.optString("urlCanonical")
        if (originUrl.startsWith("http:")) {
            originUrl = originUrl.replace("http:", "https:")
        }

        val image: String =
            ParamsParser.ItemParser.parseThumbnail(
                JsonPathUtils.getValue(
                    "thumbnail.thumbnails",
                    microformat
                )
            )
        // The alert text may come as simpleText or as runs; runs are consulted only when
        // simpleText yields an empty string.
        var reason = JsonPathUtils.getValue("alerts.alertWithButtonRenderer.text.simpleText", jsonObject)
        if (reason.isEmpty()) {
            reason = ParamsParser.ItemParser.parseRunsText(
                JsonPathUtils.getValue(
                    "alerts.alertWithButtonRenderer.text.runs",
                    jsonObject
                )
            )
        }
        // These stay empty when the page has no owner renderer, and channelUrl then yields the
        // bare host at the setChannelUrl call below.
        var channelUrl = ""
        var channelId = ""
        var channelName = ""
        var channelImage = ""
        val ownerRendererData = JsonPathUtils.getValue(
            "sidebar.playlistSidebarRenderer.items.playlistSidebarSecondaryInfoRenderer.videoOwner.videoOwnerRenderer",
            jsonObject
        )
        if (!TextUtils.isEmpty(ownerRendererData)) {
            val ownerDetailObject = JSONObject(ownerRendererData)
            channelImage =
                ParamsParser.ItemParser.parseThumbnail(
                    JsonPathUtils.getValue(
                        "thumbnail.thumbnails",
                        ownerDetailObject
                    )
                )
            channelName = JsonPathUtils.getValue(
                "title.runs.text",
                ownerDetailObject
            )
            channelId = JsonPathUtils.getValue(
                "title.runs.navigationEndpoint.browseEndpoint.browseId",
                ownerDetailObject
            )
            channelUrl = JsonPathUtils.getValue(
                "title.runs.navigationEndpoint.commandMetadata.webCommandMetadata.url",
                ownerDetailObject
            )
        }
        val videoPath = JsonPathUtils.getValue(
            "contents.twoColumnBrowseResultsRenderer.tabs.tabRenderer.content.sectionListRenderer.contents.itemSectionRenderer.contents.playlistVideoListRenderer.contents",
            jsonObject
        )
        val videoList = ArrayList<VideoItem>()
        val nextPageParams = JsonObject()
        if (!TextUtils.isEmpty(videoPath)) {
            // An empty array skips the loop, leaving videoList and nextPageParams empty.
            val videos = JSONArray(videoPath)
            if (videos.length() > 0) {
                for (i in 0 until videos.length()) {
                    val video = videos.getJSONObject(i)
                    // Called on every entry, not just continuation entries, so whichever entry
                    // carries continuation data fills nextPageParams; the key uses serviceName
                    // alone, unlike parseMorePage, which appends the playlist id.
                    ParamsParser.ItemParser.parseContinuation(video, serviceName, nextPageParams)
                    // Entries that parseVideoItem turns into null, such as the continuation entry,
                    // are skipped.
                    val videoItem = ParamsParser.ItemParser.parseVideoItem(video)
                    videoItem?.let {
                        val url = JsonPathUtils.getValue(
                            "playlistVideoRenderer.navigationEndpoint.commandMetadata.webCommandMetadata.url",
                            video
                        )
                        it.originalUrl = if (!TextUtils.isEmpty(url))
                            "https://www.youtube.com$url"
                        else
                            it.url
                        val menu = JsonPathUtils.getValue(
                            "playlistVideoRenderer.menu.menuRenderer.items",
                            video
                        )
                        // Lets the menu parser attach per-video menu data before the item is
                        // added.
                        ParamsParser.ItemParser.parseMenu(it, menu)
                        videoList.add(it)
                    }
                }
            }
        }
        val playlistId = UrlUtils.extractPlaylistId(JsonUtils.getString(params, "playlistUrl"))
        val playlistInfo = PlaylistInfo()
        val nextPage = YoutubeParamsMap.getInstance()["${YoutubeParamsMap.NEXT_PAGE_PREFIX}$serviceName${playlistId}"]
        playlistInfo.setHasMoreVideo(nextPage != null && nextPage.toString().isNotEmpty())

        // The final flag is true only when parseContinuation put at least one property into
        // nextPageParams.
        playlistInfo.setHasMoreVideo(nextPageParams.size() > 0)
        playlistInfo.setVideoList(videoList)
        playlistInfo.setChannelId(channelId)
        playlistInfo.setChannelUrl("https://www.youtube.com$channelUrl")
        playlistInfo.setChannelImage(channelImage)
        playlistInfo.setChannelName(channelName)
        playlistInfo.setBrowserId("")
        playlistInfo.setReason(reason)
        playlistInfo.setId(JsonUtils.getString(params, "playlistId"))
        playlistInfo.setUrl(originUrl)
        playlistInfo.setImage(image)
        playlistInfo.setTitle(title)
        playlistInfo.setDesc(description)
        playlistInfo.setContentType("")
        // These three helpers each return early when their sidebar block is missing, leaving the
        // matching PlaylistInfo fields at their defaults.
        parseStats(jsonObject, playlistInfo)
        parseLikeState(jsonObject, playlistInfo)
        parsePrivacy(jsonObject, playlistInfo)
        // Reported only when the list is empty and both the inherited loggedIn flag is "1" and the
        // params say the account is logged in; the response is still returned normally.
        if (playlistInfo.getVideoList().isEmpty() && "1" == loggedIn && AccountUtils.isLoggedIn(params)) {
            LogUtils.logger.tag(serviceName).error("parse error: playlistInfo videoList is empty")
            ErrorReporter().report(
                serviceName,
                jsonObject.toString(),
                "parse error: playlistInfo videoList is empty"
            )
        }
        val response = JsonObject()
        val nextParam = JsonObject()
        // The continuation data is nested as a JSON string, so an empty nextPageParams is sent as
        // an empty object's text.
        nextParam.addProperty("nextPage", JsonUtils.toJsonString(nextPageParams))
        response.add("params", nextParam)
        response.add("content", playlistInfo.convertToJson())
        return ResponseBuilder.build(response)
    }

    /**
     * Parses a continuation page into videos and a new nextPage. Every exception, including JSON
     * parse errors, becomes an error response with code -240100.
     */
    override suspend fun parseMorePage(
        params: JsonObject,
        body: String
    ): JsonObject? {
        try {
            val playlistId = UrlUtils.extractPlaylistId(JsonUtils.getString(params, "playlistUrl"))
            // Both shared entries for this service and playlist are blanked before parsing, so
            // stale paging state does not outlive this request even if parsing then fails.
            YoutubeParamsMap.getInstance().put("${YoutubeParamsMap.NEXT_PAGE_PREFIX}$serviceName${playlistId}", "")
            YoutubeParamsMap.getInstance().put("${YoutubeParamsMap.CONTINUATION_KEY}$serviceName${playlistId}", "")
            val payload = JSONObject(body)
            initParams(payload)
            val itemsPath = JsonPathUtils.getValue(
                "onResponseReceivedActions.appendContinuationItemsAction.continuationItems",
                payload
            )
            val moreReason = JsonPathUtils.getValue(
                "contents.twoColumnBrowseResultsRenderer.tabs.tabRenderer.content.sectionListRenderer.contents.itemSectionRenderer.contents.messageRenderer",
                payload
            )
            // A page with neither continuation items nor a message renderer is an error; a message
            // alone is accepted.
            if (itemsPath.isEmpty() && moreReason.isEmpty())
                return handleError(-240100, "items is empty", payload.toString())
            val items =
                if (itemsPath.isEmpty() && moreReason.isNotEmpty()) {
                    JSONArray()
                } else {
                    JSONArray(itemsPath)
                }
            val videoList = ArrayList<VideoItem>()
            val nextPage = JsonObject()
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // Continuation entries feed only nextPage, keyed by service name plus playlist id,
                // and never reach the video list.
                if (item.has("continuationItemRenderer")) {
                    ParamsParser.ItemParser.parseContinuation(
                        item,
                        "$serviceName$playlistId",
                        nextPage
                    )
                    continue
                } else {
                    val videoItem = ParamsParser.ItemParser.parseVideoItem(item)
                    videoItem?.let {
                        val url = JsonPathUtils.getValue(
                            "playlistVideoRenderer.navigationEndpoint.commandMetadata.webCommandMetadata.url",
                            item
                        )
                        // Same URL rule as the first page: relative paths get the youtube.com
                        // host, otherwise the item url is kept.
                        it.originalUrl = if (!TextUtils.isEmpty(url))
                            "https://www.youtube.com$url"
                        else
                            it.url
                        val menu = JsonPathUtils.getValue("playlistVideoRenderer.menu.menuRenderer.items", item)
                        ParamsParser.ItemParser.parseMenu(it, menu)
                        videoList.add(it)
                    }
                }
            }
            val response = JsonObject()
            val pageParam = JsonObject()
            pageParam.addProperty("nextPage", JsonUtils.toJsonString(nextPage))
            response.add("params", pageParam)
            val playlistInfo = PlaylistInfo()
            // More videos are signalled only when a continuation entry filled nextPage.
            playlistInfo.setHasMoreVideo(!JsonUtils.isEmpty(nextPage))
            playlistInfo.setVideoList(videoList)
            playlistInfo.setId(UrlUtils.extractPlaylistId(JsonUtils.getString(params, "playlistUrl")))
            response.add("content", playlistInfo.convertToJson())
            return ResponseBuilder.build(response)
        } catch (e: Exception) {
            // Only the exception's simple class name is reported, together with the raw body.
            return handleError(-240100, e::class.java.simpleName, body)
        }
    }

    /**
     * Sets the like flag from isToggled whenever the toggle button exists, but fills the like and
     * remove endpoints only when the default icon is PLAYLIST_ADD.
     */
    private fun parseLikeState(jsonObject: JSONObject, playlistInfo: PlaylistInfo) {
        val menuData = JsonPathUtils.getValue(
            "sidebar.playlistSidebarRenderer.items.playlistSidebarPrimaryInfoRenderer.menu.menuRenderer.topLevelButtons.toggleButtonRenderer",
            jsonObject
        )
        if (TextUtils.isEmpty(menuData)) return
        val menuDetail = JSONObject(menuData)

        // Yields an empty string when defaultIcon is absent, which skips the endpoint block.
        val icon = run {
            val icon = menuDetail.optJSONObject("defaultIcon")
            var data = ""
            if (icon != null) {
                data = icon.optString("iconType")
            }
            return@run data
        }
        playlistInfo.setLike(menuDetail.optBoolean("isToggled"))
        if ("PLAYLIST_ADD" == icon) {
            val status = JsonPathUtils.getValue("defaultServiceEndpoint.likeEndpoint.status", menuDetail)
            val likeUrl = JsonPathUtils.getValue(
                "defaultServiceEndpoint.commandMetadata.webCommandMetadata.apiUrl",
                menuDetail
            )
            val likeTrackingParams = JsonPathUtils.getValue("defaultServiceEndpoint.clickTrackingParams", menuDetail)
            val likeEndpoint = JsonPathUtils.getValue(
                "defaultServiceEndpoint.likeEndpoint",
                menuDetail
            )
            val removeUrl = JsonPathUtils.getValue(
                "toggledServiceEndpoint.commandMetadata.webCommandMetadata.apiUrl",
                menuDetail
            )
            val removeTrackingParams = JsonPathUtils.getValue("toggledServiceEndpoint.clickTrackingParams", menuDetail)
            val removeEndpoint = JsonPathUtils.getValue(
                "toggledServiceEndpoint.likeEndpoint",
                menuDetail
            )
            // Each group below gets the url, the tracking params and the likeEndpoint JSON of one
            // action.
            var likeRemoveUrl: String
            var likeRemoveParam: String
            var likeRemove: String
            var removeLikeUrl: String
            var removeLikeParam: String
            var removeLike: String
            // The default endpoint is the like action only when its status is LIKE; otherwise the toggled one is
            if ("LIKE" == status) {
                likeRemoveUrl = likeUrl
                likeRemoveParam = likeTrackingParams
                likeRemove = likeEndpoint
                removeLikeUrl = removeUrl
                removeLikeParam = removeTrackingParams
                removeLike = removeEndpoint
            } else {
                likeRemoveUrl = removeUrl
                likeRemoveParam = removeTrackingParams
                likeRemove = removeEndpoint
                removeLikeUrl = likeUrl
                removeLikeParam = likeTrackingParams
                removeLike = likeEndpoint
            }
            playlistInfo.setLikeUrl(likeRemoveUrl)
            playlistInfo.setLikeTrackingParams(likeRemoveParam)
            playlistInfo.setLikeEndpoint(likeRemove)
            playlistInfo.setRemoveLikeUrl(removeLikeUrl)
            playlistInfo.setRemoveLikeTrackingParams(removeLikeParam)
            playlistInfo.setRemoveLikeEndpoint(removeLike)
        }
    }

    /**
     * Reads the sidebar stats by position: entry 0 gives the video count from runs, entry 1 the
     * view count from simpleText, and entry 2 the text of its second run as the last update time.
     * Entries past the third are ignored.
     */
    private fun parseStats(jsonObject: JSONObject, playlistInfo: PlaylistInfo) {
        val statsPath = JsonPathUtils.getValue(
            "sidebar.playlistSidebarRenderer.items.playlistSidebarPrimaryInfoRenderer.stats",
            jsonObject
        )
        if (TextUtils.isEmpty(statsPath)) return
        val stats = JSONArray(statsPath)
        var index = 0
        while (index < stats.length()) {
            // getJSONObject throws JSONException for a non-object entry, and this is called from
            // parsePage, which has no catch.
            val item = stats.getJSONObject(index)
            when (index) {
                0 -> playlistInfo.setVideoCount(
                    ParamsParser.ItemParser.parseRunsText(
                        JsonPathUtils.getValue("runs", item)
                    )
                )
                1 -> playlistInfo.setViewCount(JsonPathUtils.getValue("simpleText", item))
                2 -> playlistInfo.setLastUpdateTime(
                    item.optJSONArray("runs")?.optJSONObject(1)?.optString("text") ?: ""
                )
            }
            index++
        }
    }

    /**
     * Stores the icon type of the first dropdown entry marked isSelected as the privacy setting;
     * if no entry is selected, the field is left untouched.
     */
    private fun parsePrivacy(jsonObject: JSONObject, playlistInfo: PlaylistInfo) {
        val dropdownDataPath = JsonPathUtils.getValue(
            "sidebar.playlistSidebarRenderer.items.playlistSidebarPrimaryInfoRenderer.privacyForm",
            jsonObject
        )
        if (TextUtils.isEmpty(dropdownDataPath)) return
        val dropdownData = JsonPathUtils.getValue(
            "dropdownFormFieldRenderer.dropdown.dropdownRenderer.entries",
            JSONObject(dropdownDataPath)
        )
        if (TextUtils.isEmpty(dropdownData)) return
        val items = JSONArray(dropdownData)
        for (i in 0 until items.length()) {
            val itemObj = items.getJSONObject(i)
            // Entries without a privacyDropdownItemRenderer are skipped rather than failing the
            // loop.
            val renderer = itemObj.optJSONObject("privacyDropdownItemRenderer") ?: continue
            if (!renderer.optBoolean("isSelected")) continue
            val icon = renderer.optJSONObject("icon")
            // A selected entry without an icon still sets an empty string and ends the search.
            playlistInfo.setPrivacySelected(icon?.optString("iconType") ?: "")
            break
        }
    }

    /**
     * Both parse paths route failures here, so error responses share the
     * ResponseBuilder.buildError shape of code, message and body.
     */
    override suspend fun handleError(
        code: Int,
        msg: String,
        body: String
    ): JsonObject? {
        return ResponseBuilder.buildError(code, msg, body)
    }
}
