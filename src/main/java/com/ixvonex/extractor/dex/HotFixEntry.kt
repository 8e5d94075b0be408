/*
 * Maps service names and API paths to the objects that fetch or parse them, and keeps the
 * application context that the module's utilities read. A name may have a parser only (for example
 * "search.list"), a request only ("notification.comment"), or both ("home.featured"), so the host
 * has to ask each getter on its own. Every call builds a new instance, and an unknown name gives
 * null. init must run before anything reads context, such as NetworkUtils.
 */
package com.ixvonex.extractor.dex

import android.content.Context
import com.ixvonex.extractor.base.ytb.model.param.IRequestDetailParam
import com.ixvonex.extractor.dex.channel.tab.ChannelPageParser
import com.ixvonex.extractor.dex.core.api.RequestApi
import com.ixvonex.extractor.dex.core.parse.page.search.parser.SearchParser
import com.ixvonex.extractor.dex.guide.channel.GuideChannelParser
import com.ixvonex.extractor.dex.history.feed.HistoryParser
import com.ixvonex.extractor.dex.hotfix.youtube.parser.browse.playlist.PlaylistParser
import com.ixvonex.extractor.dex.notification.comment.NotificationCommentRequest
import com.ixvonex.extractor.dex.notification.menu.NotificationInboxRequest
import com.ixvonex.extractor.dex.notification.menu.NotificationMenuParser
import com.ixvonex.extractor.dex.notification.toast.NotificationToastRequest
import com.ixvonex.extractor.dex.youtube.analyse.pc.VideoDetailApi
import com.ixvonex.extractor.dex.youtube.analyse.pc.VideoDownloadApi
import com.ixvonex.extractor.dex.ytb.browse.request.BrowseHotFixRequest
import com.ixvonex.extractor.dex.ytb.browse.request.BrowseResponseParser
import com.ixvonex.extractor.dex.ytb.channel.tab.ChannelTabParser
import com.ixvonex.extractor.dex.ytb.featured.FeaturedParser
import com.ixvonex.extractor.dex.ytb.featured.HomeHotFixRequest
import com.ixvonex.extractor.dex.ytb.request.RequestExecutor
import com.ixvonex.extractor.dex.ytb.request.parser.ResponseParser
import com.ixvonex.extractor.dex.ytb.subscription.parse.SubscriptionParser
import com.ixvonex.extractor.dex.ytb.suggest.SuggestionParser

/**
 * What the host app calls after loading the module. With a request from [getRequest] the
 * module fetches the page itself; otherwise the host fetches it. Then [getParser] turns the
 * page into the result JSON. The video paths of [getApi] do both.
 */
object HotFixEntry {

    /**
     * Holds the application context, not the one passed in, so an Activity given to init is not
     * kept. Reading it before init throws, because it is lateinit.
     */
    lateinit var context: Context
        /**
         * Only init can assign it.
         */
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /**
     * A fresh parser for each call. "notification.toast" is served here by the toast request
     * class.
     */
    fun getParser(serviceName: String): ResponseParser? = when (serviceName) {
        "home.featured" -> FeaturedParser()
        "home.browse" -> BrowseResponseParser()
        "search.list" -> SearchParser()
        "search.suggestion" -> SuggestionParser()
        "subscription.list" -> SubscriptionParser()
        "subscription.channels" -> ChannelTabParser()
        "channel.home" -> ChannelPageParser()
        "guide.channel" -> GuideChannelParser()
        "history.list" -> HistoryParser()
        "playlist.detail" -> PlaylistParser()
        "notification.menu" -> NotificationMenuParser()
        "notification.toast" -> NotificationToastRequest()
        else -> null
    }

    /**
     * Only these four names have a request in the module. For every other name this gives null.
     */
    fun getRequest(serviceName: String): RequestExecutor? = when (serviceName) {
        "home.featured" -> HomeHotFixRequest()
        "home.browse" -> BrowseHotFixRequest()
        "notification.menu" -> NotificationInboxRequest()
        "notification.comment" -> NotificationCommentRequest()
        else -> null
    }

    /**
     * Unlike the two getters above, these are keyed by path and return an API that both requests
     * and converts.
     */
    fun getApi(path: String): RequestApi<IRequestDetailParam, *>? = when (path) {
        "video.detailInfo" -> VideoDetailApi()
        "video.download" -> VideoDownloadApi()
        else -> null
    }
}
