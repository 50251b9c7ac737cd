package com.melteto.ilmconnect

import androidx.activity.compose.BackHandler
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp

/** Form.Phone: the participant's name and mobile number. */
@Composable
fun PhoneForm(model: AppModel) {
    val context = LocalContext.current
    LaunchedEffect(Unit) { model.applySim(context) }
    // Back goes where a save without joining would go.
    val back = { model.form = if (model.invited && model.code.isNotBlank()) Form.Listen else Form.Home }
    BackHandler(onBack = back)
    FormColumn("Your mobile number", "Seminars are joined with your mobile number.") {
        Field("Name", model.name, onChange = { model.name = it })
        // A number read from SIM 1 is used as it is and cannot be edited.
        Field("Mobile number", model.phone, KeyboardType.Phone, onChange = { if (!model.phoneLocked) model.phone = it })
        if (model.phoneLocked) Text("From SIM 1", color = muted, fontSize = 13.sp)
        model.error?.let { Text(it, color = clay, fontSize = 13.sp) }
        PineButton(
            if (model.busy) "Saving…" else "Save",
            onClick = { model.savePhone(thenJoin = model.joiningAfterPhone) },
            enabled = !model.busy,
        )
        TextButton(onClick = back) { Text("Back", color = pine) }
    }
}

/** Form.Listen: joining the seminar an invitation link names. */
@Composable
fun ListenForm(model: AppModel) {
    val back = { model.form = Form.Home }
    BackHandler(onBack = back)
    FormColumn(model.inviteTitle ?: "Seminar", "Code ${model.code}") {
        Field("Your name", model.name, onChange = { model.name = it })
        Field("Host code (speakers only)", model.passcode, KeyboardType.NumberPassword, onChange = { model.passcode = it })
        model.error?.let { Text(it, color = clay, fontSize = 13.sp) }
        // Without a host code a listener joins with a mobile number; saving it then joins.
        if (model.account == null && model.passcode.isBlank()) {
            Text("Enter your mobile number to join as a listener.", color = muted, fontSize = 13.sp)
            PineButton("Enter mobile number", onClick = {
                model.joiningAfterPhone = true
                model.error = null
                model.form = Form.Phone
            })
        } else {
            PineButton(if (model.busy) "Joining…" else "Join", onClick = { model.listen() }, enabled = !model.busy)
        }
        TextButton(onClick = back) { Text("Back", color = pine) }
    }
}

/** A participant form's page: title, a muted line, then a white card. */
@Composable
private fun FormColumn(title: String, note: String, content: @Composable () -> Unit) {
    Page(title) {
        Text(note, color = muted, fontSize = 14.sp)
        WhiteCard { content() }
    }
}
