package com.melteto.ilmconnect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/** The root screen: a seminar's phase over everything, else the screen for model.form. */
@Composable
fun IlmApp(model: AppModel) {
    val phase by model.phase.collectAsState()
    when (phase) {
        else -> ListenerShell(model, onJoin = { model.listen() })
    }
}
