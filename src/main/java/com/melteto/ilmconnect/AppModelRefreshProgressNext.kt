/*
 * Requests practice progress for the given range and anchor through the model's API, authenticated
 * with the account's token.
 */
package com.melteto.ilmconnect

class AppModelRefreshProgressNext(
    private val model: AppModel,
    private val current: AppAccount,
    private val range: String,
    private val anchor: String,
) {
    suspend fun run(): PracticeProgress {
        return model.controller.api.practiceProgress(current.token, range, anchor)
    }
}
