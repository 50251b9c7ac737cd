/*
 * Holds all of the app's screen state in one Android view model, as Compose state that the screens
 * read and write directly. Each user action calls a method here, which checks the input, runs
 * network calls from controller.api on the IO dispatcher inside viewModelScope, and then writes
 * the results back into state. Many calls go through work(), which sets busy and puts any failure
 * message in error. Room state comes from RoomController's flows, and the participant's phone
 * session is kept in AccountStore. Several loaders check afterwards that the account, range or
 * request token is still current before they apply a late reply.
 */
package com.melteto.ilmconnect

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** Holds the host's seminars, the participant's phone session and the room
 *  controller's state, and decides which screen is showing. */
class AppModel(app: Application) : AndroidViewModel(app) {

    /**
     * Keeps the participant session between launches; the account field below starts from
     * store.read(), and savePhone and clearPhone write to it and clear it.
     */
    internal val store = AccountStore(app)
    /**
     * The RoomController object, used for joining rooms, setting the floor and video, chat, and
     * reaching the API through controller.api.
     */
    internal val controller = RoomController

    /** What should be showing. */
    var form by mutableStateOf(Form.Home)

    // --- Host ---
    var user by mutableStateOf<HostUser?>(null)
    /**
     * Replaced as a whole after login, refresh, save and cancel; nothing here edits it in place.
     */
    var meetings by mutableStateOf<List<MeetingCard>>(emptyList())
    var busy by mutableStateOf(false)
    /**
     * Shared error line: work() clears it at the start of each run and fills it from the exception
     * message on failure.
     */
    var error by mutableStateOf<String?>(null)

    // --- Invitation (listener) ---
    var name by mutableStateOf("")
    var code by mutableStateOf("")
    var passcode by mutableStateOf("")
    /** An invitation link opened the app. */
    var invited by mutableStateOf(false)
    /** The invited seminar's title, fetched when the invitation opens. */
    var inviteTitle by mutableStateOf<String?>(null)

    /** Where we are going after we know who the participant is. */
    var joiningAfterPhone = false

    // --- Host sign-in ---
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var showPassword by mutableStateOf(false)

    // --- Seminar ---
    var draft by mutableStateOf("")
    var asking by mutableStateOf(false)
    var confirmLeave by mutableStateOf(false)
    var confirmEnd by mutableStateOf(false)
    var chatOpen by mutableStateOf(false)
    var peopleOpen by mutableStateOf(false)
    var sending by mutableStateOf(false)


    // --- Participant phone session and private practice ---
    var account by mutableStateOf<AppAccount?>(store.read())
    var history by mutableStateOf<List<SeminarVisit>>(emptyList())
    var phone by mutableStateOf("")
    /** SIM 1 number when the device reports one (null otherwise). When present
     *  it is used instead of a typed number. */
    var simNumber by mutableStateOf<String?>(null)
    var phoneLocked by mutableStateOf(false)
    var attendanceMeeting by mutableStateOf<MeetingCard?>(null)
    var attendance by mutableStateOf<List<AttendancePerson>>(emptyList())
    var practice by mutableStateOf<PracticeSheet?>(null)
    var practiceError by mutableStateOf<String?>(null)
    var practiceOpen by mutableStateOf(false)
    // --- Amal list ---
    var amalWeekStart by mutableStateOf<String?>(null)
    var amalLabel by mutableStateOf("")
    /** Keys of the adjacent days. */
    var amalPrevious by mutableStateOf("")
    var amalNext by mutableStateOf("")
    /** The amal lines being edited, as (key, text). */
    var amalLines by mutableStateOf<List<Pair<String, String>>>(emptyList())
    var amalError by mutableStateOf<String?>(null)
    var amalNotice by mutableStateOf<String?>(null)
    var amalBusy by mutableStateOf(false)
    /** The amal report being viewed. */
    var amalReport by mutableStateOf<AmalReport?>(null)
    /** Whose report is open. */
    var amalReportUser by mutableStateOf<String?>(null)
    var amalReportError by mutableStateOf<String?>(null)
    var amalReportBusy by mutableStateOf(false)
    /**
     * Goes up by one on each loadAmalReport call so that only the newest request may write
     * amalReport, amalReportError or amalReportBusy.
     */
    private var amalReportToken = 0

