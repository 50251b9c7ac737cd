/*
 * Draws the host-side screens. Each one reads AppModel fields and either calls an AppModel method
 * or sets model.form to switch screens. After signing in, the host reaches the seminar list, and
 * from there a seminar's detail, the composer, attendance and the amal screens. The composer also
 * serves as the editor when model.editingId is set. Many actions are disabled while model.busy is
 * true, and failures show through the shared model.error.
 */
package com.melteto.ilmconnect

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The host's screens: sign-in, the seminar list, the composer, a seminar's detail and attendance.

/** The shared error, and a note while an action runs. */
@Composable
private fun ErrorAndBusy(model: AppModel) {
    model.error?.let { Text(it, color = clay, fontSize = 13.sp) }
    if (model.busy) Text("Please wait…", color = muted, fontSize = 13.sp)
}

/**
 * Internal rather than private because the amal screens in the same module use it too.
 */
@Composable
internal fun BackButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("Back", color = pine) }
}

@Composable
fun LoginForm(model: AppModel) {
    Page("Host sign in") {
        Text("Sign in to schedule and run seminars.", color = muted, fontSize = 14.sp)
        WhiteCard {
            Field("Email", model.email, KeyboardType.Email, onChange = { model.email = it })
            // Built directly instead of with Field because it needs a visual transformation and a
            // trailing show/hide button, which Field does not take.
            OutlinedTextField(
                value = model.password,
                onValueChange = { model.password = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation =
                    if (model.showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    TextButton(onClick = { model.showPassword = !model.showPassword }) {
                        Text(if (model.showPassword) "Hide" else "Show", color = pine)
                    }
                },
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = pine, focusedLabelColor = pine),
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            )
            // The error is shown inside the card, just above the button it relates to.
            model.error?.let { Text(it, color = clay, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp)) }
            // While busy the label reads "Signing in…" and the button is disabled, so a second
            // login cannot be sent from here.
            PineButton(if (model.busy) "Signing in…" else "Sign in", onClick = { model.login() }, enabled = !model.busy)
        }
        BackButton { model.form = Form.Home }
    }
}

