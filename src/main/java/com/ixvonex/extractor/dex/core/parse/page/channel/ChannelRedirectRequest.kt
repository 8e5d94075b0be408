package com.ixvonex.extractor.dex.core.parse.page.channel

import com.google.gson.JsonObject
import com.ixvonex.extractor.base.http.HotFixRequest
import com.ixvonex.extractor.base.http.HotFixRequestMethod
import com.ixvonex.extractor.dex.channel.tab.ChannelPageParser
import com.ixvonex.extractor.dex.core.parse.FeatureFlags
import com.ixvonex.extractor.dex.core.request.model.Request
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.ytb.request.parser.BaseYoutubeRequest

/**
 * Loads the channel page at the params' channelUrl and parses it as the channel's home.
 */
class ChannelRedirectRequest(private val params: JsonObject) : Request {

    // The one redirect allowed is used up only for this call: a page that redirects again is
    // refused within it, and the next channel gets its own redirect whatever the outcome here.
    override suspend fun execute(): Any = try {
        val response = object : BaseYoutubeRequest() {
            override suspend fun createRequest(requestParam: JsonObject) =
                HotFixRequest(JsonUtils.getString(requestParam, "channelUrl"), HotFixRequestMethod.GET)

            override suspend fun onPreRequest(requestParam: JsonObject) {}
        }.request2(params)
        if (response == null || !response.isSuccessful) {
            ResponseBuilder.buildError(response?.code ?: 0, "channel redirect failed", response?.response.orEmpty())
        } else {
            ChannelPageParser().parse(params, response.response.orEmpty())!!
        }
    } finally {
        FeatureFlags.reset()
    }
}
