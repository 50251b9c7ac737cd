/*
 * Sets one practice item's check to next through the model's API, using the account's token. Only
 * the sheet's date is read from the sheet, and the sheet the API sends back is returned.
 */
package com.melteto.ilmconnect

class AppModelTogglePractice(
    private val model: AppModel,
    private val current: AppAccount,
    private val item: Int,
    private val sheet: PracticeSheet,
    private val next: Boolean,
) {
    suspend fun run(): PracticeSheet {
        return model.controller.api.setPracticeCheck(current.token, item, sheet.date, next)
    }
}
