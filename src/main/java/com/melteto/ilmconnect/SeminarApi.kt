/*
 * Wraps the seminar server's JSON-over-HTTP endpoints as blocking calls that return the app's data
 * classes. Each public method builds a path and, for writes, a JSON body, then hands them to call,
 * which sends them through one OkHttp client whose in-memory cookie jar is shared by every
 * request. A parse helper then maps the reply with opt* reads, so missing fields become defaults
 * rather than errors. Host-console calls depend on the cookie that login leaves in the jar, while
 * attendee-app calls pass the token from openPhoneSession or openAppSession as a bearer header.
 * execute() blocks the calling thread until the reply arrives.
 */
package com.melteto.ilmconnect

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the webinar API: a cookie session for the host console and a
 * bearer token for the attendee app.
 */
class SeminarApi {
    /**
     * Holds the host login cookie and any guest cookie. Every request made through client reads
     * from it, and clear and clearGuest edit it directly.
     */
    private val cookies = MemoryCookies()
    /**
     * A single client serves all calls: 20 seconds to connect and 40 seconds to read a reply.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(cookies)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .build()

    /**
     * Forgets every cookie locally without telling the server; logout is the call that also
     * notifies the server.
     */
    fun clear() = cookies.clear()
    /**
     * Removes cookies named seminar_guest on any domain or path, so the host login cookie
     * survives.
     */
    fun clearGuest() = cookies.drop("seminar_guest")

    /**
     * The email is trimmed but the password is sent exactly as typed. The session cookie arrives
     * through the jar. A reply without a user object throws a JSONException, and missing name or
     * role fall back to Host and ADMIN.
     */
    fun login(email: String, password: String): HostUser {
        val body = JSONObject().put("email", email.trim()).put("password", password)
        val user = call("POST", "/api/auth/login", body).getJSONObject("user")
        return HostUser(user.optString("name", "Host"), user.optString("role", "ADMIN"))
    }

    fun logout() {
        try {
            call("POST", "/api/auth/logout", JSONObject())
        } catch (_: Exception) {
            // The local cookie still needs to be forgotten even if the network fails.
        }
        clear()
    }

    /**
     * Asks for one page of at most 50 meetings and fetches no more. A reply without a data array
     * throws.
     */
    fun meetings(): List<MeetingCard> {
        val data = call("GET", "/api/meetings?pageSize=50").getJSONArray("data")
        return (0 until data.length()).map { parseMeeting(data.getJSONObject(it)) }
    }

    /**
     * Returns the meeting as the server echoes it back, not the body that was sent.
     */
    fun createMeeting(body: JSONObject): MeetingCard = parseMeeting(call("POST", "/api/meetings", body))

    fun updateMeeting(id: String, body: JSONObject): MeetingCard =
        parseMeeting(call("PATCH", "/api/meetings/$id", body))

    fun cancelMeeting(id: String) {
        call("POST", "/api/meetings/$id/cancel", JSONObject())
    }

    /**
     * id is the only required field, since getString throws when it is absent. scheduledAt is kept
     * raw for editing and also formatted into whenLabel. Numeric fields fall back to 90 minutes,
     * 2000 participants and a 15-minute window. A blank timezone falls back just like a missing
     * one.
     */
    private fun parseMeeting(row: JSONObject) = MeetingCard(
        id = row.getString("id"),
        title = row.optString("title", "Seminar"),
        status = row.optString("status", ""),
        joinState = row.optString("joinState", ""),
        whenLabel = formatWhen(row.optString("scheduledAt")),
        allowChat = row.optBoolean("allowChat"),
        allowQuestions = row.optBoolean("allowQuestions"),
        allowListenerSpeak = flag(row, "allowListenerSpeak"),
        allowParticipantVideo = flag(row, "allowParticipantVideo", false),
        hostMicrophone = row.optBoolean("hostMicrophone"),
        description = row.optString("description"),
        meetingCode = row.optString("meetingCode"),
        scheduledAt = row.optString("scheduledAt"),
        durationMinutes = row.optInt("durationMinutes", 90),
        maxParticipants = row.optInt("maxParticipants", 2000),
        joinWindowMinutes = row.optInt("joinWindowMinutes", 15),
        attendeeMicrophone = row.optBoolean("attendeeMicrophone"),
        speakerPasscode = row.optString("speakerPasscode"),
        timezone = row.optString("timezone", "Asia/Calcutta").ifBlank { "Asia/Calcutta" },
        hostCamera = row.optBoolean("hostCamera"),
        attendeeCamera = row.optBoolean("attendeeCamera")
    )

