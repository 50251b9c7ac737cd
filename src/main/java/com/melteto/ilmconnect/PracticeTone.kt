package com.melteto.ilmconnect

import androidx.compose.ui.graphics.Color

/**
 * Pairs two Compose colors; internal, for ChecklistForm.kt.
 */
internal data class PracticeTone(
    val ink: Color,
    val wash: Color
)
