package com.melteto.ilmconnect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState

/**
 * The root screen. While a seminar is waiting, running or ending, its phase shows over
 * everything; otherwise the screen for model.form, with the listener shell for its tabs.
 */
@Composable
fun IlmApp(model: AppModel) {
    when (val phase = model.phase.collectAsState().value) {
        is Phase.Waiting -> WaitingScreen(model, phase.title)
        is Phase.InRoom -> RoomScreen(model, phase.session)
        is Phase.Notice -> NoticeScreen(model, phase.message)
        Phase.Idle -> when (model.form) {
            Form.Home, Form.Seminars, Form.Checklist, Form.Progress, Form.Profile ->
                ListenerShell(model, onJoin = { model.listen() })
            Form.Phone -> PhoneForm(model)
            Form.Listen -> ListenForm(model)
            Form.Login -> LoginForm(model)
            Form.Meetings -> MeetingsForm(model)
            Form.CreateSeminar -> SeminarForm(model)
            Form.SeminarDetail -> SeminarDetailForm(model)
            Form.Attendance -> AttendanceForm(model)
            Form.TodayAttendance -> TodayAttendanceForm(model)
            Form.Amal -> AmalForm(model)
            Form.AmalReport -> AmalReportForm(model)
        }
    }
}
