package com.ixvonex.extractor.dex.common.util

import android.net.Uri
import java.net.URLEncoder

object UrlUtils {

    /**
     * Appends the query parameter "tag"; the URL is unchanged when [tag] is empty.
     */
    fun addTag(url: String, tag: String): String {
        if (tag.isEmpty()) return url
        val separator = if (url.contains('?')) "&" else "?"
        return url + separator + "tag=" + URLEncoder.encode(tag, "UTF-8")
    }

    /**
     * The `list` query value of a playlist URL, "" when there is none.
     */
    fun extractPlaylistId(url: String): String =
        try {
            Uri.parse(url).getQueryParameter("list") ?: ""
        } catch (e: Exception) {
            ""
        }
}
