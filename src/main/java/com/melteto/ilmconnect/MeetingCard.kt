package com.melteto.ilmconnect

// ── Card ────────────────────────────────────────────────────────────

data class MeetingCard(
    val id: String,
    val title: String,
    val status: String,
    val joinState: String,
    val whenLabel: String,
    val allowChat: Boolean,
    val allowQuestions: Boolean,
    val allowListenerSpeak: Boolean = true,
    val allowParticipantVideo: Boolean = false,
    val hostMicrophone: Boolean,
    val description: String = "",
    val meetingCode: String = "",
    val scheduledAt: String = "",
    val durationMinutes: Int = 90,
    val maxParticipants: Int = 2000,
    val joinWindowMinutes: Int = 15,
    val attendeeMicrophone: Boolean = false,
    val speakerPasscode: String = "",
    val timezone: String = "Asia/Calcutta",
    // Per-meeting camera permissions
    val hostCamera: Boolean = false,
    val attendeeCamera: Boolean = false,
)
