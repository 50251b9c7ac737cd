/*
 * Holds one live session's settings and derives its chat and question API paths from the seat.
 */
package com.melteto.ilmconnect

data class LiveSession(
    val title: String,
    val seat: Seat,
    val code: String?,
    val meetingId: String?,
    val identity: String,
    val canMic: Boolean,
    val allowChat: Boolean,
    val allowQuestions: Boolean,
    val allowListenerSpeak: Boolean = true,
    val allowParticipantVideo: Boolean = false,
) {
    /**
     * The HOST seat builds the path from meetingId and every other seat from code; a null one
     * becomes the text null.
     */
    val chatPath: String
        get() =
            if (seat == Seat.HOST) {
                "/api/meetings/$meetingId/chat"
            } else {
                "/api/join/$code/chat"
            }

    /**
     * Same seat rule as chatPath, ending in questions.
     */
    val questionPath: String
        get() =
            if (seat == Seat.HOST) {
                "/api/meetings/$meetingId/questions"
            } else {
                "/api/join/$code/questions"
            }
}
