package com.ixvonex.extractor.dex.core.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.request.model.Request
import com.ixvonex.extractor.dex.core.result.ResultHolder
import com.ixvonex.extractor.dex.core.util.JsonUtils

/**
 * One call the host makes for a path: builds the params, runs the request and turns the
 * response's data.content into the holder's data.
 */
interface RequestApi<P, T> {
    var path: String

    fun buildParams(requestParam: P): JsonObject {
        val params = JsonObject()
        params.addProperty("serviceName", path)
        return params
    }

    fun convertDetail(result: JsonElement?): T?

    fun createRequest(params: JsonObject): Request

    fun createResultHolder(): ResultHolder<T>

    fun saveCommentParams(requestParam: P, parseResult: JsonObject?) {}

    fun savePaginationParams(requestParam: P, parseResult: JsonObject?) {}

    suspend fun request(requestParam: P): ResultHolder<T> {
        val params = buildParams(requestParam)
        // The request answers with a ResponseBuilder object: {"code", "msg", "data": {"content"}}
        val response = createRequest(params).execute() as? JsonObject
        val content = JsonUtils.getObject(JsonUtils.getObject(response, "data"), "content")
        val holder = createResultHolder()
        holder.code = JsonUtils.getInt(response, "code")
        holder.msg = JsonUtils.getString(response, "msg")
        holder.data = convertDetail(content)
        saveCommentParams(requestParam, content)
        savePaginationParams(requestParam, content)
        return holder
    }
}
