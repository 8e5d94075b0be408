/*
 * A mutable collector. Callers set page-level values and add items and params in any order, then
 * call events() to take a snapshot. events copies the item and param arrays, so later additions do
 * not change an object it has already returned.
 */
package com.ixvonex.extractor.dex.hotfix.youtube.tracking

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Collects a page's tracking values; [events] gives them as one JSON object, empty values left
 * out.
 */
class TrackingBuilder {

    /**
     * Null until one of the mark methods runs, so events can leave fromHome out rather than report
     * false.
     */
    private var fromHome: Boolean? = null
    private var trackingParams = ""
    private var rid = ""
    private var rootParams = ""
    private val items = JsonArray()
    private val params = JsonArray()

    fun markFromHome() {
        fromHome = true
    }

    fun markNotFromHome() {
        fromHome = false
    }

    fun setTrackingParams(trackingParams: String) {
        this.trackingParams = trackingParams
    }

    fun setRid(rid: String) {
        this.rid = rid
    }

    fun setRootParams(rootParams: String) {
        this.rootParams = rootParams
    }

    /**
     * An item's grid position; a shelf row uses column -1. Items without tracking are skipped.
     */
    fun addItem(column: Int, row: Int, trackingParams: String) {
        if (trackingParams.isEmpty()) return
        // Entries keep call order, and column and row are stored as given without any check.
        items.add(JsonObject().apply {
            addProperty("column", column)
            addProperty("row", row)
            addProperty("trackingParams", trackingParams)
        })
    }

    fun addParam(trackingParams: String) {
        if (trackingParams.isNotEmpty()) {
            params.add(trackingParams)
        }
    }

    /**
     * Built anew on each call, so it can be called several times as values accumulate.
     */
    fun events(): JsonObject {
        val events = JsonObject()
        fromHome?.let { events.addProperty("fromHome", it) }
        if (trackingParams.isNotEmpty()) events.addProperty("trackingParams", trackingParams)
        if (rid.isNotEmpty()) events.addProperty("rid", rid)
        if (rootParams.isNotEmpty()) events.addProperty("rootParams", rootParams)
        if (items.size() > 0) events.add("items", items.deepCopy())
        if (params.size() > 0) events.add("params", params.deepCopy())
        return events
    }
}