    /**
     * Sent to practiceProgress unchanged; showProgress replaces it and clears the anchor.
     */
    var progressRange by mutableStateOf("week")
    /**
     * Null means no anchor is sent. moveProgress only sets it to values that are not blank.
     */
    var progressAnchor by mutableStateOf<String?>(null)
    var progress by mutableStateOf<PracticeProgress?>(null)
    var progressError by mutableStateOf<String?>(null)


    // --- Seminar the host opened ---
    var selected by mutableStateOf<MeetingCard?>(null)

    // --- Seminar composer/editor state ---
    var editingId by mutableStateOf<String?>(null)
    var saveNote by mutableStateOf<String?>(null)
    var seminarTitle by mutableStateOf("")
    var seminarDescription by mutableStateOf("")
    var seminarDate by mutableStateOf("")
    var seminarTime by mutableStateOf("")
    /**
     * Kept as text for the form fields; saveSeminar parses these with toIntOrNull and falls back
     * to defaults or reports an error.
     */
    var seminarDuration by mutableStateOf("90")
    var seminarMax by mutableStateOf("2000")
    var seminarChat by mutableStateOf(true)
    var seminarQuestions by mutableStateOf(true)
    var seminarLetSpeak by mutableStateOf(true)
    var seminarParticipantVideo by mutableStateOf(false)
    var seminarHostMic by mutableStateOf(true)
    var seminarListenerMic by mutableStateOf(false)
    var seminarWindow by mutableStateOf("15")
    var seminarTimezone by mutableStateOf("Asia/Calcutta")
    var seminarHostCamera by mutableStateOf(false)
    var seminarListenerCamera by mutableStateOf(false)

    /** Day-wise attendance the host opened, and where Back returns. */
    var today by mutableStateOf<TodayAttendance?>(null)
    /**
     * Set by openAttendance to the form that was showing before it opened, so Back goes to the
     * screen the sheet was opened from.
     */
    var attendanceBack by mutableStateOf(Form.Meetings)

    // --- Room state from the controller ---
    val phase: StateFlow<Phase> = controller.phase
    val stage: StateFlow<StageSnapshot> = controller.stage
    val chat: StateFlow<List<ChatLine>> = controller.chat
    val questions: StateFlow<List<QuestionLine>> = controller.questions
    val banner: StateFlow<String?> = controller.banner

    /** A participant joins. With a 6-digit host code they join by name;
     *  otherwise their saved phone session is used. */
    fun listen() {
        // A host code wins over the saved session. For example, passcode "12345" fails with "The
        // host code is 6 digits.", while an empty passcode with no saved account asks for a name
        // and number.
        work {
            val key = passcode.trim()
            if (key.isNotEmpty()) {
                if (key.length != 6) throw ApiException("The host code is 6 digits.")
                // A name that is blank falls back to the saved account's name, and then to an
                // empty string, which the two-character check below rejects.
                val who = name.trim().ifBlank { account?.name.orEmpty() }
                if (who.length < 2) throw ApiException("Enter your name.")
                controller.joinListener(who, code, key, "")
            } else {
                val saved = account ?: throw ApiException("Enter your name and mobile number.")
                controller.joinListener(saved.name, code, "", saved.token)
            }
            error = null
        }
    }

    /** Uses SIM 1's number when the device reports one and locks the phone field. */
    fun applySim(context: Context) {
        val number = SimPhone.readSim1(context)
        simNumber = number
        phoneLocked = number != null
        if (number != null) phone = number
    }

    /** Saves the participant's name and number, opening a new session unless
     *  the stored one already matches, then joins or returns to the form. */
    fun savePhone(thenJoin: Boolean) {
        // A SIM number read by applySim is used ahead of the typed number, so phoneNumber's checks
        // only run when no SIM number is present.
        work {
            val number = simNumber ?: phoneNumber()
            val chosen = name.trim().ifBlank { account?.name.orEmpty() }
            if (chosen.length < 2) throw ApiException("Enter your name.")
            val current = account
            // When the name and number match the stored session, no new session is opened and the
            // existing token is used again.
            if (current != null && current.phone == number && current.name == chosen) {
                name = current.name
                phone = current.phone
                if (thenJoin) {
                    controller.joinListener(current.name, code, "", current.token)
                } else {
                    form = if (invited && code.isNotBlank()) Form.Listen else Form.Home
                }
                return@work
            }
            val session = withContext(Dispatchers.IO) { controller.api.openPhoneSession(number, chosen) }
            // A reply that still wants a name, or that lacks a token or user id, is not saved, so
            // the stored account never holds an empty token.
            if (session.needsName || session.token.isBlank() || session.userId.isBlank()) {
                throw ApiException("Enter your name.")
            }
            val next = AppAccount(session.token, session.name, session.phone, session.userId)
            // The store is written before the in-memory account, so the session on disk is current
            // before anything reads the new account.
            store.write(next)
            account = next
            name = session.name
            phone = session.phone
            error = null
            if (thenJoin) {
                controller.joinListener(next.name, code, "", next.token)
            } else {
                form = if (invited && code.isNotBlank()) Form.Listen else Form.Home
            }
        }
    }

