/*
 * Runs the strategies one by one on the same params object and returns the first response with
 * streams. Otherwise it returns the last response, so the caller sees the final strategy's error.
 * A strategy that throws becomes an error response and the next one still runs, but cancellation
 * is rethrown to stop the run. Subclasses supply the strategies and may watch each attempt through
 * onBegin and onResult.
 */
package com.ixvonex.extractor.dex.core.request

import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.request.model.Request
import com.ixvonex.extractor.dex.core.request.model.RequestModel
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.core.util.JsonUtils
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * Tries the strategies of requestMap in order on the same params and stops at the first response
 * that has a video or audio stream.
 */
abstract class AnalyseRequest(val requestParams: JsonObject) : Request {
    val serviceName: String = JsonUtils.getString(requestParams, "serviceName")

    /** One id for this run, shared by all its strategies' events. */
    val seq: String = UUID.randomUUID().toString()

    /**
     * Strategies run in the map's iteration order, so a map that keeps insertion order runs them
     * as they were added.
     */
    abstract val requestMap: MutableMap<String, RequestModel>

    open fun onBegin(requestParams: JsonObject, by: String) {}

    open fun onResult(requestParams: JsonObject, response: JsonObject, by: String, time: Long) {}

    override suspend fun execute(): Any {
        var last: JsonObject? = null
        for ((by, model) in requestMap) {
            onBegin(requestParams, by)
            val start = System.nanoTime()
            val response = try {
                // A strategy that returns null counts as a failure with code -1.
                model.fetch(requestParams) ?: ResponseBuilder.buildError(-1, "empty response")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ResponseBuilder.buildError(-1, e.message ?: e.toString())
            }
            // The elapsed time in milliseconds: 1_500_000_000 ns gives 1500.
            onResult(requestParams, response, by, (System.nanoTime() - start) / 1_000_000)
            if (hasStream(response)) return response
            last = response
        }
        // Reached with null only when requestMap is empty.
        return last ?: ResponseBuilder.buildError(-1, "no strategy")
    }

    private fun hasStream(response: JsonObject): Boolean {
        val content = JsonUtils.getObject(JsonUtils.getObject(response, "data"), "content")
        val analyseInfo = JsonUtils.getObject(content, "analyseInfo")
        // One non-empty list is enough: an audio-only response stops the loop.
        return !JsonUtils.isEmpty(JsonUtils.getArray(analyseInfo, "videoList")) ||
            !JsonUtils.isEmpty(JsonUtils.getArray(analyseInfo, "audioList"))
    }
}
