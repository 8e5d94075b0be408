package com.ixvonex.extractor.dex.core.request

import com.google.gson.JsonObject
import com.ixvonex.extractor.base.http.HotFixRequest
import com.ixvonex.extractor.base.http.HotFixRequestMethod
import com.ixvonex.extractor.dex.core.request.model.RequestModel
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.youtube.analyse.pc.PcResponseMapper
import com.ixvonex.extractor.dex.ytb.request.parser.BaseYoutubeRequest
import org.json.JSONObject

/**
 * A strategy that asks the player endpoint for the video of `params.url`, signed with
 * `params.sts`, and maps the player response as the "pc" path does.
 */
open class BaseSignedRequest(val serviceName: String) : RequestModel {

    override suspend fun fetch(params: JsonObject): JsonObject? = fetchWithSts(params)

    open suspend fun fetchWithSts(params: JsonObject): JsonObject? {
        val videoId = videoIdOf(JsonUtils.getString(params, "url"))
        val sts = JsonUtils.getString(params, "sts")
        val request = object : BaseYoutubeRequest() {
            override suspend fun createRequest(requestParam: JsonObject): HotFixRequest =
                HotFixRequest(
                    "https://www.youtube.com/youtubei/v1/player?key=" + getRequestKey(),
                    HotFixRequestMethod.POST
                )

            // rootMap goes into the body that BaseYoutubeRequest builds after this
            override suspend fun onPreRequest(requestParam: JsonObject) {
                rootMap["videoId"] = videoId
                val playbackContext = JsonObject()
                val contentPlaybackContext = JsonObject()
                sts.toLongOrNull()?.let {
                    contentPlaybackContext.addProperty("signatureTimestamp", it)
                }
                playbackContext.add("contentPlaybackContext", contentPlaybackContext)
                rootMap["playbackContext"] = playbackContext
            }
        }
        val response = request.request2(params)
            ?: return ResponseBuilder.buildError(0, "no response")
        val text = response.response.orEmpty()
        if (!response.isSuccessful) {
            return ResponseBuilder.buildError(response.code, text)
        }
        // Same shape as the watch page's part, so one mapping serves both paths
        val page = JSONObject().put("playerResponse", JSONObject(text))
        return PcResponseMapper().map(params, page)
    }

    private fun videoIdOf(url: String): String =
        Regex("[?&]v=([^&#]*)").find(url)?.groupValues?.get(1).orEmpty()
}