    fun refreshHistory() {
        // Nothing is loaded without a phone session.
        val current = account ?: return
        // AppModelRefreshHistory also refreshes the stored account from the reply. It drops the
        // result if the account was signed out or replaced while loading. A failed load leaves the
        // current history as it is.
        viewModelScope.launch { AppModelRefreshHistory(current, this@AppModel).run() }
    }

    fun refreshPractice(date: String? = null) {
        val current = account ?: return
        viewModelScope.launch {
            try {
                val next = withContext(Dispatchers.IO) { controller.api.practiceSheet(current.token, date) }
                // A reply that arrives after sign-out or an account switch is dropped, and so is
                // its error below.
                if (account?.userId != current.userId) return@launch
                practice = next
                practiceError = null
            } catch (error: Exception) {
                if (account?.userId != current.userId) return@launch
                practiceError = error.message ?: "Could not load the checklist."
            }
        }
    }

    /** Flips one checklist item at once and saves it; a failed save restores the sheet. */
    fun togglePractice(item: Int) {
        val current = account ?: return
        // All checks run before the optimistic flip, so a missing sheet, an unknown item id or a
        // sheet with no date leaves everything as it was.
        val sheet = practice ?: return
        val row = sheet.items.firstOrNull { it.id == item } ?: return
        if (sheet.date.isBlank()) return
        val next = !row.checked
        practice = sheet.toggled(item)
        viewModelScope.launch {
            try {
                // The sheet the server returns replaces the locally flipped copy. On failure, the
                // sheet captured before the flip is put back.
                practice = withContext(Dispatchers.IO) {
                    controller.api.setPracticeCheck(current.token, item, sheet.date, next)
                }
                practiceError = null
                // The progress view reflects checklist state, so it is reloaded when that screen
                // is showing.
                if (form == Form.Progress) refreshProgress()
            } catch (error: Exception) {
                practice = sheet
                practiceError = error.message ?: "Could not save the checklist."
            }
        }
    }

    fun openChecklist() {
        practiceError = null
        form = Form.Checklist
        refreshPractice()
    }

    fun openProgress() {
        progressAnchor = null
        progressError = null
        form = Form.Progress
        refreshProgress()
    }

    fun openAmal() {
        amalError = null
        amalNotice = null
        form = Form.Amal
        loadAmal(null)
    }

    /** Reopens the amal report for its current date and user. */
    fun openAmalReport() {
        amalReportError = null
        form = Form.AmalReport
        // Passes the date of the report already loaded (null before any load) and the same user,
        // so a reopen shows the same report again.
        loadAmalReport(amalReport?.date, amalReportUser)
    }

    fun loadAmalReport(date: String?, userId: String?) {
        amalReportUser = userId
        amalReportToken++
        val token = amalReportToken
        viewModelScope.launch {
            amalReportBusy = true
            amalReportError = null
            try {
                val sheet = withContext(Dispatchers.IO) { controller.api.amalReport(date, userId) }
                // Example: call A gets token 1 and call B gets token 2. If A's reply comes last,
                // it is ignored because amalReportToken is 2, and only B clears the busy flag.
                if (token == amalReportToken) amalReport = sheet
            } catch (error: Exception) {
                if (token == amalReportToken) {
                    amalReportError = error.message ?: "Could not open the amal report."
                }
            } finally {
                if (token == amalReportToken) amalReportBusy = false
            }
        }
    }

