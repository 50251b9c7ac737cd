/*
 * Loads the session's question lines from RoomController.api for the given session.
 */
package com.melteto.ilmconnect

internal suspend fun fetchQuestions(current: LiveSession): List<QuestionLine> {
    return RoomController.api.questions(current)
}
