/*
 * Immutable data class holding one moment of a stage: connection label, speakers, listener count,
 * people and audio toggles.
 */
package com.melteto.ilmconnect

/**
 * Defaults describe a fresh stage: Connecting, mic off, loudspeaker on.
 */
data class StageSnapshot(
    val connection: String = "Connecting",
    val speakers: List<String> = emptyList(),
    val speaking: String? = null,
    val listeners: Int = 0,
    val people: List<PersonLine> = emptyList(),
    val micOn: Boolean = false,
    val loudspeaker: Boolean = true,
    val floorOpen: Boolean = false,
    val askCamera: Boolean = false,
)