    /** Load one week; null opens the current one. */
    fun loadAmal(week: String?) {
        viewModelScope.launch {
            amalBusy = true
            amalError = null
            try {
                // Null asks for the current week. The reply fills the label, the neighbouring keys
                // and the lines, each as a (key, text) pair.
                val loaded = withContext(Dispatchers.IO) { controller.api.amalWeek(week) }
                amalWeekStart = loaded.weekStart
                amalLabel = loaded.dateLabel
                amalPrevious = loaded.previous
                amalNext = loaded.next
                amalLines = loaded.items.map { it.key to it.text }
                amalNotice = null
            } catch (error: Exception) {
                amalError = error.message ?: "Could not open the amal list."
            } finally {
                amalBusy = false
            }
        }
    }

    fun editAmalLine(index: Int, text: String) {
        // Only the text changes; the key stays and the text is cut to 400 characters.
        if (index !in amalLines.indices) return
        amalLines = amalLines.mapIndexed { current, item ->
            if (current == index) item.first to text.take(400) else item
        }
    }

    fun addAmalLine() {
        // At most 12 lines. A new line has an empty key and empty text.
        if (amalLines.size >= 12) return
        amalLines = amalLines + ("" to "")
    }

    fun removeAmalLine(index: Int) {
        // At least one line always stays.
        if (amalLines.size <= 1 || index !in amalLines.indices) return
        amalLines = amalLines.filterIndexed { current, _ -> current != index }
    }

    fun moveAmalLine(index: Int, direction: Int) {
        // Direction is an offset: for example, index 2 with -1 removes the item at 2 and inserts
        // it at 1, swapping it with the one above. Index 0 with -1 gives -1, which is out of
        // range, so nothing moves.
        val destination = index + direction
        if (index !in amalLines.indices || destination !in amalLines.indices) return
        val lines = amalLines.toMutableList()
        val moved = lines.removeAt(index)
        lines.add(destination, moved)
        amalLines = lines
    }

    /** Copies the previous day's amal text into the draft without its keys;
     *  it is only kept once saved. */
    fun usePreviousAmal() {
        val source = amalPrevious
        if (source.isBlank()) return
        viewModelScope.launch {
            amalBusy = true
            try {
                // The previous day's key is passed to amalWeek as its week argument.
                val loaded = withContext(Dispatchers.IO) { controller.api.amalWeek(source) }
                // The notice tells the user the copy is only in the draft until saveAmal is
                // called.
                amalLines = loaded.items.map { "" to it.text }
                amalNotice = "Copied from the previous day. Save to use this list."
                amalError = null
            } catch (error: Exception) {
                amalError = error.message ?: "Could not copy the previous day."
            } finally {
                amalBusy = false
            }
        }
    }

    fun saveAmal() {
        val week = amalWeekStart ?: return
        // Text is trimmed before the check, so a line of spaces counts as empty and blocks the
        // save. An empty list is also refused.
        val lines = amalLines.map { AmalLine(it.first, it.second.trim()) }
        if (lines.isEmpty() || lines.any { it.text.isEmpty() }) {
            amalError = "Write each amal line before saving."
            return
        }
        viewModelScope.launch {
            amalBusy = true
            amalError = null
            try {
                val saved = withContext(Dispatchers.IO) { controller.api.saveAmal(week, lines) }
                // If another week was loaded while saving, the reply is not applied, so that
                // week's lines are not overwritten.
                if (amalWeekStart != week) return@launch
                amalWeekStart = saved.weekStart
                amalLabel = saved.dateLabel
                amalPrevious = saved.previous
                amalNext = saved.next
                // The saved reply replaces the draft, giving copied or new lines the keys the
                // server assigned.
                amalLines = saved.items.map { it.key to it.text }
                amalNotice = "Saved. Participants see this list for this day."
            } catch (error: Exception) {
                amalError = error.message ?: "Could not save the amal list."
            } finally {
                amalBusy = false
            }
        }
    }

    fun showProgress(range: String) {
        progressRange = range
        progressAnchor = null
        refreshProgress()
    }

    fun moveProgress(anchor: String?) {
        if (anchor.isNullOrBlank()) return
        progressAnchor = anchor
        refreshProgress()
    }

