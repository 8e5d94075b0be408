/*
 * Sends request events to AnalyticsFactory.logger as request_begin, request_result and
 * request_succ. Each event is tagged with the serviceName read from the request params and with
 * the request url. The result and success events also carry the elapsed time as text. The result
 * event adds the code, msg and type read from the error JSON, plus the login state passed in.
 */
package com.ixvonex.extractor.dex.ytb.request

import com.google.gson.JsonObject
import com.ixvonex.extractor.base.http.HotFixRequest
import com.ixvonex.extractor.dex.analytics.AnalyticsFactory
import com.ixvonex.extractor.dex.core.util.JsonUtils

/**
 * Reports the start and the outcome of each request as analytics events.
 */
class RequestReporter {

    companion object {
        /**
         * Created on first access. Kotlin's default lazy is synchronized, so all callers get the
         * same object.
         */
        val instance: RequestReporter by lazy { RequestReporter() }
    }

    fun logBegin(params: JsonObject, request: HotFixRequest) {
        AnalyticsFactory.logger.log(
            "request_begin",
            "serviceName" to serviceName(params),
            "url" to request.url
        )
    }

    /**
     * [error] is the error JSON (code, msg, ...) the request ended with.
     */
    fun logResult(params: JsonObject, error: JsonObject, elapsed: Long, request: HotFixRequest, loginState: String) {
        AnalyticsFactory.logger.log(
            "request_result",
            "serviceName" to serviceName(params),
            "url" to request.url,
            "code" to JsonUtils.getInt(error, "code").toString(),
            "msg" to JsonUtils.getString(error, "msg"),
            "type" to JsonUtils.getString(error, "type"),
            "time" to elapsed.toString(),
            "state" to loginState
        )
    }

    fun logSucc(params: JsonObject, request: HotFixRequest, elapsed: Long) {
        AnalyticsFactory.logger.log(
            "request_succ",
            "serviceName" to serviceName(params),
            "url" to request.url,
            "time" to elapsed.toString()
        )
    }

    private fun serviceName(params: JsonObject) = JsonUtils.getString(params, "serviceName")
}
