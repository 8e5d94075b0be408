package com.ixvonex.extractor.dex.core.util

object BooleanUtils {

    /**
     * "true" and "false" give their value; any other text gives [default].
     */
    fun parse(text: String?, default: Boolean): Boolean = when (text) {
        "true" -> true
        "false" -> false
        else -> default
    }
}