    /** A flag the server may leave out; absent, it takes the given default. */
    private fun flag(row: JSONObject, key: String, default: Boolean = true): Boolean = row.optBoolean(key, default)

    /**
     * Sent with no bearer token, though any cookies in the jar still go along. It reads only the
     * subset of meeting fields an attendee needs. allowListenerSpeak defaults to true and
     * allowParticipantVideo to false, as in parseMeeting.
     */
    fun publicSeminar(code: String): PublicSeminar {
        val row = call("GET", "/api/join/$code")
        return PublicSeminar(
            title = row.optString("title", "Seminar"),
            status = row.optString("status", ""),
            joinState = row.optString("joinState", ""),
            allowChat = row.optBoolean("allowChat"),
            allowQuestions = row.optBoolean("allowQuestions"),
            allowListenerSpeak = flag(row, "allowListenerSpeak"),
            allowParticipantVideo = flag(row, "allowParticipantVideo", false),
            hostMicrophone = row.optBoolean("hostMicrophone"),
            attendeeMicrophone = row.optBoolean("attendeeMicrophone")
        )
    }

    /**
     * name is sent only when it is non-blank, and trimmed. When the reply sets needsName, the
     * phone comes from the top level because user may be absent; otherwise it comes from user. A
     * typical flow calls once with a null name, gets needsName true, then calls again with the
     * name. A missing token yields an empty string.
     */
    fun openPhoneSession(phone: String, name: String?): AppSessionResult {
        val body = JSONObject().put("phone", phone)
        if (!name.isNullOrBlank()) body.put("name", name.trim())
        val json = call("POST", "/api/app/phone", body)
        val user = json.optJSONObject("user")
        val needsName = json.optBoolean("needsName")
        return AppSessionResult(
            needsName = needsName,
            token = json.optString("token"),
            userId = user?.optString("id").orEmpty(),
            name = user?.optString("name").orEmpty(),
            phone = if (needsName) json.optString("phone") else user?.optString("phone").orEmpty()
        )
    }

    /**
     * Follows the same flow as openPhoneSession, but the identity comes from idToken instead of a
     * phone number.
     */
    fun openAppSession(idToken: String, name: String?): AppSessionResult {
        val body = JSONObject().put("idToken", idToken)
        if (!name.isNullOrBlank()) body.put("name", name.trim())
        val json = call("POST", "/api/app/session", body)
        val user = json.optJSONObject("user")
        val needsName = json.optBoolean("needsName")
        return AppSessionResult(
            needsName = needsName,
            token = json.optString("token"),
            userId = user?.optString("id").orEmpty(),
            name = user?.optString("name").orEmpty(),
            phone = if (needsName) json.optString("phone") else user?.optString("phone").orEmpty()
        )
    }

    /** Ends the participant's app session on the server. */
    fun appLogout(token: String) {
        // The token goes in the Authorization header, not the body.
        call("POST", "/api/app/logout", JSONObject(), token)
    }

