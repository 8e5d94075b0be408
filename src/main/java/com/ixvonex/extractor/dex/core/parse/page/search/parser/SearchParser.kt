/*
 * Turns a search results response into a list of video, channel, playlist and mix entries plus a
 * next-page value. parsePage reads a first page by trying three container paths in turn, and
 * parseMorePage reads the items of a continuation. Both pass each entry through addItems and the
 * add* helpers, which append to one list created per call. That list is then converted to JSON,
 * and ResponseBuilder wraps it together with the collected continuation params under
 * params.nextPage. Exceptions and missing containers go to handleError with -150000 for first
 * pages or -150100 for more pages, while an empty result is reported but still returned as a
 * success.
 */
package com.ixvonex.extractor.dex.core.parse.page.search.parser

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ixvonex.extractor.base.ytb.model.IBaseItem
import com.ixvonex.extractor.dex.core.account.AccountUtils
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap
import com.ixvonex.extractor.dex.core.parse.ParamsParser.ItemParser
import com.ixvonex.extractor.dex.core.report.ErrorReporter
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.core.util.JsonPathUtils
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.core.util.LogUtils
import com.ixvonex.extractor.dex.ytb.parse.bean.channel.ChannelItem
import com.ixvonex.extractor.dex.ytb.parse.bean.mix.MixItem
import com.ixvonex.extractor.dex.ytb.parse.bean.playlist.PlaylistItem
import com.ixvonex.extractor.dex.ytb.parse.bean.video.VideoItem
import com.ixvonex.extractor.dex.ytb.request.parser.ResponseParser
import org.json.JSONArray
import org.json.JSONObject

class SearchParser : ResponseParser() {


