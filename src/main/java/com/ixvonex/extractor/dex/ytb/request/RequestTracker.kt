/*
 * Sends retry events to AnalyticsFactory.logger as request_retry, request_retry_succ and
 * request_retry_fail. Each event carries the serviceName read from the params and the initial
 * retry count as text. The succ and fail events add the current retry count and the elapsed time;
 * fail also adds a type. Both fail and request_retry log a null response as an empty string. One
 * shared instance is created lazily on first access.
 */
package com.ixvonex.extractor.dex.ytb.request

import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.analytics.AnalyticsFactory
import com.ixvonex.extractor.dex.core.util.JsonUtils

/**
 * Reports retries and the attempts that follow them as analytics events.
 */
class RequestTracker {

    companion object {
        val instance: RequestTracker by lazy { RequestTracker() }
    }

    fun logSucc(params: JsonObject, initialRetryCount: Int, retryCount: Int, elapsed: Long) {
        AnalyticsFactory.logger.log(
            "request_retry_succ",
            "serviceName" to serviceName(params),
            "initialRetryCount" to initialRetryCount.toString(),
            "retryCount" to retryCount.toString(),
            "time" to elapsed.toString()
        )
    }

    fun logFail(params: JsonObject, initialRetryCount: Int, retryCount: Int, type: String, response: String?, elapsed: Long) {
        AnalyticsFactory.logger.log(
            "request_retry_fail",
            "serviceName" to serviceName(params),
            "initialRetryCount" to initialRetryCount.toString(),
            "retryCount" to retryCount.toString(),
            "type" to type,
            "response" to response.orEmpty(),
            "time" to elapsed.toString()
        )
    }

    fun logRetry(params: JsonObject, initialRetryCount: Int, response: String?) {
        AnalyticsFactory.logger.log(
            "request_retry",
            "serviceName" to serviceName(params),
            "initialRetryCount" to initialRetryCount.toString(),
            "response" to response.orEmpty()
        )
    }

    private fun serviceName(params: JsonObject) = JsonUtils.getString(params, "serviceName")
}
