/*
 * Converts the site's renderer JSON into VideoItem, ChannelItem, PlaylistItem and MixItem beans,
 * reading fields by dotted path through JsonPathUtils. That returns text, so nested arrays come
 * back as JSON text that parseThumbnail and parseRunsText parse again. A text field is read as
 * simpleText first, then as joined runs. parseContinuation also writes into YoutubeParamsMap's
 * shared instance, so a later request can find the token under the same key.
 */
package com.ixvonex.extractor.dex.core.parse

import android.text.TextUtils
import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.util.BooleanUtils
import com.ixvonex.extractor.dex.core.util.JsonPathUtils
import com.ixvonex.extractor.dex.core.utils.completeUrl
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap
import com.ixvonex.extractor.dex.ytb.parse.bean.channel.ChannelItem
import com.ixvonex.extractor.dex.ytb.parse.bean.mix.MixItem
import com.ixvonex.extractor.dex.ytb.parse.bean.playlist.PlaylistItem
import com.ixvonex.extractor.dex.ytb.parse.bean.video.VideoItem
import com.ixvonex.extractor.dex.ytb.parse.bean.video.VideoItemOption
import org.json.JSONArray
import org.json.JSONObject

object ParamsParser {

    /**
     * Turns the site's item renderers into the app's items. Each parse*Item takes the wrapper
     * object that holds the renderer key and gives null when it holds none of them.
     */
    object ItemParser {
        private const val BASE_URL = "https://www.youtube.com"
        /**
         * Order matters: findRenderer takes the first key present, so a wrapper holding two of
         * these renderers is read as the earlier one.
         */
        private val VIDEO_KEYS =
            listOf("videoRenderer", "gridVideoRenderer", "compactVideoRenderer", "playlistVideoRenderer")
        private val CHANNEL_KEYS = listOf("channelRenderer", "gridChannelRenderer", "compactChannelRenderer")
        private val PLAYLIST_KEYS = listOf("playlistRenderer", "gridPlaylistRenderer", "compactPlaylistRenderer")
        /**
         * Tried in this order, so ownerText wins over the longer and shorter bylines.
         */
        private val BYLINE_KEYS = listOf("ownerText", "longBylineText", "shortBylineText")

        fun parseVideoItem(item: JSONObject): VideoItem? {
            val renderer = findRenderer(item, VIDEO_KEYS) ?: return null
            // When none of these keys is present the byline is "", which parseText turns into an
            // empty channel name.
            val byline = BYLINE_KEYS.firstOrNull { renderer.has(it) }.orEmpty()
            return VideoItem().apply {
                // id is set before url, which embeds it. A missing videoId gives "", and the url
                // then ends in "v=".
                id = renderer.optString("videoId")
                url = "$BASE_URL/watch?v=$id"
                title = parseText(renderer, "title")
                image = parseThumbnail(JsonPathUtils.getValue("thumbnail.thumbnails", renderer))
                // The overlay's time text is the fallback when lengthText is absent.
                duration = parseText(renderer, "lengthText")
                    .ifEmpty { parseText(renderer, "thumbnailOverlays.thumbnailOverlayTimeStatusRenderer.text") }
                // playlistVideoRenderer gives both only as videoInfo runs: views, " • ", time.
                val videoInfo = JsonPathUtils.getArray("videoInfo.runs", renderer)
                // Index 0 and 2 of the runs; a shorter array gives "" because optJSONObject
                // returns null.
                viewCount = parseText(renderer, "viewCountText").ifEmpty { videoInfo?.optJSONObject(0)?.optString("text").orEmpty() }
                publishTime = parseText(renderer, "publishedTimeText").ifEmpty { videoInfo?.optJSONObject(2)?.optString("text").orEmpty() }
                channelName = parseText(renderer, byline)
                channelId = JsonPathUtils.getValue("$byline.runs.navigationEndpoint.browseEndpoint.browseId", renderer)
                // A relative path is completed against BASE_URL by completeUrl.
                channelUrl = JsonPathUtils.getValue(
                    "$byline.runs.navigationEndpoint.commandMetadata.webCommandMetadata.url",
                    renderer
                ).completeUrl(BASE_URL)
                // A missing or non-integer value gives 0.
                percentWatched = JsonPathUtils.getValue(
                    "thumbnailOverlays.thumbnailOverlayResumePlaybackRenderer.percentDurationWatched",
                    renderer
                ).toIntOrNull() ?: 0
            }
        }

