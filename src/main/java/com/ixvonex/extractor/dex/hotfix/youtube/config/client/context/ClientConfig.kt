package com.ixvonex.extractor.dex.hotfix.youtube.config.client.context

import com.google.gson.JsonObject

/**
 * The web client the requests present themselves as, and the headers they send.
 */
object ClientConfig {

    /**
     * When non-empty, every request to https://www.youtube.com goes to this base URL instead
     * (a local stand-in for the site).
     */
    var baseUrl = ""

    val clientName = "WEB"
    val clientVersion = "2.20240101.00.00"

    val musicClientName = "WEB_REMIX"
    val musicClientVersion = "1.20240101.01.00"

    /** The key appended to the youtubei URLs; empty unless the host sets one. */
    var apiKey = ""

    private const val userAgent =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

    // Kept, not rebuilt per call: parsers add values (x-goog-visitor-id) to its sets.
    private val headerSets: JsonObject by lazy {
        JsonObject().apply {
            add("common", JsonObject().apply {
                addProperty("user-agent", userAgent)
                addProperty("x-youtube-client-name", "1")
                addProperty("x-youtube-client-version", clientVersion)
                addProperty("origin", "https://www.youtube.com")
                addProperty("content-type", "application/json")
            })
            add("music", JsonObject().apply {
                addProperty("user-agent", userAgent)
                addProperty("x-youtube-client-name", "67")
                addProperty("x-youtube-client-version", musicClientVersion)
                addProperty("origin", "https://music.youtube.com")
                addProperty("content-type", "application/json")
            })
        }
    }

    fun getHeaderConfig(): JsonObject = headerSets
}
