package com.ixvonex.extractor.dex.common.login

import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.account.AccountUtils

/**
 * The sign-in state as the requests see it: "normal" until a signed-in request is refused
 * (401/403) or the expiry is forced, then "expired".
 */
class LoginState {

    companion object {
        private const val STATE_NORMAL = "normal"
        private const val STATE_EXPIRED = "expired"

        val instance: LoginState by lazy { LoginState() }
    }

    private var state = STATE_NORMAL

    fun currentState(): String = state

    /**
     * Returns the state after the call and whether this call changed it.
     */
    fun handleError(params: JsonObject, force: Boolean, code: Int): Pair<String, Boolean> {
        val refused = AccountUtils.isLoggedIn(params) && (code == 401 || code == 403)
        if ((force || refused) && state != STATE_EXPIRED) {
            state = STATE_EXPIRED
            return Pair(state, true)
        }
        return Pair(state, false)
    }
}