    /**
     * Each visit's label uses joinedAt, or scheduledAt when joinedAt is blank. If both are blank,
     * formatWhen gets an empty string and returns it unchanged. The reply's token is passed
     * through unchanged.
     */
    fun appHistory(token: String): AppHistory {
        val json = call("GET", "/api/app/history", bearer = token)
        val list = json.optJSONArray("seminars") ?: JSONArray()
        val seminars = (0 until list.length()).map { index ->
            val item = list.getJSONObject(index)
            SeminarVisit(
                meetingId = item.optString("meetingId"),
                title = item.optString("title", "Seminar"),
                whenLabel = formatWhen(item.optString("joinedAt").ifBlank { item.optString("scheduledAt") }),
                checked = item.optBoolean("checked")
            )
        }
        return AppHistory(
            name = json.optString("name"),
            phone = json.optString("phone"),
            token = json.optString("token"),
            seminars = seminars
        )
    }

    /**
     * A blank date omits the query, so the server picks the day. A non-blank date is appended as
     * given.
     */
    fun practiceSheet(token: String, date: String? = null): PracticeSheet {
        val query = if (date.isNullOrBlank()) "" else "?date=$date"
        return parsePractice(call("GET", "/api/app/checklist$query", bearer = token))
    }

    /**
     * range is always sent. anchor is trimmed and added as a second parameter only when it is
     * non-blank.
     */
    fun practiceProgress(token: String, range: String, anchor: String?): PracticeProgress {
        val anchorParam = if (anchor.isNullOrBlank()) "" else "&anchor=${anchor.trim()}"
        return parseProgress(
            call("GET", "/api/app/checklist/progress?range=$range$anchorParam", bearer = token)
        )
    }

    /**
     * org.json's optString turns a JSON null into the text "null", so next is checked with isNull
     * first. next becomes null when it is absent, null or blank, while previous stays a plain
     * string.
     */
    private fun parseProgress(json: JSONObject): PracticeProgress {
        val practices = json.optJSONArray("practices") ?: JSONArray()
        val buckets = json.optJSONArray("buckets") ?: JSONArray()
        return PracticeProgress(
            range = json.optString("range", "week"),
            label = json.optString("label"),
            anchor = json.optString("anchor"),
            previous = json.optString("previous"),
            next = if (json.isNull("next")) null else json.optString("next").takeIf { it.isNotBlank() },
            done = json.optInt("done"),
            possible = json.optInt("possible"),
            practices = (0 until practices.length()).map { i ->
                val item = practices.getJSONObject(i)
                ProgressPractice(item.optInt("id"), item.optString("name"), item.optInt("done"), item.optInt("possible"))
            },
            buckets = (0 until buckets.length()).map { i ->
                val item = buckets.getJSONObject(i)
                ProgressBucket(item.optString("label"), item.optInt("done"), item.optInt("possible"))
            }
        )
    }

    /**
     * date falls back to weekStart, and a null or absent next becomes an empty string. With
     * todayIndex 2 and checks [true,false,true], an item with no checked key reads true. An index
     * past the end reads false.
     */
    private fun parsePractice(json: JSONObject): PracticeSheet {
        val items = json.optJSONArray("items") ?: JSONArray()
        val todayIndex = json.optInt("todayIndex")
        return PracticeSheet(
            json.optString("organization"),
            json.optString("arabic"),
            json.optString("transliteration"),
            json.optString("date").ifBlank { json.optString("weekStart") },
            json.optString("dateLabel"),
            json.optString("previous"),
            if (json.isNull("next")) "" else json.optString("next"),
            (0 until items.length()).map { index ->
                val item = items.getJSONObject(index)
                val checks = item.optJSONArray("checks") ?: JSONArray()
                // Prefer an explicit flag; otherwise read today's slot from the week's checks.
                val checked = if (item.has("checked")) item.optBoolean("checked") else checks.optBoolean(todayIndex)
                PracticeItem(item.optInt("id"), item.optString("text"), checked)
            }
        )
    }

    /**
     * Returns the whole sheet as re-read from the reply, so callers can replace their copy instead
     * of patching one item.
     */
    fun setPracticeCheck(token: String, item: Int, date: String, checked: Boolean): PracticeSheet {
        val body = JSONObject().put("item", item).put("date", date).put("checked", checked)
        return parsePractice(call("POST", "/api/app/checklist", body, token))
    }