        fun parseChannelItem(item: JSONObject, serviceName: String): ChannelItem? {
            val renderer = findRenderer(item, CHANNEL_KEYS) ?: return null
            // Null when the renderer has no subscribe button.
            val button = renderer.optJSONObject("subscribeButton")?.optJSONObject("subscribeButtonRenderer")
            return ChannelItem().apply {
                id = renderer.optString("channelId")
                url = JsonPathUtils.getValue("navigationEndpoint.commandMetadata.webCommandMetadata.url", renderer)
                    .completeUrl(BASE_URL)
                title = parseText(renderer, "title")
                image = parseThumbnail(JsonPathUtils.getValue("thumbnail.thumbnails", renderer))
                subscriberCount = parseText(renderer, "subscriberCountText")
                videoCount = parseText(renderer, "videoCountText")
                // Defaults to false when the value cannot be parsed.
                subscribed = BooleanUtils.parse(JsonPathUtils.getValue("subscribed", button), false)
                subscribeUrl = JsonPathUtils.getValue("onSubscribeEndpoints.commandMetadata.webCommandMetadata.apiUrl", button)
                subscribeParam = JsonPathUtils.getValue("onSubscribeEndpoints.subscribeEndpoint", button)
                subscribeClickParams = JsonPathUtils.getValue("onSubscribeEndpoints.clickTrackingParams", button)
                // The unsubscribe call sits inside the confirm button of the confirmation dialog,
                // not directly on the button.
                val unsubscribe = JsonPathUtils.getObject(
                    "onUnsubscribeEndpoints.signalServiceEndpoint.actions.openPopupAction.popup.confirmDialogRenderer.confirmButton.buttonRenderer.serviceEndpoint",
                    button
                )
                unsubscribeUrl = JsonPathUtils.getValue("commandMetadata.webCommandMetadata.apiUrl", unsubscribe)
                unsubscribeParam = JsonPathUtils.getValue("unsubscribeEndpoint", unsubscribe)
                unsubscribeClickParams = JsonPathUtils.getValue("clickTrackingParams", unsubscribe)
            }
        }

        fun parsePlaylistItem(item: JSONObject): PlaylistItem? {
            val renderer = findRenderer(item, PLAYLIST_KEYS) ?: return null
            return PlaylistItem().apply {
                id = renderer.optString("playlistId")
                // Built from the id, not read from the renderer.
                url = "$BASE_URL/playlist?list=$id"
                title = parseText(renderer, "title")
                // playlistRenderer keeps its images under "thumbnails", the grid and compact ones
                // under "thumbnail".
                image = parseThumbnail(JsonPathUtils.getValue("thumbnail.thumbnails", renderer))
                    .ifEmpty { parseThumbnail(JsonPathUtils.getValue("thumbnails.thumbnails", renderer)) }
                // The raw videoCount string comes first, then the formatted text.
                videoCount = renderer.optString("videoCount").ifEmpty { parseText(renderer, "videoCountText") }
                channelName = parseText(renderer, BYLINE_KEYS.firstOrNull { renderer.has(it) }.orEmpty())
            }
        }

        /**
         * Only radioRenderer is handled; there are no grid or compact variants.
         */
        fun parseMix(item: JSONObject): MixItem? {
            val renderer = item.optJSONObject("radioRenderer") ?: return null
            return MixItem().apply {
                id = renderer.optString("playlistId")
                val videoId = JsonPathUtils.getValue("navigationEndpoint.watchEndpoint.videoId", renderer)
                // Combines the mix's first video with the mix's playlist id.
                url = "$BASE_URL/watch?v=$videoId&list=$id"
                title = parseText(renderer, "title")
                image = parseThumbnail(JsonPathUtils.getValue("thumbnail.thumbnails", renderer))
                videoCount = parseText(renderer, "videoCountText")
            }
        }

