/*
 * Renders the seminar phases that replace the normal screens: a waiting page, a closing notice and
 * the live room. The room screen collects the stage, chat, questions and banner flows. Mic,
 * loudspeaker, camera, moderation and banner actions go straight to RoomController, while the open
 * panel, the draft and the confirmations are kept in AppModel fields. The camera permission is
 * requested whenever the stage asks for it, and the answer goes back through
 * RoomController.acceptCamera. Each visible camera gets its own renderer, attached when its card
 * appears and detached when it leaves.
 */
package com.melteto.ilmconnect

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import io.livekit.android.renderer.TextureViewRenderer

// The seminar's own screens, shown over everything while RoomController's phase is not Idle.

/** Phase.Waiting: the seminar is not live yet; the waiting poll enters it once the host starts. */
@Composable
fun WaitingScreen(model: AppModel, title: String) {
    val banner by model.banner.collectAsState()
    Page(title) {
        Text("The host has not started the seminar yet.", color = ink, fontSize = 16.sp)
        Text(
            "You will join as soon as it starts. You can lock the phone.",
            color = muted, fontSize = 14.sp,
        )
        banner?.let { Text(it, color = clay, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(14.dp))
        // Leave here calls leave at once; in the room it first asks for confirmation.
        PineButton("Leave", onClick = { model.leave() }, filled = false)
    }
}

/** Phase.Notice: why the seminar closed, and OK to go back. */
@Composable
fun NoticeScreen(model: AppModel, message: String) {
    Page("IlmConnect") {
        WhiteCard {
            Text(message, color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            PineButton("OK", onClick = { model.dismissNotice() })
        }
    }
}

/** Phase.InRoom: the live seminar. */
@Composable
fun RoomScreen(model: AppModel, session: LiveSession) {
    val stage by model.stage.collectAsState()
    val chat by model.chat.collectAsState()
    val questions by model.questions.collectAsState()
    val banner by model.banner.collectAsState()
    // Only the host seat gets End for everyone, question moderation and the per-person controls.
    val host = session.seat == Seat.HOST
    // The callback receives whether the camera permission was granted and passes that straight to
    // RoomController.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        RoomController.acceptCamera(it)
    }
    // Keyed on askCamera, so the request runs only when the flag changes. It will not launch twice
    // while the flag stays true, but asks again if the flag drops and rises.
    LaunchedEffect(stage.askCamera) {
        if (stage.askCamera) camera.launch(Manifest.permission.CAMERA)
    }
    // One panel shows at a time; asking is both the questions panel and what Send posts.
    val showPeople = model.peopleOpen
    // The People panel wins over everything. Questions also need asking and allowQuestions; chat
    // needs chatOpen, not asking, and allowChat. For example, asking=true with
    // allowQuestions=false shows no panel, because asking also hides chat.
    val showQuestions = !showPeople && model.asking && session.allowQuestions
    val showChat = !showPeople && !model.asking && model.chatOpen && session.allowChat
    // Sets all three flags together so the next recomposition sees one consistent choice.
    fun open(chatPanel: Boolean, asking: Boolean, people: Boolean) {
        model.chatOpen = chatPanel; model.asking = asking; model.peopleOpen = people
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(paper)
            .padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        Text(session.title, fontSize = 24.sp, color = pine, fontWeight = FontWeight.SemiBold)
        Row {
            Text(stage.connection, color = pine, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("  ·  ${stage.listeners} listening", color = muted, fontSize = 14.sp)
        }
        // A current speaker's name wins; otherwise the speakers are listed, or "Nobody is
        // speaking." when the list is empty.
        Text(
            stage.speaking?.let { "$it is speaking" }
                ?: if (stage.speakers.isEmpty()) "Nobody is speaking." else "Speakers: " + stage.speakers.joinToString(", "),
            color = muted, fontSize = 14.sp,
        )
        banner?.let {
            WhiteCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, color = clay, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // Clears the banner through RoomController, which owns the banner flow.
                    TextButton(onClick = { RoomController.clearBanner() }) { Text("Close", color = pine) }
                }
            }
        }
        model.error?.let { Text(it, color = clay, fontSize = 13.sp) }
        Spacer(Modifier.height(6.dp))
        Row {
            // The mic button appears when the seat may use its mic or the floor is open; the gap
            // after it appears only with it.
            if (session.canMic || stage.floorOpen) {
                Half { PineButton(if (stage.micOn) "Mute" else "Unmute", onClick = { RoomController.setMic(!stage.micOn) }) }
                Spacer(Modifier.width(8.dp))
            }
            Half {
                PineButton(
                    if (stage.loudspeaker) "Use earpiece" else "Use loudspeaker",
                    onClick = { RoomController.setLoudspeaker(!stage.loudspeaker) }, filled = false,
                )
            }
        }
        Row {
            // These buttons only raise a confirm flag; the Confirm cards below carry out the
            // actual leave or end.
            Half { PineButton("Leave", onClick = { model.confirmLeave = true }, filled = false) }
            if (host) {
                Spacer(Modifier.width(8.dp))
                Half { PineButton("End for everyone", onClick = { model.confirmEnd = true }, filled = false) }
            }
        }
        // Each flag is checked on its own, so both confirm cards can show at once.
        if (model.confirmLeave) Confirm("Leave the seminar?", "Yes, leave", { model.leave() }) { model.confirmLeave = false }
        if (model.confirmEnd) Confirm("End the seminar for everyone?", "Yes, end it", { model.end() }) { model.confirmEnd = false }
        Row {
            // Chat and Questions tabs appear only when the seminar allows them; People always
            // appears.
            if (session.allowChat) PanelTab("Chat", showChat) { open(chatPanel = true, asking = false, people = false) }
            if (session.allowQuestions) PanelTab("Questions", showQuestions) { open(chatPanel = false, asking = true, people = false) }
            PanelTab("People", showPeople) { open(chatPanel = false, asking = false, people = true) }
        }
        // Weight 1f gives this column the height left over and lets it scroll by itself, which
        // keeps the composer below it on screen.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            // Every person with the camera on gets a video above the panel, whichever panel is
            // open.
            stage.people.filter { it.cameraOn }.forEach { Video(it) }
            if (showChat) {
                if (chat.isEmpty()) Text("No messages yet.", color = muted, fontSize = 14.sp)
                chat.forEach { line ->
                    WhiteCard {
                        Text(
                            if (line.mine) "You" else line.name, fontSize = 13.sp,
                            color = if (line.mine) pine else muted, fontWeight = FontWeight.SemiBold,
                        )
                        Text(line.body, color = ink)
                    }
                }
            }
            if (showQuestions) {
                if (questions.isEmpty()) Text("No questions yet.", color = muted, fontSize = 14.sp)
                questions.forEach { question ->
                    WhiteCard {
                        Text(question.question, color = ink)
                        Text(
                            (if (question.mine) "You" else question.name) + " · " +
                                question.status.lowercase().replaceFirstChar { it.uppercase() },
                            color = muted, fontSize = 13.sp,
                        )
                        // The host always sees Delete, and sees Hide only while the question is
                        // not already HIDDEN.
                        if (host) Row {
                            if (question.status != "HIDDEN") {
                                TextButton(onClick = { RoomController.moderate(question.id, "HIDDEN") }) { Text("Hide", color = pine) }
                            }
                            TextButton(onClick = { RoomController.moderate(question.id, "DELETED") }) { Text("Delete", color = clay) }
                        }
                    }
                }
            }
            if (showPeople) stage.people.forEach { person ->
                WhiteCard {
                    Text(person.name + if (person.you) " (you)" else "", color = ink, fontWeight = FontWeight.SemiBold)
                    Text(
                        listOf(
                            if (person.host) "Host" else "Listener",
                            if (person.micOn) "mic on" else "mic off",
                            if (person.cameraOn) "camera on" else "camera off",
                        ).joinToString(" · "),
                        color = muted, fontSize = 13.sp,
                    )
                    // The host lets a guest speak or show video, as far as the seminar's switches allow;
                    // host and speaker seats have both already.
                    if (host && !person.host) Row {
                        // Each button sends the opposite of the person's current permission, so
                        // the same button grants and revokes.
                        if (session.allowListenerSpeak) TextButton(onClick = { model.letSpeak(person.identity, !person.canSpeak) }) {
                            Text(if (person.canSpeak) "Stop speaking" else "Let speak", color = pine)
                        }
                        if (session.allowParticipantVideo) TextButton(onClick = { model.letVideo(person.identity, !person.canVideo) }) {
                            Text(if (person.canVideo) "Stop video" else "Let video", color = pine)
                        }
                    }
                }
            }
        }
        // The composer shows only with chat or questions open; asking picks the label, and send
        // posts the draft accordingly.
        if (showChat || showQuestions) {
            Field(
                if (model.asking) "Your question" else "Message", model.draft,
                onChange = { model.draft = it },
            )
            // Disabled while sending, so one draft is not posted twice by repeated taps.
            PineButton(if (model.asking) "Ask" else "Send", onClick = { model.send() }, enabled = !model.sending)
        }
    }
}