    /**
     * json is the request's parameter object and is read only for logging, the serviceName
     * fallback and the logged-in check. The page itself comes from the raw response string. Any
     * exception, including a malformed response or an array entry that getJSONObject cannot read
     * as an object, is caught below and returned as an error named by the exception's simple class
     * name.
     */
    override suspend fun parsePage(json: JsonObject, response: String): JsonObject? {
        try {
            val root = JSONObject(response)
            // initParams gets the parsed root before serviceName and loggedIn are read further
            // down.
            initParams(root)

            // Three layouts are tried in order: a section list, then a rich grid, then a section
            // list at the top level. The first non-empty array is used, so a response holding only
            // richGridRenderer contents fails the first lookup and is read from the second.
            var contentsArray = JsonPathUtils.getArray(
                "contents.twoColumnSearchResultsRenderer.primaryContents.sectionListRenderer.contents",
                root
            )
            if (JsonUtils.isEmpty(contentsArray)) {
                contentsArray = JsonPathUtils.getArray(
                    "contents.twoColumnSearchResultsRenderer.primaryContents.richGridRenderer.contents",
                    root
                )
            }
            if (JsonUtils.isEmpty(contentsArray)) {
                contentsArray = JsonPathUtils.getArray(
                    "contents.sectionListRenderer.contents.itemSectionRenderer.contents",
                    root
                )
            }

            // None of the three paths gave any entries, so an error is returned instead of an
            // empty list.
            if (JsonUtils.isEmpty(contentsArray)) {
                return handleError(-150000, "contents is empty", root.toString())
            }
            // params collects continuation data through parseContinuation and becomes the nextPage
            // value. It stays an empty object when no entry has a continuationItemRenderer.
            val params = JsonObject()
            val itemList: MutableList<IBaseItem> = ArrayList()
            // Each entry goes to the first branch whose renderer key it has, checked in this
            // order. An entry with none of these keys adds nothing.
            for (i in 0 until contentsArray!!.length()) {
                val content = contentsArray.getJSONObject(i)
                if (content.has("itemSectionRenderer")) {
                    addItems(
                        JsonPathUtils.getArray(
                            "itemSectionRenderer.contents",
                            content
                        ), itemList
                    )
                } else if (content.has("richItemRenderer")) {
                    // A rich grid entry wraps one item under richItemRenderer.content, and it is
                    // passed to addVideoItem whatever kind it is, so only what parseVideoItem
                    // accepts is kept.
                    val richItem = JsonPathUtils.getObject(
                        "richItemRenderer.content",
                        content
                    )
                    if (JsonUtils.isEmpty(richItem)) {
                        continue
                    }
                    addVideoItem(richItem, itemList)
                } else if (content.has("richSectionRenderer")) {
                    // A rich section holds a shelf whose entries wrap their item the same way as a
                    // richItemRenderer entry. An empty shelf or an empty wrapper is skipped
                    // without error.
                    val shelfContents = JsonPathUtils.getArray(
                        "richSectionRenderer.content.richShelfRenderer.contents",
                        content
                    )
                    if (JsonUtils.isEmpty(shelfContents)) {
                        continue
                    }
                    for (j in 0 until shelfContents!!.length()) {
                        val shelfItem = shelfContents.getJSONObject(j)
                        val richShelfItemContent = JsonPathUtils.getObject(
                            "richItemRenderer.content",
                            shelfItem
                        )
                        if (JsonUtils.isEmpty(richShelfItemContent)) {
                            continue
                        }
                        addVideoItem(richShelfItemContent, itemList)
                    }
                } else if (content.has("compactVideoRenderer")) {
                    // Compact renderers are passed as the whole entry object, not an inner path,
                    // unlike the section and rich cases above.
                    addVideoItem(content, itemList)
                } else if (content.has("compactChannelRenderer")) {
                    addChannelItem(content, itemList)
                } else if (content.has("compactPlaylistRenderer")) {
                    addPlaylistItem(content, itemList)
                } else if (content.has("continuationItemRenderer")) {
                    ItemParser.parseContinuation(content, serviceName, params)
                }
            }
            // An empty item list is reported but is not a failure, and the method still returns a
            // success with an empty content array. The report name falls back to search.list when
            // the request has no serviceName.
            if (itemList.isEmpty()) {
                LogUtils.logger.log("search params: %s", json.toString())
                ErrorReporter().report(
                    JsonUtils.getString(
                        json,
                        "serviceName",
                        "search.list"
                    ), root.toString(), "search result is empty"
                )
            }
            val listJson = JsonArray()

            for (parsedItem in itemList) {
                // Videos, channels, playlists and mixes are emitted here. Any other parsed item is
                // skipped.
                when (parsedItem) {
                    is VideoItem -> {
                        listJson.add(parsedItem.convertToJson())
                    }
                    is ChannelItem -> {
                        // A channel missing either its subscribe or unsubscribe param is reported
                        // only when both checks agree the user is logged in: loggedIn equals "1"
                        // and AccountUtils.isLoggedIn(json). The channel is emitted in either
                        // case.
                        if ((parsedItem.subscribeParam.isEmpty() || parsedItem.unsubscribeParam.isEmpty()) &&
                            "1" == loggedIn && AccountUtils.isLoggedIn(json)
                        ) {
                            LogUtils.logger.tag("PSearchParser")
                                .log("subscribeParam or unsubscribeParam is empty")
                            ErrorReporter().report(
                                serviceName,
                                root.toString(),
                                "parse error: subscribeParam or unsubscribeParam is empty"
                            )
                        }
                        listJson.add(parsedItem.convertToJson())
                    }
                    is PlaylistItem -> {
                        listJson.add(parsedItem.convertToJson())
                    }
                    is MixItem -> listJson.add(parsedItem.convertToJson())
                    else -> continue
                }
            }
            // Checked apart from itemList, on the list that is returned.
            if (JsonUtils.isEmpty(listJson)) {
                LogUtils.logger.tag(serviceName).log("parse error: search list is empty")
                ErrorReporter().report(
                    serviceName,
                    root.toString(),
                    "parse error: search list is empty"
                )
            }
            // In the result, content holds the item array and params.nextPage holds params
            // serialized to a JSON string rather than nested as an object.
            val resJson = JsonObject()
            resJson.add("content", listJson)
            val paramsJson = JsonObject()
            paramsJson.addProperty("nextPage", JsonUtils.toJsonString(params))
            resJson.add("params", paramsJson)
            return ResponseBuilder.build(resJson)
        } catch (e: Exception) {
            e.printStackTrace()
            // The raw response, not the parsed root, is passed on because parsing it may be what
            // failed.
            return handleError(-150000, e.javaClass.simpleName, response)
        }
    }

