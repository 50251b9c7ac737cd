package com.melteto.ilmconnect

/**
 * As with loadChat, failures reach the caller and nothing is caught here.
 */
internal suspend fun loadQuestions(ready: LiveSession): List<QuestionLine> = RoomController.api.questions(ready)
