/*
 * Signs out of phone auth first, then clears the guest and returns that call's Boolean result.
 */
package com.melteto.ilmconnect

suspend fun clearPhoneGuest(model: AppModel): Boolean {
    PhoneAuth.signOut()
    return model.controller.api.clearGuest()
}
