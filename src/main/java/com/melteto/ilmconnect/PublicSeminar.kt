/*
 * Holds a seminar's title, status and join state, plus flags for chat, questions, listener speech,
 * participant video and microphones.
 */
package com.melteto.ilmconnect

data class PublicSeminar(
    val title: String,
    val status: String,
    val joinState: String,
    val allowChat: Boolean,
    val allowQuestions: Boolean,
    val allowListenerSpeak: Boolean,
    val allowParticipantVideo: Boolean,
    val hostMicrophone: Boolean,
    val attendeeMicrophone: Boolean
)
