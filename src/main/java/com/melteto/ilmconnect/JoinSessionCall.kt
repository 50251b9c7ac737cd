package com.melteto.ilmconnect

/**
 * Passes name, passcode and appToken through unchanged, nulls included.
 */
internal suspend fun RoomController.joinSessionCall(code: String, name: String?, passcode: String?, appToken: String?) {
    api.joinSession(code, name, passcode, appToken)
}