    /**
     * Goes to the cookie-session checklist route with no bearer token, unlike practiceSheet. A
     * blank weekStart omits the query.
     */
    fun amalWeek(weekStart: String?): AmalWeek {
        val query = if (weekStart.isNullOrBlank()) "" else "?date=$weekStart"
        return parseAmal(call("GET", "/api/checklist$query"))
    }

    /**
     * Only non-blank parameters are joined. With both present the query is ?date=…&userId=…; with
     * neither there is no question mark.
     */
    fun amalReport(date: String?, userId: String?): AmalReport {
        val parts = mutableListOf<String>()
        if (!date.isNullOrBlank()) parts += "date=$date"
        if (!userId.isNullOrBlank()) parts += "userId=$userId"
        val query = if (parts.isEmpty()) "" else "?" + parts.joinToString("&")
        return parseAmalReport(call("GET", "/api/amal/report$query"))
    }

    /**
     * Every array and the summary default to empty, so a bare reply still builds a report full of
     * zeros. streak is null when it is absent or JSON null, which keeps "no streak" apart from a
     * streak of 0. userId is null when it is null or blank.
     */
    private fun parseAmalReport(json: JSONObject): AmalReport {
        val users = json.optJSONArray("users") ?: JSONArray()
        val lines = json.optJSONArray("lines") ?: JSONArray()
        val rows = json.optJSONArray("rows") ?: JSONArray()
        val trend = json.optJSONArray("trend") ?: JSONArray()
        val summary = json.optJSONObject("summary") ?: JSONObject()
        return AmalReport(
            date = json.optString("date"),
            dateLabel = json.optString("dateLabel"),
            previous = json.optString("previous"),
            next = if (json.isNull("next")) "" else json.optString("next"),
            started = json.optBoolean("started"),
            userId = if (json.isNull("userId")) null else json.optString("userId").takeIf { it.isNotBlank() },
            streak = if (json.has("streak") && !json.isNull("streak")) json.optInt("streak") else null,
            streakFull = json.optBoolean("streakFull"),
            users = (0 until users.length()).map { i ->
                val item = users.getJSONObject(i)
                AmalReportUser(item.optString("id"), item.optString("name"), item.optString("phone"))
            },
            lines = (0 until lines.length()).map { i ->
                val item = lines.getJSONObject(i)
                AmalReportLine(
                    item.optString("key"), item.optString("text"), item.optString("label"),
                    item.optInt("done"), item.optInt("possible"), item.optInt("percent")
                )
            },
            summary = AmalReportSummary(
                participants = summary.optInt("participants"),
                completed = summary.optInt("completed"),
                partial = summary.optInt("partial"),
                missed = summary.optInt("missed"),
                ticks = summary.optInt("ticks"),
                possible = summary.optInt("possible"),
                percent = summary.optInt("percent")
            ),
            rows = (0 until rows.length()).map { i ->
                val item = rows.getJSONObject(i)
                // Each row's checks become booleans by position, and entries that are not booleans
                // read as false.
                val checks = item.optJSONArray("checks") ?: JSONArray()
                AmalReportRow(
                    item.optString("id"), item.optString("name"), item.optString("phone"),
                    item.optInt("done"), item.optInt("possible"),
                    (0 until checks.length()).map { c -> checks.optBoolean(c) }
                )
            },
            trend = (0 until trend.length()).map { i ->
                val item = trend.getJSONObject(i)
                AmalReportDay(
                    item.optString("date"), item.optString("label"),
                    item.optInt("ticks"), item.optInt("possible"),
                    item.optInt("completed"), item.optInt("percent")
                )
            }
        )
    }

    /**
     * Text is trimmed. A line with a null or blank key is sent as text only, while a line with a
     * key keeps it. The returned week is parsed from the reply.
     */
    fun saveAmal(weekStart: String, items: List<AmalLine>): AmalWeek {
        val array = JSONArray()
        items.forEach { line ->
            val entry = JSONObject().put("text", line.text.trim())
            if (!line.key.isNullOrBlank()) entry.put("key", line.key)
            array.put(entry)
        }
        return parseAmal(call("PUT", "/api/checklist", JSONObject().put("date", weekStart).put("items", array)))
    }

