package com.melteto.ilmconnect

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun WaitingScreen(model: AppModel, title: String) {
    Text(title)
}

@Composable
fun RoomScreen(model: AppModel, session: LiveSession) {
    Text(session.title)
}

@Composable
fun NoticeScreen(model: AppModel, message: String) {
    Text(message)
}
