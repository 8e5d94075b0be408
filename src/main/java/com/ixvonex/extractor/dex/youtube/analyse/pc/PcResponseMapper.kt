/*
 * Turns a watch page, already merged into one JSONObject, into ResponseBuilder's success JSON with
 * the detail under data.content. It reads the player response for details, playability and
 * streams. The page's response part gives the comments' continuation endpoint, and the page's top
 * level gives xsrf_token. The player part's sts is stored in the shared SignManager as a side
 * effect. Lookups go through JsonPathUtils, so missing parts give empty strings or empty objects.
 */
package com.ixvonex.extractor.dex.youtube.analyse.pc

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.parse.ParamsParser
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.core.signature.manager.SignInfo
import com.ixvonex.extractor.dex.core.signature.manager.SignManager
import com.ixvonex.extractor.dex.core.util.JsonPathUtils
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.ytb.request.ResponseMapper
import org.json.JSONObject

/**
 * Builds the video detail content from a merged watch page, or from {"playerResponse": …} alone
 * (the signed path): details, playability, streams and the comments' continuation.
 */
class PcResponseMapper : ResponseMapper {
    override fun map(params: JsonObject, page: JSONObject): JsonObject {
        // With no playerResponse key this is an empty object, and every videoDetails field below
        // then comes out empty or 0.
        val player = JsonPathUtils.getObject("playerResponse", page)
        val content = JsonObject()
        content.addProperty("id", JsonPathUtils.getValue("videoDetails.videoId", player))
        content.addProperty("title", JsonPathUtils.getValue("videoDetails.title", player))
        content.addProperty("author", JsonPathUtils.getValue("videoDetails.author", player))
        content.addProperty(
            "image",
            ParamsParser.ItemParser.parseThumbnail(JsonPathUtils.getValue("videoDetails.thumbnail.thumbnails", player))
        )
        // lengthSeconds arrives as text such as "213". toLongOrNull gives 213, and empty or
        // non-numeric text gives 0.
        content.addProperty(
            "duration",
            JsonPathUtils.getValue("videoDetails.lengthSeconds", player).toLongOrNull() ?: 0L
        )
        content.addProperty(
            "viewCount",
            JsonPathUtils.getValue("videoDetails.viewCount", player).toLongOrNull() ?: 0L
        )
        // True only when the value's text is exactly "true"; a missing key gives "" and so false.
        content.addProperty("isLive", JsonPathUtils.getValue("videoDetails.isLive", player) == "true")
        // Left out when empty, so readers fall back to the response's own code and msg
        val status = JsonPathUtils.getValue("playabilityStatus.status", player)
        if (status.isNotEmpty()) content.addProperty("status", status)
        val reason = JsonPathUtils.getValue("playabilityStatus.reason", player)
        if (reason.isNotEmpty()) content.addProperty("msg", reason)

        val videoList = JsonArray()
        val audioList = JsonArray()
        // Both lists are filled from formats first and then from adaptiveFormats, so muxed streams
        // come before adaptive ones in each list.
        addFormats(player, "streamingData.formats", videoList, audioList)
        addFormats(player, "streamingData.adaptiveFormats", videoList, audioList)
        val analyseInfo = JsonObject()
        analyseInfo.add("videoList", videoList)
        analyseInfo.add("audioList", audioList)
        content.add("analyseInfo", analyseInfo)

        // The dotted path crosses arrays at both contents levels. JsonPathUtils tries each element
        // in order, so the first section whose contents hold a continuationItemRenderer with an
        // endpoint supplies it.
        val endpoint = JsonPathUtils.getObject(
            "response.contents.twoColumnWatchNextResults.results.results.contents" +
                ".itemSectionRenderer.contents.continuationItemRenderer.continuationEndpoint",
            page
        )
        val continuation = JsonPathUtils.getValue("continuationCommand.token", endpoint)
        val clickTrackingParams = JsonPathUtils.getValue("clickTrackingParams", endpoint)
        val xsrfToken = JsonPathUtils.getValue("xsrf_token", page)
        val commentList = JsonObject()
        commentList.addProperty("endpoint", continuation)
        commentList.addProperty("clickTrackingParams", clickTrackingParams)
        commentList.addProperty("xsrfToken", xsrfToken)
        // The same three values go out twice: as one JSON string under commentList and as plain
        // fields. Each value is empty when the endpoint is missing.
        content.addProperty("commentList", JsonUtils.toJsonString(commentList))
        content.addProperty("continuation", continuation)
        content.addProperty("clickTrackingParams", clickTrackingParams)
        content.addProperty("xsrfToken", xsrfToken)

        // Only a non-empty sts replaces the shared sign info, so a page without a player part
        // keeps the one seen before.
        val sts = JsonPathUtils.getValue("player.sts", page)
        if (sts.isNotEmpty()) {
            SignManager.getInstance().setSignInfo(SignInfo(sts))
        }
        // Readers (RequestApi, AnalyseRequest) take the detail from data.content
        val data = JsonObject()
        data.add("content", content)
        return ResponseBuilder.build(data)
    }

    /** Only formats with a direct url; ciphered ones have none. */
    private fun addFormats(player: JSONObject, path: String, videoList: JsonArray, audioList: JsonArray) {
        val formats = JsonPathUtils.getArray(path, player) ?: return
        for (i in 0 until formats.length()) {
            val format = formats.optJSONObject(i) ?: continue
            val url = format.optString("url")
            if (url.isEmpty()) continue
            val mimeType = format.optString("mimeType")
            // The list is chosen by mimeType prefix: "video/mp4; codecs=…" goes to videoList and
            // "audio/webm; …" goes to audioList. Anything else is skipped.
            val target = when {
                mimeType.startsWith("video/") -> videoList
                mimeType.startsWith("audio/") -> audioList
                else -> continue
            }
            val item = JsonObject()
            item.addProperty("itag", format.optInt("itag"))
            item.addProperty("url", url)
            item.addProperty("mimeType", mimeType)
            item.addProperty("quality", format.optString("quality"))
            item.addProperty("qualityLabel", format.optString("qualityLabel"))
            item.addProperty("bitrate", format.optLong("bitrate"))
            target.add(item)
        }
    }
}
