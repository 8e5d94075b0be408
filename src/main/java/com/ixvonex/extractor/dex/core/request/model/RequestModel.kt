package com.ixvonex.extractor.dex.core.request.model

import com.google.gson.JsonObject

/** One strategy of an AnalyseRequest: fetches and maps a page into a ResponseBuilder object. */
interface RequestModel {
    suspend fun fetch(params: JsonObject): JsonObject?
}
