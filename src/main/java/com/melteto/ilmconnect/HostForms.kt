package com.melteto.ilmconnect

import androidx.compose.runtime.Composable

@Composable
fun LoginForm(model: AppModel) {
}

@Composable
fun MeetingsForm(model: AppModel) {
}

@Composable
fun SeminarForm(model: AppModel) {
}

@Composable
fun SeminarDetailForm(model: AppModel) {
}

@Composable
fun AttendanceForm(model: AppModel) {
}

@Composable
fun TodayAttendanceForm(model: AppModel) {
}
