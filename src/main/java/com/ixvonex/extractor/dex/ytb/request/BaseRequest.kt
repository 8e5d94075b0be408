/*
 * Builds the JSON body and the urls for youtubei requests. createRequestPayload and
 * createMusicRequestPayload differ only in the client name and version they take from
 * ClientConfig. Both go through buildPayload, which reads hl, gl and any continuation from the
 * request params and merges in the payload and rootMap entries. Those entries must be in place
 * before the call, because they are read at build time.
 */
package com.ixvonex.extractor.dex.ytb.request

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.params.getContinuationObject
import com.ixvonex.extractor.dex.core.params.isContinuation
import com.ixvonex.extractor.dex.core.util.getString
import com.ixvonex.extractor.dex.hotfix.youtube.config.client.context.ClientConfig

/**
 * What every youtubei request shares: the body's client context, extra values for the body and
 * its top level, and extra or replacing headers.
 */
abstract class BaseRequest {

    /** Extra values for `context.client` (String, Boolean, JsonObject...). */
    val payload: MutableMap<String, Any> = mutableMapOf()

    /** Extra values for the body's top level. */
    val rootMap: MutableMap<String, Any> = mutableMapOf()

    /** Added to the built header. */
    val extraHeader: MutableMap<String, String> = mutableMapOf()
    val musicExtraHeader: MutableMap<String, String> = mutableMapOf()

    /** When non-empty, sent instead of the built header. */
    val specialHeader: MutableMap<String, String> = mutableMapOf()
    val musicSpecialHeader: MutableMap<String, String> = mutableMapOf()

    /**
     * This is a getter, so the key is read from ClientConfig at each access and a changed key
     * applies to the next url.
     */
    val postRequestUrl: String
        get() = "https://www.youtube.com/youtubei/v1/browse?key=" + getRequestKey()

    val notificationMenuUrl: String
        get() = "https://www.youtube.com/youtubei/v1/notification/get_notification_menu?key=" + getRequestKey()

    fun getRequestKey(): String = ClientConfig.apiKey

    fun createRequestPayload(params: JsonObject): JsonObject =
        buildPayload(params, ClientConfig.clientName, ClientConfig.clientVersion)

    fun createMusicRequestPayload(params: JsonObject): JsonObject =
        buildPayload(params, ClientConfig.musicClientName, ClientConfig.musicClientVersion)

    private fun buildPayload(params: JsonObject, clientName: String, clientVersion: String): JsonObject {
        val gson = Gson()
        val isContinuation = params.isContinuation()
        val continuationObject = if (isContinuation) params.getContinuationObject() else JsonObject()

        val client = JsonObject().apply {
            addProperty("clientName", clientName)
            addProperty("clientVersion", clientVersion)
            // ifEmpty also replaces an empty value, so hl and gl are never sent empty.
            addProperty("hl", params.getString("hl", "en").ifEmpty { "en" })
            addProperty("gl", params.getString("gl", "US").ifEmpty { "US" })
        }
        // Entries are converted by Gson and added after hl and gl, so a payload key with the same
        // name replaces them. Entries stay in the map for every later call on this object.
        payload.forEach { (key, value) ->
            if (key != "clickTrackingParams") {
                client.add(key, gson.toJsonTree(value))
            }
        }

        // clickTrackingParams: set by the request, else the continuation's, else empty.
        val clickTrackingParams = payload["clickTrackingParams"]?.toString()
            ?: continuationObject.getString("clickTrackingParams")

        // With nextPage {"continuation":"N2","clickTrackingParams":"CN2"} and no payload entry,
        // clickTracking gets CN2 and the body's continuation gets N2, as HomeFeedTest checks.
        val context = JsonObject().apply {
            add("client", client)
            add("clickTracking", JsonObject().apply {
                addProperty("clickTrackingParams", clickTrackingParams)
            })
        }

        val body = JsonObject()
        body.add("context", context)
        // These are added after context, so a rootMap key named context would replace it.
        rootMap.forEach { (key, value) ->
            body.add(key, gson.toJsonTree(value))
        }
        if (isContinuation) {
            // Added last, so the token wins over a rootMap key named continuation.
            body.addProperty("continuation", continuationObject.getString("continuation"))
        }
        return body
    }
}
