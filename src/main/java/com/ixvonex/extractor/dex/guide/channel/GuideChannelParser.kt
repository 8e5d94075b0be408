/*
 * Turns a guide response body into a list of guide channel items and wraps that list with
 * ResponseBuilder. parsePage walks the top-level items array and descends into section renderers,
 * collapsible sections, expander and collapser entries, and subscription sections. It hands every
 * guideEntryRenderer it finds to addGuideEntry. addGuideEntry appends to the instance's
 * channelList, which parsePage clears first, so the list is shared state that lives between the
 * two methods. parseMorePage never paginates and returns an error result.
 */
package com.ixvonex.extractor.dex.guide.channel

import android.text.TextUtils
import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.report.ErrorReporter
import com.ixvonex.extractor.dex.core.account.AccountUtils
import com.ixvonex.extractor.dex.core.parse.ParamsParser
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.core.util.JsonPathUtils
import com.ixvonex.extractor.dex.core.util.LogUtils
import com.ixvonex.extractor.dex.ytb.parse.bean.guide.GuideChannelItem
import com.ixvonex.extractor.dex.ytb.parse.bean.guide.GuideInfo
import com.ixvonex.extractor.dex.ytb.parse.bean.guide.GuideType
import com.ixvonex.extractor.dex.ytb.request.parser.ResponseParser
import org.json.JSONObject

class GuideChannelParser : ResponseParser() {
    /**
     * Filled by addGuideEntry in document order and emptied at the start of each parsePage; its
     * contents become the response payload.
     */
    private val channelList = mutableListOf<GuideChannelItem>()
    /**
     * Keyed by the full page URL built in addGuideEntry, so a later entry with the same URL
     * replaces the earlier GuideType but keeps its original position in this insertion-ordered
     * map.
     */
    private val guideTypes = linkedMapOf<String, GuideType>()

