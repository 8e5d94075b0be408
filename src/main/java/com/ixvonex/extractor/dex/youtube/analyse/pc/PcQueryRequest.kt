/*
 * Prepares query parameters before passing them to QueryRequest.fetchWithParams. It completes the
 * url, appends the pbj/has_verified pair, and stores an sts taken from SignManager's sign info.
 * Response handling and mapping go to PcRequestHandler and PcResponseMapper.
 */
package com.ixvonex.extractor.dex.youtube.analyse.pc

import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.account.getBaseUrl
import com.ixvonex.extractor.dex.core.request.model.QueryRequest
import com.ixvonex.extractor.dex.core.request.model.QueryRequest.RequestType
import com.ixvonex.extractor.dex.core.signature.manager.SignManager
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.core.utils.completeUrl
import com.ixvonex.extractor.dex.ytb.request.ResponseHandler
import com.ixvonex.extractor.dex.ytb.request.ResponseMapper

class PcQueryRequest : QueryRequest() {
    override val type: RequestType
        get() = RequestType.QUERY

    override fun createRequestHandler(): ResponseHandler = PcRequestHandler()

    override fun createResponseMapper(): ResponseMapper = PcResponseMapper()

    override suspend fun fetchWithParams(params: JsonObject): JsonObject? {
        var url = JsonUtils.getString(params, "url")
        url = url.completeUrl(getBaseUrl(params))
        // The contains check stops the pair being appended twice when the same params are fetched
        // again. The pair is joined with "&", so it extends an existing query string.
        if (!url.contains("&pbj=1&has_verified=1"))
            url = "$url&pbj=1&has_verified=1"
        // The rewritten url is stored back into params because super.fetchWithParams receives this
        // same object.
        params.addProperty("url", url)
        // Fall back to a fixed sts when no sign info is available
        val sts = SignManager.getInstance().getSignInfo()?.sts ?: "18914"
        params.addProperty("sts", sts)
        return super.fetchWithParams(params)
    }
}
