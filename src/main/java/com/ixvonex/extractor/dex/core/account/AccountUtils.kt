/*
 * Reads the sign-in, music and tag flags from the request params, and derives the site base URL
 * and two JsonObject shortcuts from them.
 */
package com.ixvonex.extractor.dex.core.account

import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.util.JsonUtils

object AccountUtils {

    /**
     * Signed in means the request carries a non-empty cookie.
     */
    fun isLoggedIn(params: JsonObject?): Boolean = JsonUtils.getString(params, "cookie").isNotEmpty()

    fun isMusic(params: JsonObject?): Boolean = JsonUtils.getBoolean(params, "isMusic")

    fun getTag(params: JsonObject?): String = JsonUtils.getString(params, "tag")
}

/**
 * The music flag picks the music host; any other params get the main site.
 */
fun getBaseUrl(params: JsonObject): String =
    if (AccountUtils.isMusic(params)) "https://music.youtube.com" else "https://www.youtube.com"

val JsonObject.isLogin: Boolean
    get() = AccountUtils.isLoggedIn(this)

/**
 * Note that the key is spelled "isRestrict".
 */
val JsonObject.isRestricted: Boolean
    get() = JsonUtils.getBoolean(this, "isRestrict")
