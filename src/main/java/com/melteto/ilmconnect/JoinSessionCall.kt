package com.melteto.ilmconnect

/**
 * Passes name, passcode and appToken through unchanged; a null one is sent as blank.
 */
internal suspend fun RoomController.joinSessionCall(code: String, name: String?, passcode: String?, appToken: String?) {
    api.joinSession(code, name.orEmpty(), passcode.orEmpty(), appToken.orEmpty())
}
