package com.ixvonex.extractor.dex.ytb.request

import com.google.gson.JsonObject
import com.ixvonex.extractor.base.http.HotFixResponse

/**
 * A dex request: fetches the page for the given request parameters.
 */
interface RequestExecutor {
    suspend fun request2(params: JsonObject): HotFixResponse?
}
