/*
 * Opens a phone session for the number and chosen value through the model's API; no account token
 * is sent.
 */
package com.melteto.ilmconnect

class AppModelSavePhoneSession(
    private val model: AppModel,
    private val number: String,
    private val chosen: String,
) {
    suspend fun run(): AppSessionResult {
        return model.controller.api.openPhoneSession(number, chosen)
    }
}
