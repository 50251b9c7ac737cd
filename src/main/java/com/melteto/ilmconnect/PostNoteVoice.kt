/*
 * Reports a voice quality note for a live session and silently discards any failure.
 */
package com.melteto.ilmconnect

fun postNoteVoice(live: LiveSession, quality: String) {
    try { RoomController.api.noteVoice(live, quality) } catch (_: Exception) {}
}
