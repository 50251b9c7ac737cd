/*
 * Loads the practice sheet for one date through the model's API, sending the account's token.
 */
package com.melteto.ilmconnect

class AppModelRefreshPracticeNext(
    private val model: AppModel,
    private val current: AppAccount,
    private val date: String,
) {
    suspend fun run(): PracticeSheet {
        return model.controller.api.practiceSheet(current.token, date)
    }
}