    /**
     * weekStart prefers date and falls back to weekStart, matching parsePractice. A null next
     * becomes an empty string.
     */
    private fun parseAmal(json: JSONObject): AmalWeek {
        val items = json.optJSONArray("items") ?: JSONArray()
        return AmalWeek(
            weekStart = json.optString("date").ifBlank { json.optString("weekStart") },
            dateLabel = json.optString("dateLabel"),
            previous = json.optString("previous"),
            next = if (json.isNull("next")) "" else json.optString("next"),
            items = (0 until items.length()).map { index ->
                val item = items.getJSONObject(index)
                AmalLine(item.optString("key"), item.optString("text"))
            }
        )
    }

    /**
     * Each row must carry an id. A missing or blank name shows as Guest, and a missing data array
     * gives an empty list.
     */
    fun attendance(meetingId: String): List<AttendancePerson> {
        val data = call("GET", "/api/meetings/$meetingId/attendance").optJSONArray("data") ?: JSONArray()
        return (0 until data.length()).map { index ->
            val row = data.getJSONObject(index)
            AttendancePerson(
                id = row.getString("id"),
                name = row.optString("name", "Guest").ifBlank { "Guest" },
                phone = row.optString("phone"),
                checked = row.optBoolean("checked")
            )
        }
    }

    /**
     * A missing data object yields an empty result with total 0. A JSON null phone becomes an
     * empty string instead of the text "null".
     */
    fun todayAttendance(): TodayAttendance {
        val data = call("GET", "/api/attendance/today").optJSONObject("data") ?: JSONObject()
        val groups = data.optJSONArray("sessions") ?: JSONArray()
        val sessions = (0 until groups.length()).map { index ->
            val group = groups.getJSONObject(index)
            val people = group.optJSONArray("people") ?: JSONArray()
            TodaySession(
                title = group.optString("title", "Seminar"),
                status = group.optString("status"),
                people = (0 until people.length()).map { position ->
                    val person = people.getJSONObject(position)
                    TodayPerson(
                        name = person.optString("name", "Guest").ifBlank { "Guest" },
                        phone = if (person.isNull("phone")) "" else person.optString("phone"),
                        joinedAt = person.optString("joinedAt")
                    )
                }
            )
        }
        return TodayAttendance(
            dateLabel = data.optString("dateLabel"),
            total = data.optInt("total"),
            sessions = sessions
        )
    }

    fun setAttendance(meetingId: String, attendeeId: String, checked: Boolean) {
        call("POST", "/api/meetings/$meetingId/attendance/$attendeeId", JSONObject().put("checked", checked))
    }

    /**
     * A blank passcode is left out, and a non-blank one is trimmed. appToken goes as a bearer
     * while the remaining cookies still go along.
     */
    fun joinSession(code: String, name: String, passcode: String, appToken: String) {
        // Forget any earlier guest session before joining with the app token.
        clearGuest()
        val body = JSONObject().put("name", name.trim())
        if (passcode.isNotBlank()) body.put("passcode", passcode.trim())
        call("POST", "/api/join/$code/session", body, appToken)
    }

    /**
     * Sent with an empty body and no bearer, so it relies on whatever cookies the jar holds. token
     * throws if the reply lacks token or url.
     */
    fun joinToken(code: String): LiveToken = token(call("POST", "/api/join/$code/token", JSONObject()))

    fun hostToken(meetingId: String): LiveToken =
        token(call("POST", "/api/meetings/$meetingId/token", JSONObject()))

    /**
     * A host seat addresses the meeting by meetingId, and every other seat addresses it by join
     * code.
     */
    fun setFloor(session: LiveSession, identity: String, speak: Boolean) {
        val path = if (session.seat == Seat.HOST) "/api/meetings/${session.meetingId}/floor"
        else "/api/join/${session.code}/floor"
        call("POST", path, JSONObject().put("identity", identity).put("speak", speak))
    }

