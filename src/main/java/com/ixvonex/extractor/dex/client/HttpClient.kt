/*
 * Sends one HotFixRequest over HttpURLConnection and fills a HotFixResponse with its status and
 * text. URLs on the site's host may first be rewritten to ClientConfig.baseUrl. Exceptions are
 * caught and folded into the response rather than thrown, and the connection is disconnected in
 * every case.
 */
package com.ixvonex.extractor.dex.client

import com.ixvonex.extractor.base.http.HotFixRequest
import com.ixvonex.extractor.base.http.HotFixRequestMethod
import com.ixvonex.extractor.base.http.HotFixResponse
import com.ixvonex.extractor.dex.hotfix.youtube.config.client.context.ClientConfig
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends a request with HttpURLConnection. The response text is never null: the body, the error
 * body, or on an exception the exception's text (with code 0).
 */
class HttpClient {

    fun request(request: HotFixRequest): HotFixResponse {
        val response = HotFixResponse()
        var connection: HttpURLConnection? = null
        try {
            // A non-HTTP URL fails this cast, and the catch below turns that into code 0.
            connection = URL(resolveUrl(request.url)).openConnection() as HttpURLConnection
            connection.requestMethod = request.requestMethod.name
            // Each limit applies on its own: 30 s to connect and 30 s for each read.
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // Headers must be set before the body is written or the code is read, since both
            // connect.
            request.header?.forEach { (key, value) ->
                connection.setRequestProperty(key, value)
            }
            if (request.requestMethod == HotFixRequestMethod.POST) {
                // A POST with no body still sends one, as zero bytes.
                val body = (request.requestBody?.bodyJson ?: "").toByteArray(Charsets.UTF_8)
                // Set after the request's headers, so it replaces a "content-type" key with this
                // same spelling.
                connection.setRequestProperty("content-type", "application/json")
                // doOutput must be true before outputStream is opened; use closes the stream after
                // writing.
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            response.code = code
            // Only 2xx counts: 304 or 404 read the error stream instead.
            response.isSuccessful = code in 200..299
            // errorStream may be null when there is no error body, and readText then gives "".
            val stream = if (response.isSuccessful) connection.inputStream else connection.errorStream
            response.response = readText(stream)
        } catch (e: Exception) {
            response.isSuccessful = false
            // 0 means no HTTP status was received, for example on a timeout or an unknown host.
            response.code = 0
            response.response = e.toString()
        } finally {
            connection?.disconnect()
        }
        return response
    }

    /**
     * The body is always decoded as UTF-8, whatever charset the response declares.
     */
    private fun readText(stream: InputStream?): String =
        stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

    // With ClientConfig.baseUrl set, site URLs go to that server instead.
    private fun resolveUrl(url: String): String {
        val baseUrl = ClientConfig.baseUrl
        // The prefix match is exact: music.youtube.com URLs are never rewritten. The trimEnd keeps
        // the slash from doubling, so "B/" with "/watch?v=x" gives "B/watch?v=x".
        return if (baseUrl.isNotEmpty() && url.startsWith(SITE_URL)) {
            baseUrl.trimEnd('/') + url.substring(SITE_URL.length)
        } else {
            url
        }
    }

    private companion object {
        const val SITE_URL = "https://www.youtube.com"
        const val TIMEOUT_MS = 30_000
    }
}
