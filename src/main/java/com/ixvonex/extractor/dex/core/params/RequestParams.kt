package com.ixvonex.extractor.dex.core.params

import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.util.CommentParser
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.core.util.getString

/**
 * The "nextPage" text a parser returned, sent back by the host for the next page.
 */
fun JsonObject.getContinuationObject(): JsonObject = CommentParser.parse(JsonUtils.getString(this, "nextPage"))

fun JsonObject.isContinuation(): Boolean = getContinuationObject().getString("continuation").isNotEmpty()

fun JsonObject.getActionObject(): JsonObject = CommentParser.parse(JsonUtils.getString(this, "action"))

fun JsonObject.isErrorReportEnabled(): Boolean = JsonUtils.getBoolean(this, "errorReport")