    fun setVideo(session: LiveSession, identity: String, video: Boolean) {
        val path = if (session.seat == Seat.HOST) "/api/meetings/${session.meetingId}/video"
        else "/api/join/${session.code}/video"
        call("POST", path, JSONObject().put("identity", identity).put("video", video))
    }

    fun startMeeting(meetingId: String) {
        call("POST", "/api/meetings/$meetingId/start", JSONObject())
    }

    fun endMeeting(meetingId: String) {
        call("POST", "/api/meetings/$meetingId/end", JSONObject())
    }

    fun leave(code: String) {
        call("POST", "/api/join/$code/leave", JSONObject())
    }

    /**
     * Listeners report nothing. Otherwise meetingId wins over code whatever the seat, and if both
     * are null nothing is sent.
     */
    fun noteVoice(session: LiveSession, quality: String) {
        if (session.seat == Seat.LISTENER) return
        val path = when {
            session.meetingId != null -> "/api/meetings/${session.meetingId}/voice"
            session.code != null -> "/api/join/${session.code}/voice"
            else -> return
        }
        call("POST", path, JSONObject().put("quality", quality))
    }

    // ---- Chat & questions ----

    fun chat(session: LiveSession): List<ChatLine> {
        // Entries that are not objects or have no id come back null from chatLine, and mapNotNull
        // drops them.
        val data = call("GET", session.chatPath).optJSONArray("data") ?: JSONArray()
        return (0 until data.length()).mapNotNull { chatLine(data.optJSONObject(it), session.identity) }
    }

    /**
     * Returns null when the reply has no message object or the message has no id.
     */
    fun postChat(session: LiveSession, text: String): ChatLine? {
        val json = call("POST", session.chatPath, JSONObject().put("body", text))
        return chatLine(json.optJSONObject("message"), session.identity)
    }

    fun questions(session: LiveSession): List<QuestionLine> {
        val data = call("GET", session.questionPath).optJSONArray("data") ?: JSONArray()
        return (0 until data.length()).mapNotNull { questionLine(data.optJSONObject(it), session.identity) }
    }

    fun postQuestion(session: LiveSession, text: String): QuestionLine? {
        val json = call("POST", session.questionPath, JSONObject().put("question", text))
        return questionLine(json.optJSONObject("question"), session.identity)
    }

    /**
     * The non-blank check on self stops a blank identity from matching rows whose senderIdentity
     * is also missing, because both would read as empty strings.
     */
    fun chatLine(row: JSONObject?, self: String): ChatLine? {
        row ?: return null
        val id = row.optString("id").ifBlank { return null }
        return ChatLine(
            id = id,
            name = row.optString("senderName", "Guest").ifBlank { "Guest" },
            body = row.optString("body", ""),
            mine = self.isNotBlank() && row.optString("senderIdentity") == self,
            at = row.optString("createdAt", "")
        )
    }

    /**
     * Follows the same rules as chatLine, but the name comes from attendeeName. Blank names show
     * as Guest.
     */
    fun questionLine(row: JSONObject?, self: String): QuestionLine? {
        row ?: return null
        val id = row.optString("id").ifBlank { return null }
        return QuestionLine(
            id = id,
            name = row.optString("attendeeName", "Guest").ifBlank { "Guest" },
            question = row.optString("question", ""),
            status = row.optString("status", ""),
            at = row.optString("createdAt", ""),
            mine = self.isNotBlank() && row.optString("senderIdentity") == self
        )
    }

    fun moderateQuestion(meetingId: String, questionId: String, status: String) {
        call("POST", "/api/meetings/$meetingId/questions/$questionId", JSONObject().put("status", status))
    }

    /**
     * token and url are required and throw if absent. identity defaults to empty and role to
     * ATTENDEE.
     */
    private fun token(json: JSONObject) = LiveToken(
        token = json.getString("token"),
        url = json.getString("url"),
        identity = json.optString("identity", ""),
        role = json.optString("role", "ATTENDEE")
    )

