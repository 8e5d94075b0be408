package com.ixvonex.extractor.dex.ytb.request

import com.google.gson.JsonObject
import com.ixvonex.extractor.base.http.HotFixRequest
import com.ixvonex.extractor.dex.analytics.AnalyticsFactory
import com.ixvonex.extractor.dex.core.util.JsonUtils
import java.net.URI

/**
 * Reports the start and the outcome of each request as analytics events.
 */
class RequestReporter {

    companion object {
        val instance: RequestReporter by lazy { RequestReporter() }

        // A message in an event (it may be a whole error page) is cut to this length.
        private const val MAX_MESSAGE_LENGTH = 200
    }

    fun logBegin(params: JsonObject, request: HotFixRequest) {
        AnalyticsFactory.logger.log(
            "request_begin",
            "serviceName" to serviceName(params),
            "path" to path(request)
        )
    }

    /**
     * [error] is the error JSON (code, msg, ...) the request ended with.
     */
    fun logResult(params: JsonObject, error: JsonObject, elapsed: Long, request: HotFixRequest, loginState: String) {
        AnalyticsFactory.logger.log(
            "request_result",
            "serviceName" to serviceName(params),
            "path" to path(request),
            "code" to JsonUtils.getInt(error, "code").toString(),
            "msg" to JsonUtils.getString(error, "msg").take(MAX_MESSAGE_LENGTH),
            "type" to JsonUtils.getString(error, "type"),
            "time" to elapsed.toString(),
            "state" to loginState
        )
    }

    fun logSucc(params: JsonObject, request: HotFixRequest, elapsed: Long) {
        AnalyticsFactory.logger.log(
            "request_succ",
            "serviceName" to serviceName(params),
            "path" to path(request),
            "time" to elapsed.toString()
        )
    }

    private fun serviceName(params: JsonObject) = JsonUtils.getString(params, "serviceName")

    // Only the path, so no query values (key, tag) end up in the events.
    private fun path(request: HotFixRequest): String =
        try {
            URI(request.url).path ?: ""
        } catch (e: Exception) {
            request.url.substringBefore('?')
        }
}
