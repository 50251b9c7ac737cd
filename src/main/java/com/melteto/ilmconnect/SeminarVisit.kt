package com.melteto.ilmconnect

/** A seminar the participant joined; checked when the host ticked the visit. */
data class SeminarVisit(
    val meetingId: String,
    val title: String,
    val whenLabel: String,
    val checked: Boolean,
)
