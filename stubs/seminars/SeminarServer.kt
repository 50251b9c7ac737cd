// Stand-in for the seminar web service at SeminarApi.BASE, which can't be had here: the endpoints
// SeminarApi calls, JSON in and out as SeminarApi writes and reads it, state in memory. Hosts and
// the first amal list come from seed.json. On its own: main(port, seed file); in tests:
// SeminarServer().start(0). Binds 127.0.0.1 only.
package seminars

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.Locale
import java.util.TreeMap
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SeminarServer(seedFile: File = File("stubs/seminars/seed.json")) {
    private val seed = JSONObject(seedFile.readText())
    private val zone = ZoneId.of("Asia/Kolkata")
    private var http: HttpServer? = null
    private var ids = 0

    /** The address the app is pointed at (SeminarApi's ilmconnect.api setting). */
    val url: String get() = "http://127.0.0.1:${http!!.address.port}"

    private class Fail(val status: Int, message: String) : Exception(message)
    private class Host(val id: String, val name: String, val role: String)
    private class User(val id: String, var name: String, val phone: String)
    private class Attendee(val id: String, var name: String, val phone: String, val userId: String?, var joinedAt: Instant) {
        var checked = false
    }
    private class Guest(val identity: String, val meeting: Meeting, val attendee: Attendee)
    private class Seat(val meeting: Meeting, val identity: String, val name: String, val host: Boolean, val speaker: Boolean)
    private class Line(val key: String, val text: String)
    private data class Tick(val userId: String, val date: LocalDate, val key: String)
    private class Meeting(val id: String, val hostId: String, val code: String, val passcode: String, var status: String) {
        val fields = JSONObject()
        val speaking = linkedSetOf<String>()
        val video = linkedSetOf<String>()
        val chat = mutableListOf<JSONObject>()
        val questions = mutableListOf<JSONObject>()
        val voice = mutableListOf<String>()
        val attendees = mutableListOf<Attendee>()
    }

    private val hosts = mutableMapOf<String, Pair<JSONObject, Host>>()
    private val hostSessions = mutableMapOf<String, Host>()
    private val meetings = linkedMapOf<String, Meeting>()
    private val guests = mutableMapOf<String, Guest>()
    private val users = linkedMapOf<String, User>()
    private val appTokens = mutableMapOf<String, User>()
    private val amal = TreeMap<LocalDate, List<Line>>()
    private val firstAmal: List<Line>
    private val ticks = mutableSetOf<Tick>()
    private var lineKeys = 0

    init {
        val list = seed.getJSONArray("hosts")
        for (i in 0 until list.length()) {
            val row = list.getJSONObject(i)
            hosts[row.getString("email").lowercase()] =
                row to Host(row.getString("id"), row.getString("name"), row.optString("role", "ADMIN"))
        }
        val lines = seed.getJSONArray("amal")
        firstAmal = (0 until lines.length()).map { Line((++lineKeys).toString(), lines.getString(it)) }
    }

    fun start(port: Int): SeminarServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
    }

    // ---- HTTP ----

    private inner class Call(val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.path
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body: JSONObject = exchange.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val bearer: String? = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val setCookies = mutableListOf<String>()

        fun cookie(name: String): String? = exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(";") }.map { it.trim() }
            .firstOrNull { it.startsWith("$name=") }?.substringAfter("=")
    }

    private fun answer(exchange: HttpExchange) {
        val (status, reply, cookies) = synchronized(this) {
            val none = emptyList<String>()
            try {
                val call = Call(exchange)
                Triple(200, route(call), call.setCookies.toList())
            } catch (fail: Fail) {
                Triple(fail.status, JSONObject().put("error", JSONObject().put("message", fail.message)), none)
            } catch (error: Exception) {
                Triple(400, JSONObject().put("error", JSONObject().put("message", error.message ?: "Bad request.")), none)
            }
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        cookies.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(c: Call): JSONObject {
        fun at(method: String, pattern: String): List<String>? =
            if (c.method == method) Regex(pattern).matchEntire(c.path)?.groupValues?.drop(1) else null
        at("POST", "/api/auth/login")?.let { return login(c) }
        at("POST", "/api/auth/logout")?.let { c.cookie("session")?.let(hostSessions::remove); return JSONObject() }
        at("GET", "/api/meetings")?.let { return JSONObject().put("data", JSONArray(hostMeetings(c).map(::meetingJson))) }
        at("POST", "/api/meetings")?.let { return meetingJson(create(c)) }
        at("PATCH", "/api/meetings/([^/]+)")?.let { return meetingJson(own(c, it[0]).also { m -> edit(m, c.body) }) }
        at("POST", "/api/meetings/([^/]+)/(cancel|start|end)")?.let { return meetingJson(move(own(c, it[0]), it[1])) }
        at("POST", "/api/meetings/([^/]+)/token")?.let { return hostToken(c, own(c, it[0])) }
        at("GET", "/api/join/([^/]+)")?.let { return publicJson(byCode(it[0])) }
        at("POST", "/api/join/([^/]+)/session")?.let { return joinSession(c, byCode(it[0])) }
        at("POST", "/api/join/([^/]+)/token")?.let { return joinToken(c, byCode(it[0])) }
        at("POST", "/api/join/([^/]+)/leave")?.let { c.cookie("seminar_guest")?.let(guests::remove); return JSONObject() }
        at("GET", "/api/(meetings|join)/([^/]+)/chat")?.let { return JSONObject().put("data", JSONArray(seat(c, it).meeting.chat)) }
        at("POST", "/api/(meetings|join)/([^/]+)/chat")?.let { return JSONObject().put("message", chat(seat(c, it), c.body)) }
        at("GET", "/api/(meetings|join)/([^/]+)/questions")?.let { return JSONObject().put("data", JSONArray(questions(seat(c, it)))) }
        at("POST", "/api/(meetings|join)/([^/]+)/questions")?.let { return JSONObject().put("question", ask(seat(c, it), c.body)) }
        at("POST", "/api/meetings/([^/]+)/questions/([^/]+)")?.let { return JSONObject().put("question", moderate(own(c, it[0]), it[1], c.body)) }
        at("POST", "/api/(meetings|join)/([^/]+)/(floor|video)")?.let { grant(seat(c, it), it[2], c.body); return JSONObject() }
        at("POST", "/api/(meetings|join)/([^/]+)/voice")?.let { seat(c, it).meeting.voice += c.body.optString("quality"); return JSONObject() }
        at("GET", "/api/meetings/([^/]+)/attendance")?.let { return JSONObject().put("data", JSONArray(own(c, it[0]).attendees.map(::attendeeJson))) }
        at("POST", "/api/meetings/([^/]+)/attendance/([^/]+)")?.let { return tick(own(c, it[0]), it[1], c.body) }
        at("GET", "/api/attendance/today")?.let { return JSONObject().put("data", today(c)) }
        at("POST", "/api/app/phone")?.let { return phone(c) }
        at("POST", "/api/app/logout")?.let { c.bearer?.let(appTokens::remove); return JSONObject() }
        at("GET", "/api/app/history")?.let { return history(c) }
        at("GET", "/api/app/checklist")?.let { return sheet(appUser(c), day(c.query["date"])) }
        at("POST", "/api/app/checklist")?.let { return practice(appUser(c), c.body) }
        at("GET", "/api/app/checklist/progress")?.let { return progress(appUser(c), c.query) }
        at("GET", "/api/checklist")?.let { host(c); return amalJson(day(c.query["date"], future = true)) }
        at("PUT", "/api/checklist")?.let { host(c); return saveAmal(c.body) }
        at("GET", "/api/amal/report")?.let { host(c); return report(day(c.query["date"]), c.query["userId"]) }
        throw Fail(404, "Not found.")
    }

    // ---- Who is asking ----

    private fun newId(prefix: String) = prefix + (++ids)

    private fun host(c: Call): Host = c.cookie("session")?.let(hostSessions::get) ?: throw Fail(401, "Sign in first.")

    private fun hostMeetings(c: Call): List<Meeting> = host(c).let { h -> meetings.values.filter { it.hostId == h.id } }

    private fun own(c: Call, id: String): Meeting =
        meetings[id]?.takeIf { it.hostId == host(c).id } ?: throw Fail(404, "Seminar not found.")

    private fun byCode(code: String): Meeting =
        meetings.values.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: throw Fail(404, "Seminar not found.")

    private fun appUser(c: Call): User = c.bearer?.let(appTokens::get) ?: throw Fail(401, "Enter your mobile number again.")

    /** The seat asking about a room: the host by meeting id, a participant by join code. */
    private fun seat(c: Call, where: List<String>): Seat {
        if (where[0] == "meetings") {
            val h = host(c)
            return Seat(own(c, where[1]), "host:${h.id}", h.name, host = true, speaker = true)
        }
        val meeting = byCode(where[1])
        val guest = c.cookie("seminar_guest")?.let(guests::get)?.takeIf { it.meeting === meeting }
            ?: throw Fail(401, "Join the seminar again.")
        return Seat(meeting, guest.identity, guest.attendee.name, host = false, speaker = guest.identity.startsWith("speaker:"))
    }

    // ---- Hosts and their seminars ----

    private fun login(c: Call): JSONObject {
        val (row, h) = hosts[c.body.optString("email").trim().lowercase()] ?: throw Fail(401, "Wrong email or password.")
        if (row.getString("password") != c.body.optString("password")) throw Fail(401, "Wrong email or password.")
        val session = UUID.randomUUID().toString()
        hostSessions[session] = h
        c.setCookies += "session=$session; Path=/; HttpOnly"
        return JSONObject().put("user", JSONObject().put("id", h.id).put("name", h.name).put("role", h.role))
    }

    private fun create(c: Call): Meeting {
        val h = host(c)
        val status = c.body.optString("status", "DRAFT")
        if (status != "DRAFT" && status != "SCHEDULED") throw Fail(400, "A new seminar is a draft or scheduled.")
        val code = generateSequence { (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") }
            .first { fresh -> meetings.values.none { it.code == fresh } }
        val meeting = Meeting(newId("m"), h.id, code, (1..6).map { "0123456789".random() }.joinToString(""), status)
        edit(meeting, c.body)
        meetings[meeting.id] = meeting
        return meeting
    }

    private val settings = listOf(
        "title", "description", "timezone", "maxParticipants", "durationMinutes", "joinWindowMinutes", "allowChat",
        "allowQuestions", "allowListenerSpeak", "allowParticipantVideo", "hostMicrophone", "attendeeMicrophone",
        "hostCamera", "attendeeCamera",
    )

    private fun edit(meeting: Meeting, body: JSONObject) {
        if (body.has("title") && body.optString("title").trim().length < 3) throw Fail(400, "Title needs at least 3 characters.")
        if (body.has("maxParticipants") && body.optInt("maxParticipants") !in 1..2000)
            throw Fail(400, "Maximum participants must be between 1 and 2000.")
        settings.filter(body::has).forEach { meeting.fields.put(it, body.get(it)) }
        if (body.has("scheduledLocal")) {
            val local = try { LocalDateTime.parse(body.getString("scheduledLocal")) } catch (_: Exception) {
                throw Fail(400, "Enter the date and time.")
            }
            val timezone = ZoneId.of(meeting.fields.optString("timezone", "Asia/Calcutta"))
            meeting.fields.put("scheduledAt", local.atZone(timezone).toInstant().toString())
        }
    }

    /** cancel, start or end, each from the states it is allowed in. */
    private fun move(meeting: Meeting, action: String): Meeting {
        val open = meeting.status == "DRAFT" || meeting.status == "SCHEDULED"
        meeting.status = when (action) {
            "cancel" -> if (open) "CANCELLED" else throw Fail(409, "This seminar can no longer be cancelled.")
            "start" -> if (open || meeting.status == "LIVE") "LIVE" else throw Fail(409, closed(meeting))
            else -> if (meeting.status != "CANCELLED") "ENDED" else throw Fail(409, closed(meeting))
        }
        return meeting
    }

    private fun closed(meeting: Meeting) =
        if (meeting.status == "CANCELLED") "This seminar was cancelled." else "Seminar has ended."

    private fun meetingJson(meeting: Meeting): JSONObject = JSONObject(meeting.fields.toString())
        .put("id", meeting.id).put("status", meeting.status).put("joinState", joinState(meeting))
        .put("meetingCode", meeting.code).put("speakerPasscode", meeting.passcode)

    private fun joinState(meeting: Meeting) = when (meeting.status) {
        "LIVE" -> "OPEN"
        "ENDED", "CANCELLED" -> "CLOSED"
        else -> "WAITING"
    }

    private fun publicJson(meeting: Meeting): JSONObject {
        val row = JSONObject().put("title", meeting.fields.optString("title", "Seminar"))
            .put("status", meeting.status).put("joinState", joinState(meeting))
        listOf("allowChat", "allowQuestions", "allowListenerSpeak", "allowParticipantVideo", "hostMicrophone", "attendeeMicrophone")
            .filter(meeting.fields::has).forEach { row.put(it, meeting.fields.get(it)) }
        return row
    }

    // ---- Joining and the room ----

    private fun joinSession(c: Call, meeting: Meeting): JSONObject {
        if (meeting.status == "ENDED" || meeting.status == "CANCELLED") throw Fail(409, closed(meeting))
        val passcode = c.body.optString("passcode").trim()
        val user = if (passcode.isEmpty()) appUser(c) else null
        if (passcode.isNotEmpty() && passcode != meeting.passcode) throw Fail(403, "The host code is not right.")
        val name = c.body.optString("name").trim().ifBlank { user?.name.orEmpty() }
        if (name.length < 2) throw Fail(400, "Enter your name.")
        var attendee = user?.let { u -> meeting.attendees.firstOrNull { it.userId == u.id } }
        if (attendee == null) {
            if (meeting.attendees.size >= meeting.fields.optInt("maxParticipants", 2000)) throw Fail(409, "This seminar is full.")
            attendee = Attendee(newId("a"), name, user?.phone.orEmpty(), user?.id, Instant.now()).also { meeting.attendees += it }
        }
        attendee.name = name
        attendee.joinedAt = Instant.now()
        val cookie = UUID.randomUUID().toString()
        guests[cookie] = Guest((if (user == null) "speaker:" else "guest:") + attendee.id, meeting, attendee)
        c.setCookies += "seminar_guest=$cookie; Path=/; HttpOnly"
        return JSONObject().put("attendee", JSONObject().put("id", attendee.id).put("name", name))
    }

    private fun joinToken(c: Call, meeting: Meeting): JSONObject {
        val guest = c.cookie("seminar_guest")?.let(guests::get)?.takeIf { it.meeting === meeting }
            ?: throw Fail(401, "Join the seminar again.")
        if (meeting.status != "LIVE") {
            throw Fail(409, if (meeting.status == "ENDED" || meeting.status == "CANCELLED") closed(meeting) else "The host has not started the seminar yet.")
        }
        val speaker = guest.identity.startsWith("speaker:")
        return token(meeting, guest.identity, guest.attendee.name, speaker, if (speaker) "SPEAKER" else "ATTENDEE")
    }

    private fun hostToken(c: Call, meeting: Meeting): JSONObject {
        if (meeting.status == "ENDED" || meeting.status == "CANCELLED") throw Fail(409, closed(meeting))
        val h = host(c)
        return token(meeting, "host:${h.id}", h.name, true, "HOST")
    }

    /** A JWT-like token whose base64 JSON payload the LiveKit stand-in reads. */
    private fun token(meeting: Meeting, identity: String, name: String, canPublish: Boolean, role: String): JSONObject {
        val claims = JSONObject().put("identity", identity).put("name", name).put("room", meeting.id)
            .put("metadata", metadata(meeting)).put("canPublish", canPublish)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val jwt = encoder.encodeToString("{\"alg\":\"none\"}".toByteArray()) + "." +
            encoder.encodeToString(claims.toString().toByteArray()) + ".unsigned"
        return JSONObject().put("token", jwt).put("url", url.replace("http:", "ws:"))
            .put("identity", identity).put("role", role)
    }

    private fun metadata(meeting: Meeting): String =
        JSONObject().put("speaking", JSONArray(meeting.speaking)).put("video", JSONArray(meeting.video)).toString()

    private fun chat(seat: Seat, body: JSONObject): JSONObject {
        if (!seat.meeting.fields.optBoolean("allowChat")) throw Fail(403, "Chat is off in this seminar.")
        val text = body.optString("body").trim().ifEmpty { throw Fail(400, "Write a message.") }
        return JSONObject().put("id", newId("c")).put("senderIdentity", seat.identity).put("senderName", seat.name)
            .put("body", text).put("createdAt", Instant.now().toString())
            .also { seat.meeting.chat += it }
    }

    private fun questions(seat: Seat): List<JSONObject> = seat.meeting.questions.filter {
        val status = it.getString("status")
        status != "DELETED" && (seat.host || status != "HIDDEN")
    }

    private fun ask(seat: Seat, body: JSONObject): JSONObject {
        if (!seat.meeting.fields.optBoolean("allowQuestions")) throw Fail(403, "Questions are off in this seminar.")
        val text = body.optString("question").trim().ifEmpty { throw Fail(400, "Write your question.") }
        return JSONObject().put("id", newId("q")).put("senderIdentity", seat.identity).put("attendeeName", seat.name)
            .put("question", text).put("status", "OPEN").put("createdAt", Instant.now().toString())
            .also { seat.meeting.questions += it }
    }

    private fun moderate(meeting: Meeting, id: String, body: JSONObject): JSONObject {
        val question = meeting.questions.firstOrNull { it.getString("id") == id } ?: throw Fail(404, "Question not found.")
        return question.put("status", body.getString("status"))
    }

    /** Floor and video grants, kept as the room's metadata. */
    private fun grant(seat: Seat, kind: String, body: JSONObject) {
        if (!seat.speaker) {
            throw Fail(403, if (kind == "floor") "Only the host can let a listener speak." else "Only the host can change a listener's camera.")
        }
        val identity = body.getString("identity")
        val set = if (kind == "floor") seat.meeting.speaking else seat.meeting.video
        if (body.optBoolean(if (kind == "floor") "speak" else "video")) set += identity else set -= identity
    }

    // ---- Attendance ----

    private fun attendeeJson(a: Attendee) =
        JSONObject().put("id", a.id).put("name", a.name).put("phone", a.phone).put("checked", a.checked)

    private fun tick(meeting: Meeting, id: String, body: JSONObject): JSONObject {
        val attendee = meeting.attendees.firstOrNull { it.id == id } ?: throw Fail(404, "Participant not found.")
        attendee.checked = body.getBoolean("checked")
        return attendeeJson(attendee)
    }

    private fun today(c: Call): JSONObject {
        val today = LocalDate.now(zone)
        val sessions = hostMeetings(c).mapNotNull { meeting ->
            val people = meeting.attendees.filter { LocalDate.ofInstant(it.joinedAt, zone) == today }
            if (people.isEmpty()) return@mapNotNull null
            JSONObject().put("title", meeting.fields.optString("title")).put("status", meeting.status)
                .put("people", JSONArray(people.map {
                    JSONObject().put("name", it.name).put("phone", it.phone).put("joinedAt", TIME.format(it.joinedAt.atZone(zone)))
                }))
        }
        return JSONObject().put("dateLabel", DAY.format(today)).put("sessions", JSONArray(sessions))
            .put("total", sessions.sumOf { it.getJSONArray("people").length() })
    }

    // ---- The participant's app ----

    private fun phone(c: Call): JSONObject {
        val number = c.body.optString("phone").trim().ifEmpty { throw Fail(400, "Enter the mobile number.") }
        val name = c.body.optString("name").trim()
        var user = users.values.firstOrNull { it.phone == number }
        if (user == null) {
            if (name.isEmpty()) return JSONObject().put("needsName", true).put("phone", number)
            user = User(newId("u"), name, number).also { users[it.id] = it }
        } else if (name.isNotEmpty()) {
            user.name = name
        }
        val token = UUID.randomUUID().toString()
        appTokens[token] = user
        return JSONObject().put("token", token).put("user", userJson(user))
    }

    private fun userJson(user: User) = JSONObject().put("id", user.id).put("name", user.name).put("phone", user.phone)

    private fun history(c: Call): JSONObject {
        val user = appUser(c)
        val visits = meetings.values.flatMap { m -> m.attendees.filter { it.userId == user.id }.map { m to it } }
            .sortedByDescending { it.second.joinedAt }
            .map { (m, a) ->
                JSONObject().put("meetingId", m.id).put("title", m.fields.optString("title")).put("joinedAt", a.joinedAt.toString())
                    .put("scheduledAt", m.fields.optString("scheduledAt")).put("checked", a.checked)
            }
        return JSONObject().put("name", user.name).put("phone", user.phone).put("token", c.bearer).put("seminars", JSONArray(visits))
    }

    /** A day from the query, today by default; only the host's amal list may look ahead. */
    private fun day(raw: String?, future: Boolean = false): LocalDate {
        val today = LocalDate.now(zone)
        if (raw.isNullOrBlank()) return today
        val date = try { LocalDate.parse(raw) } catch (_: Exception) { throw Fail(400, "Enter the date as YYYY-MM-DD.") }
        if (!future && date.isAfter(today)) throw Fail(400, "That day has not come yet.")
        return date
    }

    /** A day's amal list: the latest saved on or before it, else the seed's. */
    private fun amalOn(date: LocalDate): List<Line> = amal.floorEntry(date)?.value ?: firstAmal

    private fun sheet(user: User, date: LocalDate): JSONObject {
        val items = amalOn(date).map {
            JSONObject().put("id", it.key.toInt()).put("text", it.text).put("checked", Tick(user.id, date, it.key) in ticks)
        }
        return JSONObject().put("organization", seed.optString("organization")).put("arabic", seed.optString("arabic"))
            .put("transliteration", seed.optString("transliteration"))
            .put("date", date.toString()).put("dateLabel", DAY.format(date)).put("previous", date.minusDays(1).toString())
            .put("next", if (date < LocalDate.now(zone)) date.plusDays(1).toString() else JSONObject.NULL)
            .put("items", JSONArray(items))
    }

    private fun practice(user: User, body: JSONObject): JSONObject {
        val date = day(body.optString("date"))
        val key = body.getInt("item").toString()
        if (amalOn(date).none { it.key == key }) throw Fail(404, "That practice is not on this day's list.")
        val tick = Tick(user.id, date, key)
        if (body.getBoolean("checked")) ticks += tick else ticks -= tick
        return sheet(user, date)
    }

    private fun progress(user: User, query: Map<String, String>): JSONObject {
        val range = query["range"] ?: "week"
        val anchor = day(query["anchor"])
        val (start, end) = when (range) {
            "week" -> anchor.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).let { it to it.plusDays(6) }
            "month" -> anchor.withDayOfMonth(1).let { it to it.plusMonths(1).minusDays(1) }
            else -> throw Fail(400, "Choose week or month.")
        }
        val today = LocalDate.now(zone)
        val days = start.datesUntil(minOf(end, today).plusDays(1)).toList()
        val practices = linkedMapOf<String, IntArray>()
        val names = mutableMapOf<String, String>()
        val daily = days.map { date ->
            val lines = amalOn(date)
            lines.forEach { line ->
                names[line.key] = line.text
                val tally = practices.getOrPut(line.key) { IntArray(2) }
                tally[1]++
                if (Tick(user.id, date, line.key) in ticks) tally[0]++
            }
            Triple(date, lines.count { Tick(user.id, date, it.key) in ticks }, lines.size)
        }
        val buckets = if (range == "week") daily.map { (date, done, possible) -> bucket(SHORT.format(date), done, possible) }
        else daily.groupBy { it.first.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) }.map { (_, week) ->
            bucket("${week.first().first.dayOfMonth}–${SHORT_MONTH.format(week.last().first)}", week.sumOf { it.second }, week.sumOf { it.third })
        }
        val label = if (range == "week") "${SHORT_MONTH.format(start)} – ${SHORT_MONTH.format(end)} ${end.year}" else MONTH.format(start)
        return JSONObject().put("range", range).put("label", label).put("anchor", start.toString())
            .put("previous", (if (range == "week") start.minusWeeks(1) else start.minusMonths(1)).toString())
            .put("next", if (end < today) (if (range == "week") start.plusWeeks(1) else start.plusMonths(1)).toString() else JSONObject.NULL)
            .put("done", daily.sumOf { it.second }).put("possible", daily.sumOf { it.third })
            .put("practices", JSONArray(practices.map { (key, tally) ->
                JSONObject().put("id", key.toInt()).put("name", names[key]).put("done", tally[0]).put("possible", tally[1])
            }))
            .put("buckets", JSONArray(buckets))
    }

    private fun bucket(label: String, done: Int, possible: Int) =
        JSONObject().put("label", label).put("done", done).put("possible", possible)

    // ---- The host's amal list and report ----

    private fun amalJson(date: LocalDate) = JSONObject().put("date", date.toString()).put("dateLabel", DAY.format(date))
        .put("previous", date.minusDays(1).toString()).put("next", date.plusDays(1).toString())
        .put("items", JSONArray(amalOn(date).map { JSONObject().put("key", it.key).put("text", it.text) }))

    private fun saveAmal(body: JSONObject): JSONObject {
        val date = day(body.optString("date"), future = true)
        val items = body.getJSONArray("items")
        if (items.length() !in 1..12) throw Fail(400, "Keep between 1 and 12 amal lines.")
        val known = (amal.values.flatten() + firstAmal).map { it.key }.toSet()
        amal[date] = (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            val text = item.optString("text").trim().ifEmpty { throw Fail(400, "Write each amal line before saving.") }
            Line(item.optString("key").takeIf { it in known } ?: (++lineKeys).toString(), text)
        }
        return amalJson(date)
    }

    private fun report(date: LocalDate, userId: String?): JSONObject {
        val people = users.values.sortedBy { it.name.lowercase() }
        val person = userId?.takeIf { it.isNotBlank() }?.let { users[it] ?: throw Fail(404, "Participant not found.") }
        val lines = amalOn(date)
        fun done(user: User, on: LocalDate) = amalOn(on).count { Tick(user.id, on, it.key) in ticks }
        fun full(user: User, on: LocalDate) = done(user, on) == amalOn(on).size
        val rows = people.map { user ->
            val checks = lines.map { Tick(user.id, date, it.key) in ticks }
            JSONObject().put("id", user.id).put("name", user.name).put("phone", user.phone)
                .put("done", checks.count { it }).put("possible", lines.size).put("checks", JSONArray(checks))
        }
        val ticked = rows.sumOf { it.getInt("done") }
        val summary = JSONObject().put("participants", people.size)
            .put("completed", rows.count { it.getInt("done") == lines.size })
            .put("partial", rows.count { it.getInt("done") in 1 until lines.size })
            .put("missed", rows.count { it.getInt("done") == 0 })
            .put("ticks", ticked).put("possible", people.size * lines.size).put("percent", percent(ticked, people.size * lines.size))
        val lineRows = lines.mapIndexed { index, line ->
            val count = people.count { Tick(it.id, date, line.key) in ticks }
            JSONObject().put("key", line.key).put("text", line.text).put("label", "Amal ${index + 1}")
                .put("done", count).put("possible", people.size).put("percent", percent(count, people.size))
        }
        val trend = (6 downTo 0).map { date.minusDays(it.toLong()) }.map { on ->
            val possible = people.size * amalOn(on).size
            val sum = people.sumOf { done(it, on) }
            JSONObject().put("date", on.toString()).put("label", SHORT.format(on)).put("ticks", sum).put("possible", possible)
                .put("completed", people.count { full(it, on) }).put("percent", percent(sum, possible))
        }
        val result = JSONObject().put("date", date.toString()).put("dateLabel", DAY.format(date))
            .put("previous", date.minusDays(1).toString())
            .put("next", if (date < LocalDate.now(zone)) date.plusDays(1).toString() else JSONObject.NULL)
            .put("started", ticked > 0).put("userId", person?.id ?: JSONObject.NULL)
            .put("users", JSONArray(people.map(::userJson))).put("lines", JSONArray(lineRows))
            .put("summary", summary).put("rows", JSONArray(rows)).put("trend", JSONArray(trend))
        if (person != null) {
            // Today's ticks may still come, so an unfinished day does not break the streak.
            val first = ticks.filter { it.userId == person.id }.minOfOrNull { it.date }
            var on = if (full(person, date)) date else date.minusDays(1)
            var streak = 0
            while (first != null && on >= first && full(person, on)) { streak++; on = on.minusDays(1) }
            result.put("streak", streak).put("streakFull", full(person, date))
        }
        return result
    }

    private fun percent(part: Int, whole: Int) = if (whole == 0) 0 else (part * 100 + whole / 2) / whole

    companion object {
        private val DAY = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.UK)
        private val SHORT = DateTimeFormatter.ofPattern("EEE d", Locale.UK)
        private val SHORT_MONTH = DateTimeFormatter.ofPattern("d MMM", Locale.UK)
        private val MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.UK)
        private val TIME = DateTimeFormatter.ofPattern("HH:mm")
    }
}

/** Starts the replacement on its own: port (default 8080) and seed file. */
fun main(args: Array<String>) {
    val server = SeminarServer(File(args.getOrNull(1) ?: "stubs/seminars/seed.json")).start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Seminar API replacement on ${server.url}")
}
