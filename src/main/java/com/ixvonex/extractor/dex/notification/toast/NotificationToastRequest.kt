/*
 * Checks whether an action request produced a toast confirmation. parsePage looks for a toast
 * renderer whose kind depends on the action type, and answers true when it is present or error
 * -660000 when it is not. parseMorePage has no following page and always returns error -660100.
 */
package com.ixvonex.extractor.dex.notification.toast

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.ixvonex.extractor.dex.core.params.getActionObject
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.core.util.JsonPathUtils
import com.ixvonex.extractor.dex.core.util.getString
import com.ixvonex.extractor.dex.ytb.request.parser.ResponseParser
import org.json.JSONObject

class NotificationToastRequest : ResponseParser() {

    override suspend fun parsePage(requestObject: JsonObject, data: String): JsonObject {
        val root = JSONObject(data)
        initParams(root)
        val action = requestObject.getActionObject()
        // A LIBRARY_REMOVE action is confirmed by notificationTextRenderer, and every other type
        // by notificationActionRenderer.
        val value =
            if ("LIBRARY_REMOVE" == action.getString("type")) JsonPathUtils.getValue(
                "actions.addToToastAction.item.notificationTextRenderer",
                root
            )
            else JsonPathUtils.getValue(
                "actions.addToToastAction.item.notificationActionRenderer",
                root
            )
        // Success carries only the boolean true, while failure passes an empty message and the raw
        // response data.
        return if (value.isNotEmpty()) ResponseBuilder.build(
            JsonPrimitive(true)
        )
        else handleError(-660000, "", data)
    }

    override suspend fun parseMorePage(requestObject: JsonObject, data: String) =
        handleError(-660100, "", data)

    override suspend fun handleError(statusCode: Int, message: String, responseData: String) =
        ResponseBuilder.buildError(statusCode, message, responseData)

}
