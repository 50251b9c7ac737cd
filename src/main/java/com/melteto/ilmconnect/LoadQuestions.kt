/*
 * Fetches question lines for a ready session straight from RoomController's API.
 */
package com.melteto.ilmconnect

internal suspend fun RoomController.loadQuestions(ready: LiveSession): List<QuestionLine> = api.questions(ready)