    /**
     * The result is either the built channel list or, when the body has no top-level items array,
     * a -570000 error; a body that is not valid JSON makes the JSONObject constructor throw
     * JSONException.
     */
    override suspend fun parsePage(json: JsonObject, body: String): JsonObject? {
        // Needed because addGuideEntry only appends; without this a second call would also return
        // the first call's channels.
        channelList.clear()
        val obj = JSONObject(body)
        // Runs before loggedIn and serviceName are read further down.
        initParams(obj)
        val items = obj.optJSONArray("items")
        return if (items != null) {
            for (i in 0 until items.length()) {
                val innerObj = items.getJSONObject(i)
                // Only two kinds of top-level item are handled, guideSectionRenderer here and
                // guideSubscriptionsSectionRenderer below; any other item is skipped.
                if (innerObj.has("guideSectionRenderer")) {
                    val guideSectionRenderer =
                        innerObj.optJSONObject("guideSectionRenderer")
                    val itemsSection = guideSectionRenderer?.optJSONArray("items")
                    if (itemsSection != null) {
                        for (j in 0 until itemsSection.length()) {
                            // getJSONObject throws JSONException if an array element is not an
                            // object, which aborts the whole parse instead of skipping that
                            // element.
                            val entryObj = itemsSection.getJSONObject(j)
                            if (entryObj.has("guideEntryRenderer")) {
                                addGuideEntry(entryObj.optJSONObject("guideEntryRenderer"))
                            } else if (entryObj.has("guideCollapsibleSectionEntryRenderer")) {
                                // A collapsible section contributes its header entry first and
                                // then its section items, so channelList follows the order of the
                                // response.
                                val collapsibleSection =
                                    entryObj.optJSONObject("guideCollapsibleSectionEntryRenderer")
                                val headerEntry =
                                    collapsibleSection?.optJSONObject("headerEntry")
                                addGuideEntry(headerEntry?.optJSONObject("guideEntryRenderer"))
                                val sectionItems =
                                    entryObj.optJSONObject("guideCollapsibleSectionEntryRenderer")
                                        ?.optJSONArray("sectionItems")
                                if (sectionItems != null) {
                                    for (k in 0 until sectionItems.length()) {
                                        val sectionItem = sectionItems.getJSONObject(k)
                                        if (sectionItem.has("guideEntryRenderer")) {
                                            addGuideEntry(sectionItem.optJSONObject("guideEntryRenderer"))
                                        } else if (sectionItem.has("guideCollapsibleEntryRenderer")) {
                                            // For a nested collapsible entry, the expander, the
                                            // collapser and then each expandable item are added in
                                            // that order; addGuideEntry ignores any of them that
                                            // is null.
                                            val guideCollapsible =
                                                sectionItem.optJSONObject("guideCollapsibleEntryRenderer")
                                            val expanderItem =
                                                guideCollapsible?.optJSONObject("expanderItem")
                                            addGuideEntry(expanderItem?.optJSONObject("guideEntryRenderer"))
                                            val collapserItem =
                                                sectionItem.optJSONObject("guideCollapsibleEntryRenderer")
                                                    ?.optJSONObject("collapserItem")
                                            addGuideEntry(collapserItem?.optJSONObject("guideEntryRenderer"))
                                            val expandableItems =
                                                sectionItem.optJSONObject("guideCollapsibleEntryRenderer")
                                                    ?.optJSONArray("expandableItems")
                                            if (expandableItems != null) {
                                                for (g in 0 until expandableItems.length()) {
                                                    addGuideEntry(
                                                        expandableItems.getJSONObject(g)
                                                            .optJSONObject("guideEntryRenderer")
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (innerObj.has("guideSubscriptionsSectionRenderer")) {
                    val guideSubscriptionsSectionRenderer =
                        innerObj.optJSONObject("guideSubscriptionsSectionRenderer")
                    val itemsSection = guideSubscriptionsSectionRenderer?.optJSONArray("items")
                    if (itemsSection != null) {
                        for (q in 0 until itemsSection.length()) {
                            val entryObj = itemsSection.getJSONObject(q)
                            // Entries here are either a plain guideEntryRenderer or a collapsible
                            // entry whose expandableItems are added; unlike the section branch,
                            // expander and collapser entries are not read.
                            val guideEntryRenderer = entryObj.optJSONObject("guideEntryRenderer")
                            if (guideEntryRenderer != null) {
                                addGuideEntry(guideEntryRenderer)
                            } else {
                                val expandableItems =
                                    entryObj.optJSONObject("guideCollapsibleEntryRenderer")
                                        ?.optJSONArray("expandableItems")
                                if (expandableItems != null && expandableItems.length() > 0) {
                                    for (t in 0 until expandableItems.length()) {
                                        addGuideEntry(expandableItems.getJSONObject(t).optJSONObject("guideEntryRenderer"))
                                    }
                                }
                            }
                        }
                    }
                }

            }
            // The empty list is reported only when the loggedIn flag equals "1" and AccountUtils
            // also sees json as logged in; otherwise an empty guide returns a normal empty result.
            if (channelList.isEmpty() && "1" == loggedIn && AccountUtils.isLoggedIn(json)) {
                LogUtils.logger.tag(serviceName)
                    .log("parse error: guideChannelList is empty")
                ErrorReporter().report(
                    serviceName,
                    obj.toString(),
                    "parse error: guideChannelList is empty"
                )
            }
            // The list is wrapped in a GuideInfo and converted to JSON before building, so an
            // empty list still produces a success response.
            ResponseBuilder.build(channelList.let {
                GuideInfo().also { guideInfo -> guideInfo.channelList = it }
                    .convertToJson()
            })
        } else {
            // Reached only when the body has no items array; the whole parsed body is passed along
            // as the error payload.
            handleError(-570000, "Guide is empty", obj.toString())
        }
    }

    override suspend fun parseMorePage(json: JsonObject, body: String): JsonObject? {
        // Guide responses are not continued here, so every call returns this error with the raw
        // body as payload and without parsing it.
        return handleError(-570000, "no more", body)
    }

    /**
     * Converts one guideEntryRenderer into a GuideChannelItem; a null argument does nothing, which
     * lets callers pass optional lookups straight in.
     */
    private fun addGuideEntry(guideEntryRenderer: JSONObject?) {
        guideEntryRenderer?.also {
            var webPageUrl = guideEntryRenderer.optJSONObject("navigationEndpoint")
                ?.optJSONObject("commandMetadata")
                ?.optJSONObject("webCommandMetadata")
                ?.optString("url") ?: ""
            val channelId =
                guideEntryRenderer.optJSONObject("navigationEndpoint")
                    ?.optJSONObject("browseEndpoint")
                    ?.optString("browseId") ?: ""
            if (!TextUtils.isEmpty(webPageUrl) || !TextUtils.isEmpty(channelId)) {
                webPageUrl = "https://www.youtube.com$webPageUrl"
                val guideType = GuideType(webPageUrl, channelId)
                guideTypes[webPageUrl] = guideType
                // Only entries whose badges object has a non-empty liveBroadcasting value become
                // items; entries without it still get a GuideType but add nothing to channelList.
                val badges =
                    guideEntryRenderer.optJSONObject("badges")?.optString("liveBroadcasting") ?: ""
                if ("" != badges) {
                    var live = false
                    // Any value other than the exact string "true", such as "false", leaves live
                    // false.
                    if ("true" == badges) {
                        live = true
                    }
                    val image = ParamsParser.ItemParser.parseThumbnail(
                        JsonPathUtils.getValue(
                            "thumbnail.thumbnails",
                            guideEntryRenderer
                        )
                    )
                    val title =
                        guideEntryRenderer.optJSONObject("formattedTitle")
                            ?.optString("simpleText") ?: ""
                    // hasNewContent is true only for the exact NEW_CONTENT presentation style; a
                    // missing key gives optString's empty default, so the flag is false.
                    val presentationStyle = guideEntryRenderer.optString("presentationStyle")
                    val hasNewContent =
                        "GUIDE_ENTRY_PRESENTATION_STYLE_NEW_CONTENT" == (presentationStyle
                            ?: "")
                    val item = GuideChannelItem()
                    item.live = live
                    item.hasNewContent = hasNewContent
                    item.id = channelId
                    item.url = webPageUrl
                    item.image = image
                    item.title = title
                    channelList.add(item)
                }
            }
        }
    }

    /**
     * Both error returns in this class go through here, so a change to error formatting only needs
     * to be made in this one place.
     */
    override suspend fun handleError(
        code: Int,
        message: String,
        body: String
    ): JsonObject? {
        return ResponseBuilder.buildError(code, message, body)
    }
}
