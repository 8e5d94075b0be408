/*
 * Builds one request from a JSON parameter object, sends it, and retries failed attempts while a
 * budget read from the parameters lasts. request2 may return early with handleCustom's response.
 * Otherwise it reads the retry budget and operation type, calls onPreRequest and then
 * createRequest, fills in headers, a default POST body and the URL tag, and passes the request to
 * executeAndTrack. executeAndTrack wraps the recursive executeWithRetry with begin and result
 * reporting and with login-state handling on failure. The retry counters are instance fields
 * shared across recursive attempts, so one instance should serve one request2 call at a time.
 */
package com.ixvonex.extractor.dex.ytb.request.parser

import android.os.SystemClock
import com.google.gson.JsonObject
import com.ixvonex.extractor.base.http.HotFixRequest
import com.ixvonex.extractor.base.http.HotFixRequestMethod
import com.ixvonex.extractor.base.http.HotFixResponse
import com.ixvonex.extractor.dex.client.AnalyticsFactory
import com.ixvonex.extractor.dex.core.request.model.QueryRequest
import com.ixvonex.extractor.dex.core.account.AccountUtils
import com.ixvonex.extractor.dex.common.login.LoginState
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.core.util.CommentParser
import com.ixvonex.extractor.dex.common.util.HeaderUtils
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.core.util.LogUtils
import com.ixvonex.extractor.dex.common.util.NetworkUtils
import com.ixvonex.extractor.dex.common.util.UrlUtils
import com.ixvonex.extractor.dex.ytb.request.BaseRequest
import com.ixvonex.extractor.dex.ytb.request.RequestExecutor
import com.ixvonex.extractor.dex.ytb.request.RequestReporter
import com.ixvonex.extractor.dex.ytb.request.RequestTracker
import kotlinx.coroutines.runInterruptible
import org.json.JSONObject
import java.util.concurrent.CancellationException

abstract class BaseYoutubeRequest : BaseRequest(), RequestExecutor {

    /**
     * The payload builder is chosen by whether the parameters mark a music request, and
     * serializePayload, which subclasses may override, turns it into the body string.
     */
    private fun buildRequestBody(requestParam: JsonObject): HotFixRequest.HotFixRequestBody {
        val body = HotFixRequest.HotFixRequestBody()
        val payload = if (AccountUtils.isMusic(requestParam)) {
            createMusicRequestPayload(requestParam)
        } else {
            createRequestPayload(requestParam)
        }
        body.bodyJson = serializePayload(requestParam, payload)
        return body
    }

    /**
     * Counts down as retries are used, while initialRetryCount keeps the starting budget for
     * tracker logs.
     */
    var retryCount: Int = 0
    var initialRetryCount = 0
    private var lastRequestTime = 0L
    /**
     * Starts at 1, and a value above 1 marks an attempt that followed at least one retry.
     */
    private var attemptCount = 1
    var operationType = ""
    var requestTag = ""

    open fun serializePayload(requestParam: JsonObject, payload: JsonObject): String {
        // The Gson payload is re-serialized through org.json's JSONObject.
        return JSONObject(payload.toString()).toString()
    }

    fun getParams(requestParam: JsonObject): JsonObject? {
        // Parses the string stored under "params" rather than a nested object.
        return CommentParser.parse(JsonUtils.getString(requestParam, "params"))
    }

    abstract suspend fun createRequest(requestParam: JsonObject): HotFixRequest

    abstract suspend fun onPreRequest(requestParam: JsonObject)

    open fun handleCustom(requestParam: JsonObject): HotFixResponse? {
        return null
    }

    open fun onResponse(requestParam: JsonObject, response: HotFixResponse): HotFixResponse? {
        return null
    }

    override suspend fun request2(params: JsonObject): HotFixResponse? {
        requestTag = AccountUtils.getTag(params)
        // A non-null custom response skips everything below, including reading the retry budget.
        handleCustom(params)?.let {
            return it
        }
        retryCount = JsonUtils.getInt(params, "retryCount")
        operationType = JsonUtils.getString(params, "operationType")
        initialRetryCount = retryCount

        onPreRequest(params)

        val request = createRequest(params)
        // A non-empty special header replaces the built header entirely. For example, if
        // musicSpecialHeader is empty on a music request, the header comes from
        // HeaderUtils.buildMusicHeader with musicExtraHeader.
        request.header = if (AccountUtils.isMusic(params)) {
            if (musicSpecialHeader.isEmpty()) {
                HeaderUtils.buildMusicHeader(params, musicExtraHeader)
            } else {
                musicSpecialHeader
            }
        } else {
            if (specialHeader.isEmpty()) {
                HeaderUtils.buildHeader(params, extraHeader)
            } else {
                specialHeader
            }
        }

        // A default body is added only when the request is a POST and createRequest left the body
        // unset.
        if (request.requestMethod == HotFixRequestMethod.POST && request.requestBody == null) {
            request.requestBody = buildRequestBody(params)
        }
        request.url = UrlUtils.addTag(request.url, requestTag)

        // onResponse is called only for its side effects, because its return value is discarded
        // and the tracked response is returned.
        return executeAndTrack(request, params).also {
            onResponse(params, it)
        }
    }

