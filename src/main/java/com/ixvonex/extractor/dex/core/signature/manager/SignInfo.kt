package com.ixvonex.extractor.dex.core.signature.manager

/** The player's signature timestamp ("sts") as the watch page gives it. */
data class SignInfo(val sts: String)