/** A camera shown through LiveKit's renderer; the view leaves its track when it goes. */
@Composable
private fun Video(person: PersonLine) {
    val context = LocalContext.current
    // The renderer is created and prepared once per Video in the composition, not on every
    // recomposition.
    val view = remember { TextureViewRenderer(context).also(RoomController::prepareRenderer) }
    // Keyed on the view and the identity: if the person shown changes, the old camera is hidden
    // before the new one is shown, and leaving the composition hides it.
    DisposableEffect(view, person.identity) {
        RoomController.showCamera(view, person.identity)
        onDispose { RoomController.hideCamera(view) }
    }
    WhiteCard {
        AndroidView({ view }, Modifier.fillMaxWidth().height(200.dp))
        Text(person.name, color = muted, fontSize = 13.sp)
    }
}

@Composable
private fun Confirm(question: String, yes: String, onYes: () -> Unit, onNo: () -> Unit) {
    // Cancel comes first in pine and the confirming action second in clay.
    WhiteCard {
        Text(question, color = ink, fontWeight = FontWeight.SemiBold)
        Row {
            TextButton(onClick = onNo) { Text("Cancel", color = pine) }
            TextButton(onClick = onYes) { Text(yes, color = clay) }
        }
    }
}

@Composable
private fun PanelTab(label: String, selected: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        // The selected tab is pine and semibold; the others are muted and normal weight.
        Text(
            label, color = if (selected) pine else muted,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

@Composable
private fun RowScope.Half(content: @Composable () -> Unit) {
    Box(Modifier.weight(1f)) { content() }
}
