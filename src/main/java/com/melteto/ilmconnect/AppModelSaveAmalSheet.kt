/*
 * Saves the given lines for one week through the model's API and returns its reply.
 */
package com.melteto.ilmconnect

class AppModelSaveAmalSheet(
    private val model: AppModel,
    private val week: String,
    private val lines: List<AmalLine>,
) {
    suspend fun run(): AmalWeek {
        return model.controller.api.saveAmal(week, lines)
    }
}
