/*
 * One shared HashMap that callers reach through getInstance, since the constructor is private.
 * Callers store values in it under the companion's key names. The map has no locking of its own.
 */
package com.ixvonex.extractor.dex.hotfix.youtube

/**
 * Values kept between requests: continuation tokens, the cached home page, config values.
 */
class YoutubeParamsMap private constructor() : HashMap<String, Any>() {

    companion object {
        const val CONTINUATION_KEY = "continuation_"
        const val CLICK_TRACKING_KEY = "clickTracking_"
        const val CSN = "csn"
        const val NEXT_PAGE_PREFIX = "nextPage_"
        const val NEXT_PAGE_EXTRA_PREFIX = "nextPageExtra_"
        const val HOME_RESPONSE = "homeResponse"
        const val LOGO_ENDPOINT = "logoEndpoint"
        const val LOGO_TRACKING_PARAMS = "logoTrackingParams"
        const val KEY_VISITOR_DATA = "visitorData"
        const val xsrfTokenPrefix = "xsrfToken_"
        const val endpointPrefix = "endpoint_"

        /**
         * Created eagerly with the companion, so every getInstance call returns this same map.
         */
        private val instance = YoutubeParamsMap()

        fun getInstance() = instance
    }
}