        /**
         * Adds one option per menuServiceItemRenderer of the menu items' JSON text.
         */
        fun parseMenu(video: VideoItem, itemsText: String) {
            if (TextUtils.isEmpty(itemsText)) return
            // Text that is not a JSON array throws JSONException, which is not caught here.
            val items = JSONArray(itemsText)
            for (i in 0 until items.length()) {
                // Entries without a menuServiceItemRenderer are skipped.
                val renderer = items.optJSONObject(i)?.optJSONObject("menuServiceItemRenderer") ?: continue
                val endpoint = renderer.optJSONObject("serviceEndpoint")
                // Options are appended, so parsing the same menu twice duplicates them.
                video.optionList.add(VideoItemOption().apply {
                    type = JsonPathUtils.getValue("icon.iconType", renderer)
                    url = JsonPathUtils.getValue("commandMetadata.webCommandMetadata.apiUrl", endpoint)
                    trackingParams = JsonPathUtils.getValue("clickTrackingParams", endpoint)
                    // The endpoint proper is the one key beside the tracking and metadata.
                    endPoint = endpoint?.keys()?.asSequence()
                        ?.firstOrNull { it != "clickTrackingParams" && it != "commandMetadata" }
                        ?.let { JsonPathUtils.getValue(it, endpoint) }.orEmpty()
                })
            }
        }

        /**
         * Stores the continuation token and its click tracking under [key], and adds them to
         * [params], only when both are there.
         */
        fun parseContinuation(item: JSONObject, key: String, params: JsonObject) {
            val token = JsonPathUtils.getValue(
                "continuationItemRenderer.continuationEndpoint.continuationCommand.token",
                item
            )
            val clickTrackingParams = JsonPathUtils.getValue(
                "continuationItemRenderer.continuationEndpoint.clickTrackingParams",
                item
            )
            // With either one missing, neither params nor the shared map is changed.
            if (token.isNotEmpty() && clickTrackingParams.isNotEmpty()) {
                // Stored per key: the key "home", for example, is saved under NEXT_PAGE_PREFIX
                // followed by "home".
                YoutubeParamsMap.getInstance()[YoutubeParamsMap.NEXT_PAGE_PREFIX + key] = token
                YoutubeParamsMap.getInstance()[YoutubeParamsMap.NEXT_PAGE_EXTRA_PREFIX + key] = clickTrackingParams
                params.addProperty("continuation", token)
                params.addProperty("clickTrackingParams", clickTrackingParams)
            }
        }

        /**
         * The URL of the last, largest, thumbnail of the thumbnails' JSON text.
         */
        fun parseThumbnail(text: String): String {
            if (TextUtils.isEmpty(text)) return ""
            val thumbnails = JSONArray(text)
            // An empty array gives "" rather than an index of -1.
            if (thumbnails.length() == 0) return ""
            val url = thumbnails.optJSONObject(thumbnails.length() - 1)?.optString("url").orEmpty()
            return if (url.startsWith("//")) "https:$url" else url
        }

        /**
         * The runs' texts of the runs' JSON text, joined.
         */
        fun parseRunsText(text: String): String {
            if (TextUtils.isEmpty(text)) return ""
            val runs = JSONArray(text)
            // Joined with no separator: the runs "1.2M" and " views" give "1.2M views".
            return (0 until runs.length()).joinToString("") { runs.optJSONObject(it)?.optString("text").orEmpty() }
        }

        private fun findRenderer(item: JSONObject, keys: List<String>): JSONObject? =
            keys.firstNotNullOfOrNull { item.optJSONObject(it) }

        private fun parseText(renderer: JSONObject, key: String): String {
            // Covers the empty byline key of items that have no byline.
            if (key.isEmpty()) return ""
            return JsonPathUtils.getValue("$key.simpleText", renderer)
                .ifEmpty { parseRunsText(JsonPathUtils.getValue("$key.runs", renderer)) }
        }
    }
}