@Composable
fun MeetingsForm(model: AppModel) {
    Page("Seminars") {
        model.user?.let { Text("Signed in as ${it.name}", color = muted, fontSize = 14.sp) }
        Spacer(Modifier.height(8.dp))
        // Not disabled while busy, unlike Refresh.
        PineButton("New seminar", onClick = { model.beginCreate() })
        PineButton(
            if (model.busy) "Refreshing…" else "Refresh",
            onClick = { model.refresh() }, filled = false, enabled = !model.busy,
        )
        model.error?.let { Text(it, color = clay, fontSize = 13.sp) }
        // Both checks read the same list: an empty list shows this line and the loop below draws
        // nothing.
        if (model.meetings.isEmpty()) {
            Text("No seminars yet.", color = muted, modifier = Modifier.padding(top = 8.dp))
        }
        model.meetings.forEach { meeting ->
            WhiteCard(Modifier.clickable { model.openSeminar(meeting) }) {
                Text(meeting.title, fontSize = 16.sp, color = ink, fontWeight = FontWeight.SemiBold)
                Text(meeting.status, color = pine, fontSize = 13.sp)
                Text(meeting.whenLabel, color = muted, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(14.dp))
        PineButton("Today's attendance", onClick = { model.openTodayAttendance() }, filled = false, enabled = !model.busy)
        PineButton("Amal list", onClick = { model.openAmal() }, filled = false)
        PineButton("Amal report", onClick = { model.openAmalReport() }, filled = false)
        Row {
            // Goes to the participant home by setting the form only; the host stays signed in, and
            // only Sign out calls logout.
            TextButton(onClick = { model.form = Form.Home }) { Text("Participant home", color = pine) }
            TextButton(onClick = { model.logout() }) { Text("Sign out", color = clay) }
        }
    }
}

/** A labelled switch; the whole row toggles. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The toggle is on the whole row with Role.Switch, so tapping the label works and
    // accessibility services see a single switch.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(checked, role = Role.Switch, onValueChange = onChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = ink, modifier = Modifier.weight(1f))
        // A null onCheckedChange makes the Switch display-only, so taps reach the row's toggleable
        // instead of being handled twice.
        Switch(checked, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = pine))
    }
}

@Composable
fun SeminarForm(model: AppModel) {
    // Decides the title, which save buttons appear, and where Back leads.
    val editing = model.editingId != null
    Page(if (editing) "Edit seminar" else "New seminar") {
        WhiteCard {
            Field("Title", model.seminarTitle, onChange = { model.seminarTitle = it })
            Field("Description", model.seminarDescription, onChange = { model.seminarDescription = it })
            // Date and time are plain text; the label's format hint is the only guide this screen
            // gives.
            Field("Date (YYYY-MM-DD)", model.seminarDate, KeyboardType.Ascii, onChange = { model.seminarDate = it })
            Field("Time (HH:MM)", model.seminarTime, KeyboardType.Ascii, onChange = { model.seminarTime = it })
            // The time zone is shown but cannot be edited here.
            Text("Time zone: ${model.seminarTimezone}", color = muted, fontSize = 13.sp)
            // Number keyboards only choose which keys appear and do not stop other characters, so
            // these values stay strings until the model reads them.
            Field("Duration in minutes", model.seminarDuration, KeyboardType.Number, onChange = { model.seminarDuration = it })
            Field("Maximum participants", model.seminarMax, KeyboardType.Number, onChange = { model.seminarMax = it })
            Field("Join window in minutes", model.seminarWindow, KeyboardType.Number, onChange = { model.seminarWindow = it })
        }
        WhiteCard {
            SwitchRow("Chat", model.seminarChat) { model.seminarChat = it }
            SwitchRow("Questions", model.seminarQuestions) { model.seminarQuestions = it }
            SwitchRow("Participants may speak", model.seminarLetSpeak) { model.seminarLetSpeak = it }
            SwitchRow("Participants' video", model.seminarParticipantVideo) { model.seminarParticipantVideo = it }
            SwitchRow("Host microphone", model.seminarHostMic) { model.seminarHostMic = it }
            SwitchRow("Participants' microphones", model.seminarListenerMic) { model.seminarListenerMic = it }
            SwitchRow("Host camera", model.seminarHostCamera) { model.seminarHostCamera = it }
            SwitchRow("Participants' cameras", model.seminarListenerCamera) { model.seminarListenerCamera = it }
        }
        Spacer(Modifier.height(8.dp))
        ErrorAndBusy(model)
        // Editing offers only Save changes; a new seminar offers Schedule and Save as draft. The
        // argument to saveSeminar is true only from Save as draft.
        if (editing) {
            PineButton("Save changes", onClick = { model.saveSeminar(false) }, enabled = !model.busy)
        } else {
            PineButton("Schedule", onClick = { model.saveSeminar(false) }, enabled = !model.busy)
            PineButton("Save as draft", onClick = { model.saveSeminar(true) }, filled = false, enabled = !model.busy)
        }
        // Back from an edit returns to the seminar's detail, and back from a new seminar returns
        // to the list.
        BackButton { model.form = if (editing) Form.SeminarDetail else Form.Meetings }
    }
}

@Composable
private fun Detail(label: String, value: String) {
    Text(label, color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
    Text(value, color = ink, fontSize = 16.sp)
}

@Composable
fun SeminarDetailForm(model: AppModel) {
    // Null when there is no selected seminar; the title then falls back to "Seminar".
    val meeting = model.selected
    Page(meeting?.title ?: "Seminar") {
        // The save note is drawn before the null check, so it shows even when the seminar is gone.
        model.saveNote?.let { Text(it, color = pine, fontWeight = FontWeight.SemiBold) }
        if (meeting == null) {
            Text("This seminar is no longer in your list.", color = muted)
            BackButton { model.form = Form.Meetings }
            // Ends the content lambda early so nothing below reads a null meeting; from here on,
            // the local val is smart-cast to non-null.
            return@Page
        }
        Text(meeting.status, color = pine, fontSize = 14.sp)
        Text(meeting.whenLabel, color = muted, fontSize = 14.sp)
        if (meeting.description.isNotBlank()) Text(meeting.description, color = ink, modifier = Modifier.padding(top = 6.dp))
        WhiteCard {
            Detail("Join code", meeting.meetingCode)
            // Built from SeminarApi.BASE and the code: a code X becomes BASE + "/join/X".
            Detail("Join link", "${SeminarApi.BASE}/join/${meeting.meetingCode}")
            Detail("Speaker passcode", meeting.speakerPasscode)
        }
        Spacer(Modifier.height(8.dp))
        ErrorAndBusy(model)
        // Only the exact status "LIVE" shows Rejoin; any other status shows Start. Both call open.
        PineButton(if (meeting.status == "LIVE") "Rejoin" else "Start", onClick = { model.open(meeting) }, enabled = !model.busy)
        PineButton("Edit", onClick = { model.beginEdit(meeting) }, filled = false, enabled = !model.busy)
        PineButton("Attendance", onClick = { model.openAttendance(meeting) }, filled = false, enabled = !model.busy)
        // Acts on model.selected through cancelSelected rather than taking this meeting as an
        // argument.
        PineButton("Cancel seminar", onClick = { model.cancelSelected() }, filled = false, enabled = !model.busy)
        BackButton { model.form = Form.Meetings }
    }
}

@Composable
fun AttendanceForm(model: AppModel) {
    Page("Attendance") {
        model.attendanceMeeting?.let { Text(it.title, color = muted, fontSize = 14.sp) }
        ErrorAndBusy(model)
        if (model.attendance.isEmpty()) {
            Text("Nobody has joined yet.", color = muted, modifier = Modifier.padding(top = 8.dp))
        }
        model.attendance.forEach { person ->
            WhiteCard(
                Modifier.toggleable(person.checked, enabled = !model.busy, role = Role.Checkbox) {
                    model.toggleCheck(person)
                }
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(person.name, fontSize = 16.sp, color = ink, fontWeight = FontWeight.SemiBold)
                        Text(person.phone, color = muted, fontSize = 13.sp)
                    }
                    // Display-only checkbox; the card's toggleable handles the tap.
                    Checkbox(person.checked, onCheckedChange = null, colors = CheckboxDefaults.colors(checkedColor = pine))
                }
            }
        }
        // The target comes from attendanceBack rather than a fixed screen, so the same form can
        // return to whichever screen model.attendanceBack names.
        BackButton { model.form = model.attendanceBack }
    }
}

@Composable
fun TodayAttendanceForm(model: AppModel) {
    // While this is null, only the error, the busy note and Back are shown.
    val today = model.today
    Page("Today's attendance") {
        ErrorAndBusy(model)
        if (today != null) {
            Text(today.dateLabel, color = muted, fontSize = 14.sp)
            // The total is taken from today.total, not counted from the sessions listed below.
            Text("${today.total} joined today", fontSize = 18.sp, color = ink, fontWeight = FontWeight.SemiBold)
            if (today.sessions.isEmpty()) {
                Text("Nobody has joined a seminar today.", color = muted, modifier = Modifier.padding(top = 8.dp))
            }
            today.sessions.forEach { session ->
                WhiteCard {
                    Text(session.title, fontSize = 16.sp, color = ink, fontWeight = FontWeight.SemiBold)
                    Text(session.status, color = pine, fontSize = 13.sp)
                    session.people.forEach { person ->
                        Row(Modifier.padding(top = 6.dp)) {
                            Column(Modifier.weight(1f)) {
                                Text(person.name, color = ink)
                                Text(person.phone, color = muted, fontSize = 13.sp)
                            }
                            // joinedAt is shown exactly as it arrives, on the right of the name
                            // and phone column.
                            Text(person.joinedAt, color = muted, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
        BackButton { model.form = Form.Meetings }
    }
}
