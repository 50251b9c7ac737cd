package com.melteto.ilmconnect

import androidx.compose.ui.graphics.Color

/**
 * Pairs two Compose colors; private, so visible only in this file.
 */
private data class PracticeTone(
    val ink: Color,
    val wash: Color
)
