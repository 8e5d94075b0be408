/*
 * Fetches a page by GET and sends it through a subclass's handler, then its mapper. Subclasses
 * choose QUERY or MUTATION and supply both objects. Failures come back as ResponseBuilder error
 * objects: code 0 when there is no response, the HTTP code with the body when the request fails,
 * and -1 when the handler gives null.
 */
package com.ixvonex.extractor.dex.core.request.model

import com.google.gson.JsonObject
import com.ixvonex.extractor.base.http.HotFixRequest
import com.ixvonex.extractor.base.http.HotFixRequestMethod
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.ytb.request.ResponseHandler
import com.ixvonex.extractor.dex.ytb.request.ResponseMapper
import com.ixvonex.extractor.dex.ytb.request.parser.BaseYoutubeRequest

/**
 * A strategy that GETs `params.url`: the handler turns the response text into the page object,
 * the mapper turns the page into the response.
 */
abstract class QueryRequest : RequestModel {
    /**
     * Only its name is used here, written into the params as operationType.
     */
    enum class RequestType { QUERY, MUTATION }

    abstract val type: RequestType

    abstract fun createRequestHandler(): ResponseHandler

    abstract fun createResponseMapper(): ResponseMapper

    override suspend fun fetch(params: JsonObject): JsonObject? = fetchWithParams(params)

    /**
     * Writes into the caller's params, so the object still carries operationType afterwards,
     * including for later strategies run on the same params.
     */
    open suspend fun fetchWithParams(params: JsonObject): JsonObject? {
        // Read by BaseYoutubeRequest for its retry rule and by the reporters
        params.addProperty("operationType", type.name)
        val url = JsonUtils.getString(params, "url")
        val request = object : BaseYoutubeRequest() {
            override suspend fun createRequest(requestParam: JsonObject): HotFixRequest =
                HotFixRequest(url, HotFixRequestMethod.GET)

            override suspend fun onPreRequest(requestParam: JsonObject) {}
        }
        // A null from request2 becomes error code 0.
        val response = request.request2(params)
            ?: return ResponseBuilder.buildError(0, "no response")
        val text = response.response.orEmpty()
        if (!response.isSuccessful) {
            // The error body is kept as the message.
            return ResponseBuilder.buildError(response.code, text)
        }
        // A new handler and mapper are created for each call.
        val page = createRequestHandler().handle(text)
            ?: return ResponseBuilder.buildError(-1, "parse error: not a JSON page")
        return createResponseMapper().map(params, page)
    }
}
