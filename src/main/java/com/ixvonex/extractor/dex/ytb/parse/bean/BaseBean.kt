package com.ixvonex.extractor.dex.ytb.parse.bean

import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * The beans' shared JSON form: their fields, as Gson writes them.
 */
abstract class BaseBean {

    fun convertToJson(): JsonObject = gson.toJsonTree(this).asJsonObject

    companion object {
        val gson = Gson()
    }
}
