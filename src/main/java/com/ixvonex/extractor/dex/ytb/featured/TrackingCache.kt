package com.ixvonex.extractor.dex.ytb.featured

/**
 * Tracking values of the featured page, kept across pages so that a continuation page can
 * report them again.
 */
object TrackingCache {

    private val trackingParams = mutableListOf<String>()

    // Insertion order is kept.
    private val positions = linkedMapOf<String, Pair<Int, Int>>()

    fun trackingParams(): MutableList<String> = trackingParams

    fun positions(): MutableMap<String, Pair<Int, Int>> = positions
}
