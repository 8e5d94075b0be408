package com.ixvonex.extractor.dex.core.signature.manager

/** Keeps the last sign info seen, for the requests that need an sts. */
class SignManager private constructor() {
    private var signInfo: SignInfo? = null

    fun getSignInfo(): SignInfo? = signInfo

    fun setSignInfo(info: SignInfo?) {
        signInfo = info
    }

    companion object {
        private val signManager = SignManager()

        @JvmStatic
        fun getInstance(): SignManager = signManager
    }
}
