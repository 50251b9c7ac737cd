/*
 * Requests one user's report for the given date string, passing both values unchanged.
 */
package com.melteto.ilmconnect

suspend fun loadAmalReport(model: AppModel, date: String, userId: String): AmalReport =
    model.controller.api.amalReport(date, userId)
