package com.melteto.ilmconnect

/** One row in the people list. */
data class PersonLine(
    val identity: String,
    val name: String,
    val host: Boolean,
    val you: Boolean,
    val micOn: Boolean,
    val cameraOn: Boolean,
    val canSpeak: Boolean,
    val canVideo: Boolean,
)