    private suspend fun executeAndTrack(request: HotFixRequest, requestParam: JsonObject): HotFixResponse {
        val startTime = SystemClock.elapsedRealtime()
        RequestReporter.instance.logBegin(requestParam, request)
        val response = try {
            executeWithRetry(request, requestParam)
        } catch (e: CancellationException) {
            val elapsed = SystemClock.elapsedRealtime() - startTime
            val error = ResponseBuilder.buildError(1000, e.localizedMessage)
            error.addProperty("type", "cancel")
            RequestReporter.instance.logResult(requestParam, error, elapsed, request, LoginState.instance.currentState())
            throw e
        }
        val elapsed = SystemClock.elapsedRealtime() - startTime
        if (!response.isSuccessful) {
            // On failure the login state handles the error code without forcing, and the first
            // element of the returned pair is logged as the state.
            val state = LoginState.instance.handleError(requestParam, force = false, response.code)
            RequestReporter.instance.logResult(requestParam, ResponseBuilder.buildError(response.code, response.response!!), elapsed, request, state.first)
        } else {
            RequestReporter.instance.logSucc(requestParam, request, elapsed)
        }
        return response
    }

    private suspend fun executeWithRetry(request: HotFixRequest, requestParam: JsonObject): HotFixResponse {
        // The headers are copied into a mutable map so that "tag" can be added. This runs again on
        // every retry and simply overwrites the same key.
        val headers = mutableMapOf<String, String>()
        request.header?.let { headers.putAll(it) }
        headers["tag"] = requestTag
        request.header = headers
        // runInterruptible lets coroutine cancellation interrupt the blocking call, which surfaces
        // as the CancellationException caught in executeAndTrack.
        val response = runInterruptible { executeRequest(request) }
        val currentTime = SystemClock.elapsedRealtime()
        if (response.isSuccessful) {
            if (attemptCount > 1) {
                RequestTracker.instance.logSucc(requestParam, initialRetryCount, retryCount, currentTime - lastRequestTime)
            }
            return response
        }
        if (attemptCount > 1) {
            RequestTracker.instance.logFail(requestParam, initialRetryCount, retryCount, "fail", response.response, currentTime - lastRequestTime)
        }
        // Each retry recurses with the same request. With retryCount 2 and a 503 response every
        // time, the request is sent three times and the last response is returned.
        return if (shouldRetry(response) && consumeRetry()) {
            LogUtils.logger.log("Request Retry, tag: %s", requestTag)
            attemptCount++
            lastRequestTime = SystemClock.elapsedRealtime()
            RequestTracker.instance.logRetry(requestParam, initialRetryCount, response.response)
            executeWithRetry(request, requestParam)
        } else {
            response
        }
    }

    private fun executeRequest(request: HotFixRequest): HotFixResponse {
        return AnalyticsFactory.create().request(request)
    }

    /**
     * Decrements only while budget remains, so a budget of zero or less never allows a retry.
     */
    private fun consumeRetry() = if (retryCount > 0) {
        retryCount--
        true
    } else {
        false
    }

    private fun shouldRetry(response: HotFixResponse): Boolean {
        // Retries responses whose code is outside 400–499, only while the network is available and
        // not for a mutation that timed out. For example, 503 is retried but 404 is not.
        return (400 > response.code || 499 < response.code) && NetworkUtils.isNetworkAvailable() && !isMutationTimeout(response)
    }

    /**
     * A case-insensitive text match on the response body, where a null body counts as no timeout.
     */
    open fun isTimeout(response: HotFixResponse): Boolean = response.response?.contains("TimeoutException", ignoreCase = true) ?: false

    // True only for a mutation whose response reports a timeout; such a request is not retried.
    private fun isMutationTimeout(response: HotFixResponse): Boolean {
        if (operationType == QueryRequest.RequestType.QUERY.name) return false
        if (operationType != QueryRequest.RequestType.MUTATION.name) return false
        return isTimeout(response)
    }
}
