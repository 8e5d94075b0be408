/*
 * Builds request headers in layers, where a later layer replaces an earlier one key by key: first
 * the config's "common" or "music" set, then the cookie, then extra. linkedMapOf keeps that
 * insertion order in the result.
 */
package com.ixvonex.extractor.dex.common.util

import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.account.AccountUtils
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.hotfix.youtube.config.client.context.ClientConfig

/**
 * Builds request headers: the configured header set, the cookie when signed in, then the
 * request's extra headers.
 */
object HeaderUtils {

    fun buildHeader(params: JsonObject, extra: Map<String, String>): Map<String, String> =
        build("common", params, extra)

    fun buildMusicHeader(params: JsonObject, extra: Map<String, String>): Map<String, String> =
        build("music", params, extra)

    private fun build(set: String, params: JsonObject, extra: Map<String, String>): Map<String, String> {
        val header = linkedMapOf<String, String>()
        // A missing set adds nothing, and only primitive values are copied; objects, arrays and
        // JSON null are skipped.
        JsonUtils.getObject(ClientConfig.getHeaderConfig(), set)?.entrySet()?.forEach { (key, value) ->
            if (value.isJsonPrimitive) {
                header[key] = value.asString
            }
        }
        if (AccountUtils.isLoggedIn(params)) {
            // Overrides any cookie in the config set.
            header["cookie"] = JsonUtils.getString(params, "cookie")
        }
        // Extra wins over everything, including the cookie.
        header.putAll(extra)
        return header
    }
}
