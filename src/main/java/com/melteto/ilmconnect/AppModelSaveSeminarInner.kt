/*
 * Fetches the current list of meeting cards through the model's API.
 */
package com.melteto.ilmconnect

class AppModelSaveSeminarInner(
    private val model: AppModel,
) {
    suspend fun run(): List<MeetingCard> {
        return model.controller.api.meetings()
    }
}
