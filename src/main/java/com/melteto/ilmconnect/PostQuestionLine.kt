/*
 * Posts a question body through the API and returns its result.
 */
package com.melteto.ilmconnect

internal suspend fun postQuestionLine(current: LiveSession, body: String): QuestionLine? {
    return RoomController.api.postQuestion(current, body)
}
