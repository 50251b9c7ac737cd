/*
 * Loads the weekly sheet for the week string, which is passed to the API unparsed.
 */
package com.melteto.ilmconnect

suspend fun loadAmalSheet(model: AppModel, week: String): AmalWeek =
    model.controller.api.amalWeek(week)
