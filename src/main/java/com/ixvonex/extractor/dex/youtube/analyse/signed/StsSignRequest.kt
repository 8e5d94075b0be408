package com.ixvonex.extractor.dex.youtube.analyse.signed

import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.request.BaseSignedRequest
import com.ixvonex.extractor.dex.core.signature.manager.SignManager

class StsSignRequest(serviceName: String) : BaseSignedRequest(serviceName) {
    /**
     * Puts "sts" into params before delegating, so the signed fetch always gets one; the fixed
     * value is used only when SignManager has no sign info.
     */
    override suspend fun fetchWithSts(params: JsonObject): JsonObject? {
        // Fall back to a fixed sts when no sign info is available
        val sts = SignManager.getInstance().getSignInfo()?.sts ?: "18914"
        params.addProperty("sts", sts)
        return super.fetchWithSts(params)
    }
}
