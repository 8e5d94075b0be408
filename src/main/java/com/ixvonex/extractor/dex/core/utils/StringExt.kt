package com.ixvonex.extractor.dex.core.utils

private val schemeRegex = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")

/** An absolute URL stays, "//host/…" gets "https:", a path gets [base] in front. */
fun String.completeUrl(base: String): String = when {
    isEmpty() || schemeRegex.containsMatchIn(this) -> this
    startsWith("//") -> "https:$this"
    startsWith("/") -> base.trimEnd('/') + this
    else -> base.trimEnd('/') + "/" + this
}

/** Turns the escaped text "\u003d" (as pages carry it) back into "=". */
fun String.tokenFormat(): String = replace("\\u003d", "=", ignoreCase = true)
