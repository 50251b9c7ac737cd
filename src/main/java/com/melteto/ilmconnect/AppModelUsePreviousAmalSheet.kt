/*
 * Loads the week named by previous through the model's API and returns it.
 */
package com.melteto.ilmconnect

class AppModelUsePreviousAmalSheet(
    private val model: AppModel,
    private val previous: String,
) {
    suspend fun run(): AmalWeek {
        return model.controller.api.amalWeek(previous)
    }
}
