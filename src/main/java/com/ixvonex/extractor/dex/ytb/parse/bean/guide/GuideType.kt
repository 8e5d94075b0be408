package com.ixvonex.extractor.dex.ytb.parse.bean.guide

/**
 * A guide entry's page: its full URL and its browse id.
 */
data class GuideType(val url: String, val channelId: String)
