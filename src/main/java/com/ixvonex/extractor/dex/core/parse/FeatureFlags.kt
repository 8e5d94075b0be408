package com.ixvonex.extractor.dex.core.parse

object FeatureFlags {

    private var redirected = false

    /**
     * Allows one channel redirect, then refuses until [reset], so two channels that point at
     * each other are not loaded in a loop.
     */
    fun isRedirectEnabled(): Boolean {
        if (redirected) return false
        redirected = true
        return true
    }

    fun reset() {
        redirected = false
    }
}
