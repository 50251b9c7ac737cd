package com.melteto.ilmconnect

import org.json.JSONObject

class AppModelSaveSeminarSaved(
    private val id: String?,
    private val body: JSONObject,
    private val asDraft: Boolean,
    private val model: AppModel,
) {
    suspend fun run(): MeetingCard {
        // No id means a new meeting; only new meetings get a status
        return if (id == null) {
            // put changes the caller's body object, so the status stays in it afterwards.
            body.put("status", if (asDraft) "DRAFT" else "SCHEDULED")
            model.controller.api.createMeeting(body)
        } else {
            model.controller.api.updateMeeting(id, body)
        }
    }
}