    /**
     * A continuation response is read from one path only, and only itemSectionRenderer and
     * continuationItemRenderer entries are used. Unlike parsePage, nothing is reported when the
     * list comes out empty.
     */
    override suspend fun parseMorePage(json: JsonObject, response: String): JsonObject? {
        try {
            val root = JSONObject(response)
            initParams(root)

            val contentsArray = JsonPathUtils.getArray(
                "onResponseReceivedCommands.appendContinuationItemsAction.continuationItems",
                root
            )

            if (JsonUtils.isEmpty(contentsArray)) {
                return handleError(-150100, "contents is empty", root.toString())
            }
            // The stored next-page value is read before the loop so it can be compared with the
            // value held after parseContinuation has run.
            val oldNextPagerParams = YoutubeParamsMap.getInstance()[YoutubeParamsMap.NEXT_PAGE_PREFIX + serviceName]

            val params = JsonObject()
            val itemList: MutableList<IBaseItem> = ArrayList()
            for (i in 0 until contentsArray!!.length()) {
                val content = contentsArray.getJSONObject(i)
                if (content.has("itemSectionRenderer")) {
                    addItems(
                        JsonPathUtils.getArray(
                            "itemSectionRenderer.contents",
                            content
                        ), itemList
                    )
                } else if (content.has("continuationItemRenderer")) {
                    ItemParser.parseContinuation(content, serviceName, params)
                }
            }
            // next page params did not change, so there is no further page
            if (oldNextPagerParams == YoutubeParamsMap.getInstance()[YoutubeParamsMap.NEXT_PAGE_PREFIX + serviceName]) {
                // Both entries are set to empty strings. The check above uses ==, so a null before
                // and after also counts as unchanged.
                YoutubeParamsMap.getInstance()[YoutubeParamsMap.NEXT_PAGE_PREFIX + serviceName] = ""
                YoutubeParamsMap.getInstance()[YoutubeParamsMap.NEXT_PAGE_EXTRA_PREFIX + serviceName] = ""
            }

            val listJson = JsonArray()
            for (parsedItem in itemList) {
                when (parsedItem) {
                    is VideoItem -> {
                        listJson.add(parsedItem.convertToJson())
                    }
                    is ChannelItem -> {
                        if ((parsedItem.subscribeParam.isEmpty() || parsedItem.unsubscribeParam.isEmpty()) &&
                            "1" == loggedIn && AccountUtils.isLoggedIn(json)
                        ) {
                            LogUtils.logger.tag("PSearchParser")
                                .log("subscribeParam or unsubscribeParam is empty")
                            ErrorReporter().report(
                                serviceName,
                                root.toString(),
                                "parse error: subscribeParam or unsubscribeParam is empty"
                            )
                        }
                        listJson.add(parsedItem.convertToJson())
                    }
                    is PlaylistItem -> {
                        listJson.add(parsedItem.convertToJson())
                    }
                    is MixItem -> listJson.add(parsedItem.convertToJson())
                    else -> continue
                }
            }
            val resJson = JsonObject()
            resJson.add("content", listJson)
            val paramsJson = JsonObject()
            paramsJson.addProperty("nextPage", JsonUtils.toJsonString(params))
            resJson.add("params", paramsJson)
            return ResponseBuilder.build(resJson)
        } catch (e: Exception) {
            e.printStackTrace()
            return handleError(-150100, e.javaClass.simpleName, response)
        }
    }

    /**
     * Shelves recurse into this same method, so items nested in a shelf's vertical list are added
     * to the same flat list in their order. Radio entries become mixes through parseMix, and a
     * null result is dropped.
     */
    @Throws(Exception::class)
    private fun addItems(itemsArray: JSONArray?, itemList: MutableList<IBaseItem>) {
        if (JsonUtils.isEmpty(itemsArray)) {
            return
        }
        for (i in 0 until itemsArray!!.length()) {
            val item = itemsArray.getJSONObject(i)
            if (item.has("videoRenderer")) {
                addVideoItem(item, itemList)
            } else if (item.has("channelRenderer")) {
                addChannelItem(item, itemList)
            } else if (item.has("playlistRenderer")) {
                addPlaylistItem(item, itemList)
            } else if (item.has("radioRenderer")) {
                val radioItem = ItemParser.parseMix(item)
                if (radioItem != null){
                    itemList.add(radioItem)
                }
            } else if (item.has("shelfRenderer")) {
                addItems(
                    JsonPathUtils.getArray(
                        "shelfRenderer.content.verticalListRenderer.items",
                        item
                    ), itemList
                )
            }
        }
    }

    @Throws(Exception::class)
    private fun addChannelItem(item: JSONObject, itemList: MutableList<IBaseItem>) {
        // A null from parseChannelItem means the item is left out. It is not an error.
        val channelItem = ItemParser.parseChannelItem(item, serviceName)
        if (channelItem != null) {
            itemList.add(channelItem)
        }
    }

    @Throws(Exception::class)
    private fun addPlaylistItem(item: JSONObject, itemList: MutableList<IBaseItem>) {
        // As with channels and videos, a null result leaves the list unchanged.
        val playlistItem = ItemParser.parsePlaylistItem(item)
        if (playlistItem != null) {
            itemList.add(playlistItem)
        }
    }

    /**
     * The item is added only when parseVideoItem returns non-null. Its menu is applied before the add,
     * so the list never holds a video whose menu has not been parsed yet.
     */
    @Throws(Exception::class)
    private fun addVideoItem(item: JSONObject, itemList: MutableList<IBaseItem>) {
        val videoItem = ItemParser.parseVideoItem(item)
        if (videoItem != null) {
            // The menu path always starts at videoRenderer, whichever key the entry was dispatched
            // on. The value is passed to parseMenu as returned.
            val menu = JsonPathUtils.getValue("videoRenderer.menu.menuRenderer.items", item)
            ItemParser.parseMenu(videoItem, menu)
            itemList.add(videoItem)
        }
    }

    /**
     * Both error codes share this shape, with an empty JsonArray as the last argument to
     * buildError.
     */
    override suspend fun handleError(code: Int, message: String, response: String): JsonObject? {
        return ResponseBuilder.buildError(
            code,
            message,
            response, JsonArray()
        )
    }



}