    fun refreshProgress() {
        val current = account ?: return
        // Range and anchor are captured here. Below, the reply is applied only if the account,
        // range and anchor all still match, so a reply from an old request cannot overwrite a
        // newer view.
        val range = progressRange
        val anchor = progressAnchor
        viewModelScope.launch {
            try {
                val next = withContext(Dispatchers.IO) { controller.api.practiceProgress(current.token, range, anchor) }
                if (account?.userId == current.userId && progressRange == range && progressAnchor == anchor) {
                    progress = next
                    progressError = null
                }
            } catch (error: Exception) {
                if (account?.userId != current.userId || progressRange != range || progressAnchor != anchor) return@launch
                progressError = error.message ?: "Could not load progress."
            }
        }
    }

    fun signOutPhone() {
        // Unlike changePhone, this keeps the typed phone field and ends on Home.
        invited = false
        name = ""
        clearPhone(Form.Home)
    }

    fun changePhone() {
        // Clears the number and name so the phone form starts empty, and drops any pending join.
        phone = ""
        name = ""
        joiningAfterPhone = false
        clearPhone(Form.Phone)
    }

    private fun clearPhone(next: Form) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Both remote steps are wrapped in runCatching, so a failed logout or guest
                // cleanup never stops the local clearing below.
                account?.let { saved -> runCatching { controller.api.appLogout(saved.token) } }
                runCatching { clearPhoneGuest(this@AppModel) }
            }
            // Local state is always cleared after the IO step, whatever the server replied.
            store.clear()
            account = null
            history = emptyList()
            practice = null
            practiceError = null
            practiceOpen = false
            error = null
            form = next
        }
    }

    /** Load a host's seminar members and show its attendance sheet. */
    fun openAttendance(meeting: MeetingCard) {
        work {
            // The current form is captured before loading. The screen and attendanceBack only
            // change once the members have loaded, so a failure keeps the user where they were,
            // with the error shown.
            val back = form
            attendanceMeeting = meeting
            attendance = withContext(Dispatchers.IO) { controller.api.attendance(meeting.id) }
            selected = meeting
            attendanceBack = back
            form = Form.Attendance
        }
    }

    /** Show today's attendance. */
    fun openTodayAttendance() {
        work {
            // This screen switches first and then loads; if the load fails, today keeps whatever
            // value it had before.
            form = Form.TodayAttendance
            today = withContext(Dispatchers.IO) { controller.api.todayAttendance() }
        }
    }

    /** Tick or untick a member's attendance. */
    fun toggleCheck(person: AttendancePerson) {
        work {
            // Inside work, the return only ends the block, so busy is still reset.
            val meeting = attendanceMeeting ?: return@work
            val checked = !person.checked
            // The local row is changed only after the server accepts the tick, and only that
            // person's entry is copied with the new value.
            withContext(Dispatchers.IO) { controller.api.setAttendance(meeting.id, person.id, checked) }
            attendance = attendance.map {
                if (it.id == person.id) it.copy(checked = checked) else it
            }
        }
    }

    /** An invitation link opened the app; its code names the seminar. */
    fun openInvite(raw: String) {
        val clean = SeminarApi.seminarCode(raw)
        // Codes shorter than four characters after SeminarApi.seminarCode are ignored, and no
        // state changes.
        if (clean.length < 4) return
        code = clean
        passcode = ""
        invited = true
        error = null

        // In a room or waiting, the code is stored but the screen is left alone. A pending notice
        // is acknowledged so the listen form can show.
        when (phase.value) {
            is Phase.InRoom, is Phase.Waiting -> return
            is Phase.Notice -> controller.acknowledge()
            else -> Unit
        }
        if (name.isBlank()) name = account?.name.orEmpty()
        form = Form.Listen
        // Fetch the seminar's title for the invitation.
        viewModelScope.launch {
            try {
                val meeting = withContext(Dispatchers.IO) { controller.api.publicSeminar(clean) }
                // The title or error is applied only if no other invitation has replaced the code
                // in the meantime.
                if (code == clean) inviteTitle = meeting.title
            } catch (e: Exception) {
                if (code == clean) error = e.message
            }
        }
    }

    // ---------- Host transitions ----------

    fun login() = work {
        // Runs in order: the meetings load only after login succeeds, and the form moves to
        // Meetings only after both calls succeed.
        user = withContext(Dispatchers.IO) { controller.api.login(email.trim(), password) }
        meetings = withContext(Dispatchers.IO) { controller.api.meetings() }
        form = Form.Meetings
        error = null
    }

    fun refresh() = work {
        meetings = withContext(Dispatchers.IO) { controller.api.meetings() }
        error = null
    }

    fun beginCreate() {
        editingId = null; saveNote = null; error = null
        // The default date and time are the current moment in the Asia/Kolkata zone, written as
        // yyyy-MM-dd and HH:mm.
        val now = ZonedDateTime.now(ZoneId.of("Asia/Kolkata"))
        seminarTitle = SeminarApi.defaultTitle()
        seminarDescription = ""
        seminarDate = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        seminarTime = now.format(DateTimeFormatter.ofPattern("HH:mm"))
        seminarDuration = "90"; seminarMax = "2000"; seminarChat = true
        seminarQuestions = true; seminarLetSpeak = true; seminarParticipantVideo = false
        seminarHostMic = true; seminarListenerMic = false
        seminarHostCamera = false; seminarListenerCamera = false
        seminarTimezone = "Asia/Calcutta"; seminarWindow = "15"; form = Form.CreateSeminar
    }

    fun beginEdit(meeting: MeetingCard) {
        editingId = meeting.id; saveNote = null; error = null
        seminarTitle = meeting.title; seminarDescription = meeting.description
        seminarDate = SeminarApi.localDate(meeting.scheduledAt)
        seminarTime = SeminarApi.localTime(meeting.scheduledAt)
        seminarDuration = meeting.durationMinutes.toString()
        seminarMax = meeting.maxParticipants.toString()
        seminarChat = meeting.allowChat; seminarQuestions = meeting.allowQuestions
        seminarLetSpeak = meeting.allowListenerSpeak
        seminarParticipantVideo = meeting.allowParticipantVideo
        seminarHostMic = meeting.hostMicrophone; seminarListenerMic = meeting.attendeeMicrophone
        seminarHostCamera = meeting.hostCamera; seminarListenerCamera = meeting.attendeeCamera
        // Both branches give Asia/Calcutta, so the editor always shows that zone whatever the
        // meeting stored.
        seminarTimezone =
            if (meeting.timezone == "Asia/Calcutta") meeting.timezone else "Asia/Calcutta"
        seminarWindow = meeting.joinWindowMinutes.toString(); form = Form.CreateSeminar
    }

    fun openSeminar(meeting: MeetingCard) {
        selected = meeting; saveNote = null; error = null; form = Form.SeminarDetail
    }

    fun saveSeminar(asDraft: Boolean) = work {
        val title = seminarTitle.trim()
        if (title.length < 3) throw ApiException("Title needs at least 3 characters.")
        // The regexes only check the shape. For example, "24:00" passes but fails the range check
        // below with "Enter a real time."
        if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(seminarDate)) throw ApiException("Enter the date as YYYY-MM-DD.")
        if (!Regex("\\d{2}:\\d{2}").matches(seminarTime)) throw ApiException("Enter the time as HH:MM.")
        val parts = seminarTime.split(":")
        if ((parts[0].toIntOrNull() ?: -1) !in 0..23 || (parts[1].toIntOrNull() ?: -1) !in 0..59)
            throw ApiException("Enter a real time.")

        // A duration or join window that is not a number silently becomes 90 or 15. A maximum that
        // is not a number is an error, and "2500" fails the 1..2000 range.
        val duration = seminarDuration.toIntOrNull() ?: 90
        val maximum = seminarMax.toIntOrNull() ?: throw ApiException("Enter how many people can join.")
        if (maximum !in 1..2000) throw ApiException("Maximum participants must be between 1 and 2000.")
        val window = seminarWindow.toIntOrNull() ?: 15
        val zone = if (seminarTimezone == "Asia/Calcutta") seminarTimezone else "Asia/Calcutta"

        // The date and time are joined as the date, the letter T and the time, and sent as local
        // time together with the zone.
        val snapshot = JSONObject()
            .put("title", title).put("description", seminarDescription.trim())
            .put("scheduledLocal", "${seminarDate}T${seminarTime}")
            .put("timezone", zone).put("maxParticipants", maximum)
            .put("allowChat", seminarChat).put("allowQuestions", seminarQuestions)
            .put("allowListenerSpeak", seminarLetSpeak)
            .put("allowParticipantVideo", seminarParticipantVideo)
            .put("hostCamera", seminarHostCamera).put("hostMicrophone", seminarHostMic)
            .put("attendeeCamera", seminarListenerCamera).put("attendeeMicrophone", seminarListenerMic)
            .put("durationMinutes", duration).put("joinWindowMinutes", window)

        val editing = editingId
        // editingId is null after beginCreate, and it holds the meeting's id after beginEdit or an
        // earlier save.
        val meeting = withContext(Dispatchers.IO) { AppModelSaveSeminarSaved(editing, snapshot, asDraft, this@AppModel).run() }
        meetings = withContext(Dispatchers.IO) { controller.api.meetings() }
        // The entry from the reloaded list is preferred; the saved meeting is used when the list
        // does not contain it.
        selected = meetings.firstOrNull { it.id == meeting.id } ?: meeting
        saveNote = if (meeting.status == "DRAFT") "Draft saved." else "Seminar scheduled."
        // After a save, the editor keeps the saved id, so the next save of the same form targets
        // that meeting.
        editingId = meeting.id; form = Form.SeminarDetail
    }

    fun letSpeak(identity: String, speak: Boolean) {
        work { RoomController.setFloor(identity, speak) }
    }

    fun letVideo(identity: String, video: Boolean) {
        work { RoomController.setVideo(identity, video) }
    }

    fun cancelSelected() = work {
        val meeting = selected ?: return@work
        // Only DRAFT or SCHEDULED seminars can be cancelled.
        if (meeting.status != "DRAFT" && meeting.status != "SCHEDULED")
            throw ApiException("This seminar can no longer be cancelled.")
        withContext(Dispatchers.IO) { controller.api.cancelMeeting(meeting.id) }
        meetings = withContext(Dispatchers.IO) { controller.api.meetings() }
        // Can become null if the reloaded list no longer contains the cancelled seminar.
        selected = meetings.firstOrNull { it.id == meeting.id }
        saveNote = "Seminar cancelled."
    }

    fun open(meeting: MeetingCard) = work {
        controller.openHost(meeting)
        error = null
    }

    fun logout() {
        // The server logout runs in the background; local host state is cleared at once, whether
        // or not that call succeeds.
        viewModelScope.launch(Dispatchers.IO) { controller.api.logout() }
        user = null
        meetings = emptyList()
        form = Form.Home
    }

    // ---------- Seminar ----------

    fun leave() { confirmLeave = false; controller.leave() }
    fun end() { confirmEnd = false; controller.endForEveryone() }

    fun send() {
        val text = draft.trim()
        // The sending flag stops a second send while one is in progress.
        if (text.isEmpty() || sending) return
        sending = true
        viewModelScope.launch {
            // The controller returns null on success or a message on failure. The draft is cleared
            // only on success, so a failed message can be sent again.
            val failure = if (asking) controller.sendQuestion(text) else controller.sendChat(text)
            sending = false
            if (failure == null) { draft = ""; error = null } else error = failure
        }
    }

    /** Dismiss a notice and return to the fitting screen; a notice that allows
     *  rejoining goes back to the listen form while a code is known. */
    fun dismissNotice() {
        // Read before acknowledge is called, while the phase still holds the notice being
        // dismissed.
        val rejoin = (phase.value as? Phase.Notice)?.rejoin ?: false
        controller.acknowledge()
        when {
            // A signed-in host always goes back to Meetings, even when the notice allows
            // rejoining.
            user != null -> form = Form.Meetings

            rejoin && code.isNotBlank() -> form = Form.Listen

            else -> {
                invited = false
                form = Form.Home
            }
        }
    }

    // =============================================================

    private fun phoneNumber(): String {
        // Example: "098765 43210" loses its space, becomes "09876543210", has its leading zeros
        // trimmed to "9876543210" (ten digits) and is returned as "+919876543210". "+44 20" gives
        // "+4420", which is shorter than 8 and fails.
        val input = phone.trim().replace(" ", "").replace("-", "")
        if (input.startsWith("+")) {
            if (input.length < 8) throw ApiException("Enter a valid mobile number.")
            return input
        }
        val local = input.trimStart('0')
        if (local.length < 10) throw ApiException("Enter the mobile number.")
        return "+91$local"
    }

    /**
     * Runs the block in viewModelScope with busy set. Any exception's message goes to error, or a
     * generic text if it has none, and busy is always reset in finally.
     */
    private fun work(block: suspend () -> Unit) {
        viewModelScope.launch {
            busy = true; error = null
            try { block() } catch (e: Exception) { error = e.message ?: "Something went wrong." }
            finally { busy = false }
        }
    }
}
