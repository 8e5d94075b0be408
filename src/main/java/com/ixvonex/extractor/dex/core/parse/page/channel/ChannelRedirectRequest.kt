package com.ixvonex.extractor.dex.core.parse.page.channel

import com.google.gson.JsonObject
import com.ixvonex.extractor.base.http.HotFixRequest
import com.ixvonex.extractor.base.http.HotFixRequestMethod
import com.ixvonex.extractor.dex.channel.tab.ChannelPageParser
import com.ixvonex.extractor.dex.core.request.model.Request
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.ytb.request.parser.BaseYoutubeRequest

/**
 * Loads the channel page at the params' channelUrl and parses it as the channel's home.
 */
class ChannelRedirectRequest(private val params: JsonObject) : Request {

    override suspend fun execute(): Any {
        val response = object : BaseYoutubeRequest() {
            override suspend fun createRequest(requestParam: JsonObject) =
                HotFixRequest(JsonUtils.getString(requestParam, "channelUrl"), HotFixRequestMethod.GET)

            override suspend fun onPreRequest(requestParam: JsonObject) {}
        }.request2(params)
        if (response == null || !response.isSuccessful) {
            return ResponseBuilder.buildError(response?.code ?: 0, "channel redirect failed", response?.response.orEmpty())
        }
        return ChannelPageParser().parse(params, response.response.orEmpty())!!
    }
}
