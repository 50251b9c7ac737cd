/*
 * Asks the model's API for an account's history, authenticating with that account's token.
 */
package com.melteto.ilmconnect

class AppModelRefreshHistoryResult(
    private val model: AppModel,
    private val current: AppAccount,
) {
    suspend fun run(): AppHistory {
        return model.controller.api.appHistory(current.token)
    }
}