    /**
     * Every non-GET caller passes a JSONObject, even an empty one, because OkHttp requires a body
     * for POST, PUT and PATCH. A GET never carries one, since OkHttp rejects a GET with a body. A
     * non-2xx reply throws ApiException with the server's message and status code. An empty
     * success body becomes an empty object, so opt reads give defaults. A body that is not a JSON
     * object throws.
     */
    private fun call(method: String, path: String, json: JSONObject? = null, bearer: String? = null): JSONObject {
        val body = json?.toString()?.toRequestBody(JSON)
        val builder = Request.Builder()
            .url("$BASE$path")
            .header("Accept", "application/json")
            .header("User-Agent", "IlmConnect-Android")
        if (!bearer.isNullOrBlank()) builder.header("Authorization", "Bearer $bearer")
        builder.method(method, if (method == "GET") null else body)
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(errorMessage(text), response.code)
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /**
     * Reads error.message from the reply. Falls back to the generic text when the body is not
     * JSON, has no error object, or that object has no message.
     */
    private fun errorMessage(text: String): String = try {
        JSONObject(text).getJSONObject("error").optString("message", "Something went wrong.")
    } catch (_: Exception) {
        "Something went wrong."
    }

    /**
     * Cookies live only in memory, so a new process starts logged out. Saving a cookie first
     * removes any with the same name, domain and path, so logging in twice leaves one cookie.
     */
    private class MemoryCookies : CookieJar {
        private val store = mutableListOf<Cookie>()
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            cookies.forEach { cookie ->
                store.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
                store += cookie
            }
        }
        /**
         * Cookie.matches checks domain, path and secure-only before a cookie is sent.
         */
        override fun loadForRequest(url: HttpUrl): List<Cookie> = store.filter { it.matches(url) }
        fun clear() = store.clear()
        /**
         * Returns true when at least one cookie was removed.
         */
        fun drop(name: String): Boolean = store.removeAll { it.name == name }
    }

    companion object {
        /** The server; the system property ilmconnect.api points the app at another one. */
        val BASE: String get() = System.getProperty("ilmconnect.api") ?: "https://seminars.example"
        /**
         * The content type for every request body, with the charset stated explicitly.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()

        // Timestamps are shown in Asia/Kolkata time rather than the device's zone.
        private val WHEN =
            DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm").withZone(ZoneId.of("Asia/Kolkata"))

        /**
         * Instant.parse accepts only ISO-8601 instants with an offset or Z. Anything else,
         * including an empty string, is returned unchanged.
         */
        fun formatWhen(iso: String): String = try {
            WHEN.format(Instant.parse(iso))
        } catch (_: Exception) {
            iso
        }

        /**
         * Returns an empty string on bad input, unlike formatWhen.
         */
        fun localDate(iso: String): String =
            localPart(iso, "yyyy-MM-dd")

        fun localTime(iso: String): String =
            localPart(iso, "HH:mm")

        private fun localPart(iso: String, pattern: String): String = try {
            DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.of("Asia/Kolkata")).format(Instant.parse(iso))
        } catch (_: Exception) {
            ""
        }

        /**
         * Uses the full weekday name and the current instant in the same zone as the other
         * formatters.
         */
        fun defaultTitle(): String =
            DateTimeFormatter.ofPattern("EEEE dd/MM/yyyy").withZone(ZoneId.of("Asia/Kolkata")).format(Instant.now())

        /**
         * Takes either a bare code or a pasted link. For …/join/AB12?x=1 the regex captures AB12.
         * For c/XY9?z it falls back to the last segment before the query, XY9, and plain XY9 is
         * returned trimmed.
         */
        fun seminarCode(raw: String): String {
            val trimmed = raw.trim()
            Regex("/join/([A-Za-z0-9]+)").find(trimmed)?.let { return it.groupValues[1] }
            return trimmed.substringAfterLast("/").substringBefore("?").trim()
        }
    }
}
