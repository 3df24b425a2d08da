/*
 * A small working stand-in for the site's server, for tests and tries. It is not the real
 * server: it keeps everything in memory and answers from what it is sent. It serves the HTTP
 * endpoints that Api, SiteApi and AppUpdate call, the WebSocket that Live talks to (StubLive.kt),
 * GET /files/<name>, and a control entry that plays the visitor's side (POST /stub/<name>).
 * Start it in-process (StubServer().start()) or on its own with main() below.
 */
package com.talrevia.stub

import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer {
    val lock = Any()

    class Account(val id: Long, var email: String, var fullName: String, var password: String,
        val ctype: String, var status: String = "active", var lastLogin: String? = null,
        val siteKey: String = SITE_KEY)
    class Ban(val id: Long, val ip: String, var reason: String, val by: String, var status: String,
        var count: Int, val bannedAt: String, val ends: String)

    /** An online visitor; its sid is also the sid of its chat. */
    internal class Visitor(val sid: String, val ip: String, var name: String?, val onlineAt: String) {
        var email: String? = null; var userid: String? = null; var phone: String? = null
    }
    internal class Msg(val id: Long, val replier: String, val text: String, val at: String,
        val type: String = "text", val path: String? = null, val file: JSONObject? = null) { var ocr: String? = null }
    internal class Chat(val sid: String, val ip: String, val createdAt: String) {
        var mode = "ai"; var assigned: Long? = null; var endedAt: String? = null
        var name: String? = null; var email: String? = null; var userid: String? = null; var phone: String? = null
        val msgs = ArrayList<Msg>()
    }
    internal class Report(val id: Long, val at: String, val question: String, val reply: String)

    val accounts = mutableListOf<Account>()
    val bans = mutableListOf<Ban>()
    internal val tokens = HashMap<String, Long>()              // token -> account id
    internal val visitors = LinkedHashMap<String, Visitor>()
    internal val chats = LinkedHashMap<String, Chat>()         // open chats by sid
    internal val closed = ArrayList<Chat>()                    // ended chats (history)
    internal val inbox = HashMap<String, MutableList<String>>()
    internal val reports = ArrayList<Report>()
    internal val files = HashMap<String, Pair<String, ByteArray>>()   // stored name -> (mime, bytes)
    internal val sockets = ArrayList<StubLive>()
    internal var quickReplies = QUICK
    internal var latestCode: Long? = null; internal var latestName = ""; internal var minCode = 0L
    internal var note = ""; internal var updateUrl = ""
    private var ids = 100L
    private val web = MockWebServer()

    fun nextId(): Long = synchronized(lock) { ++ids }

    fun now(): String = iso(Instant.now())

    val baseUrl: String get() = "http://127.0.0.1:${web.port}"

    init { seed() }

    private fun seed() {
        accounts.clear()
        accounts += Account(1, "owner@shop.example", "Olivia Owner", "owner-pass", "owner")
        accounts += Account(2, "agent@shop.example", "Adam Agent", "agent-pass", "admin")
    }

    fun start(port: Int = 0): StubServer {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        web.start(java.net.InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() = web.close()

    /** Forget chats, visitors, bans, reports and versions; the seeded accounts stay signed in. */
    fun reset() = synchronized(lock) {
        seed(); tokens.values.retainAll { id -> accounts.any { it.id == id } }
        bans.clear(); visitors.clear(); chats.clear(); closed.clear(); inbox.clear(); reports.clear(); files.clear()
        latestCode = null; latestName = ""; minCode = 0; note = ""; updateUrl = ""; quickReplies = QUICK
        StubSettings.reset(this)
    }

    fun account(token: String?): Account? = synchronized(lock) {
        tokens[token ?: return null]?.let { id -> accounts.firstOrNull { it.id == id && it.status == "active" } }
    }

    /** Send to every signed-in agent socket of the site. */
    fun broadcast(frame: JSONObject) = synchronized(lock) {
        sockets.filter { it.acct?.siteKey == SITE_KEY }.forEach { it.send(frame) }
    }

    // ── HTTP ──

    private fun route(req: RecordedRequest): MockResponse {
        val url = req.url
        val path = url.encodedPath
        if (path == "/ws") return MockResponse.Builder().webSocketUpgrade(StubLive(this)).build()
        if (path.startsWith("/files/")) {
            val f = synchronized(lock) { files[path.removePrefix("/files/")] }
                ?: return MockResponse.Builder().code(404).body("Not found").build()
            return MockResponse.Builder().addHeader("Content-Type", f.first).body(Buffer().write(f.second)).build()
        }
        val body = try { JSONObject(req.body?.utf8() ?: "{}") } catch (_: Exception) { JSONObject() }
        val out = try {
            when {
                path.startsWith("/stub/") -> control(path.removePrefix("/stub/"), body)
                path == "/api/app_version.php" -> version(url.queryParameter("code")?.toLongOrNull() ?: 0)
                else -> api(path, body)
            }
        } catch (e: Exception) { fail(e.toString(), "server") }
        return MockResponse.Builder().code(if (out.optString("code") == "not_found") 404 else 200)
            .addHeader("Content-Type", "application/json").body(out.toString()).build()
    }

    private fun api(path: String, b: JSONObject): JSONObject = synchronized(lock) {
        when (path) {
            "/api/app_login.php" -> login(b)
            "/api/app_logout.php" -> { tokens.remove(b.optString("token")); ok() }
            "/api/app_register.php" -> register(b)
            else -> {
                val acct = account(b.optString("token")) ?: return fail("Please sign in again.", "auth")
                when (path) {
                    "/api/account_delete.php" -> when {
                        acct.ctype != "owner" -> fail("Only the owner can delete the account.", "forbidden")
                        b.optString("password") != acct.password -> fail("Wrong password.", "bad_password")
                        b.optString("confirm").trim() != "DELETE" -> fail("Please type DELETE to confirm.", "bad_input")
                        else -> ok().put("email", acct.email)
                    }
                    "/api/account_status.php" -> status(b)
                    "/api/lc_settings.php" -> StubSettings.handle(this, acct, b.optString("action"), b)
                    else -> fail("Not found.", "not_found")
                }
            }
        }
    }

    private fun login(b: JSONObject): JSONObject {
        val a = accounts.firstOrNull { it.email.equals(b.optString("email").trim(), true) }
        if (a == null || a.password != b.optString("password")) return fail("Wrong email or password.", "bad_login")
        if (a.status != "active") return fail("This account is not active.", "inactive")
        val token = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        // One phone per account: the install signed in before is signed out.
        tokens.entries.filter { it.value == a.id }.forEach { (old, _) ->
            tokens.remove(old)
            sockets.filter { it.token == old }.forEach { it.send(frame("app_signed_out").put("text", "This account was signed in on another phone.")) }
        }
        tokens[token] = a.id
        a.lastLogin = now()
        return ok().put("token", token).put("app_url", baseUrl).put("ws_url", "ws://127.0.0.1:${web.port}/ws")
            .put("site_key", a.siteKey).put("admin_id", a.id).put("ctype", a.ctype)
            .put("email", a.email).put("full_name", a.fullName)
    }

    /** A new owner with a site of its own; it can sign in right away. */
    private fun register(b: JSONObject): JSONObject {
        val email = b.optString("email").trim(); val name = b.optString("full_name").trim()
        val pass = b.optString("password")
        return when {
            name.isEmpty() -> fail("Please enter your name.", "bad_input")
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> fail("Please enter a valid email address.", "bad_input")
            pass.length < 3 -> fail("The password needs at least 3 characters.", "bad_input")
            !b.optBoolean("agree_terms") -> fail("Please agree to the Terms of Service and Privacy Policy.", "bad_input")
            accounts.any { it.email.equals(email, true) } -> fail("An account with this email already exists.", "exists")
            else -> {
                accounts += Account(nextId(), email, name, pass, "owner", siteKey = "site-" + nextId())
                ok().put("message", "Account created for $email. You can sign in now.")
            }
        }
    }

    private fun status(b: JSONObject): JSONObject {
        when (b.optString("action")) {
            "get" -> {}
            "ai_done" -> { val id = b.optLong("id"); reports.removeAll { id == 0L || it.id == id } }
            else -> return fail("Unknown action.", "bad_input")
        }
        val arr = JSONArray()
        reports.forEach { arr.put(JSONObject().put("id", it.id).put("at", it.at).put("question", it.question).put("reply", it.reply)) }
        return ok().put("ai_reports", arr).put("ai_total", reports.size)
    }

    private fun version(code: Long): JSONObject = synchronized(lock) {
        val latest = latestCode ?: code
        val state = when { code < minCode -> "required"; code < latest -> "available"; else -> "current" }
        ok().put("state", state).put("latest_code", latest).put("latest_name", latestName)
            .put("note", note).put("url", updateUrl)
    }

    // ── control: the visitor's side, and stub state for tests and tries ──

    private fun control(name: String, b: JSONObject): JSONObject {
        fun s(k: String) = b.optString(k).takeIf { it.isNotEmpty() }
        val sid = b.optString("sid")
        when (name) {
            "visitor_online" -> visitorOnline(sid, s("ip") ?: "203.0.113.7", s("name"))
            "visitor_message" -> visitorMessage(sid, b.optString("text"))
            "visitor_photo" -> return ok().put("msg_id", visitorPhoto(sid, b.optString("name").ifEmpty { "photo.jpg" },
                java.util.Base64.getDecoder().decode(b.optString("data"))))
            "ocr_text" -> ocrText(sid, b.optLong("msg_id"), b.optString("text"))
            "system_message" -> systemMessage(sid, b.optString("text"))
            "visitor_info" -> visitorInfo(sid, s("name"), s("email"), s("phone"), s("userid"))
            "visitor_wants_human" -> visitorWantsHuman(sid)
            "visitor_leave" -> visitorLeave(sid)
            "visitor_inbox" -> return ok().put("texts", JSONArray(visitorInbox(sid)))
            "ai_reply" -> aiReply(sid, b.optString("text"))
            "report_ai_reply" -> reportAiReply(b.optString("question"), b.optString("reply"))
            "set_versions" -> setVersions(b.optLong("latest_code"), b.optString("latest_name"),
                b.optLong("min_code"), b.optString("note"), b.optString("url"))
            "quick_replies" -> pushQuickReplies(ArrayList<Pair<Int, String>>().also { l ->
                b.optJSONArray("quick_replies")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { l += it.optInt("id") to it.optString("text") } } })
            "reset" -> reset()
            else -> return fail("Unknown control $name.", "not_found")
        }
        return ok()
    }

    fun visitorOnline(sid: String, ip: String = "203.0.113.7", name: String? = null): Unit = synchronized(lock) {
        if (blocked(ip)) return
        val v = Visitor(sid, ip, name, now()).also { visitors[sid] = it }
        chats[sid]?.let { c -> v.name = name ?: c.name; v.email = c.email; v.userid = c.userid; v.phone = c.phone }
        broadcast(frame("visitor_online").put("visitor", visitorJson(v)))
    }

    fun visitorMessage(sid: String, text: String) { visitorSays(sid, text, "text", null) }

    /** The visitor sends a photo, kept under /files/ as the agent's sends are; returns its message id. */
    fun visitorPhoto(sid: String, name: String, bytes: ByteArray): Long? = synchronized(lock) {
        visitorSays(sid, name, "image", "files/" + keepFile(name, java.net.URLConnection.guessContentTypeFromName(name) ?: "image/jpeg", bytes))
    }

    /** The text found in a photo; the caller gives it, as ai_reply gives the AI's text. */
    fun ocrText(sid: String, msgId: Long, text: String): Unit = synchronized(lock) {
        msgsOf(sid).firstOrNull { it.id == msgId }?.ocr = text
        broadcast(frame("ocr_text").put("sid", sid).put("msg_id", msgId).put("text", text))
    }

    fun systemMessage(sid: String, text: String) = broadcast(frame("system_message").put("sid", sid).put("text", text))

    private fun visitorSays(sid: String, text: String, type: String, path: String?): Long? = synchronized(lock) {
        val v = visitors[sid] ?: run { visitorOnline(sid); visitors[sid] } ?: return null
        if (blocked(v.ip)) return null
        val c = chats[sid] ?: Chat(sid, v.ip, now()).also { it.name = v.name; it.email = v.email; it.userid = v.userid; it.phone = v.phone }
        val m = Msg(nextId(), "human", text, now(), type, path).also { c.msgs += it }
        if (chats.put(sid, c) == null) broadcast(frame("new_session").put("session", chatJson(c)))
        broadcast(frame("visitor_message").put("sid", sid).put("msg_id", m.id).put("text", text).put("msg_type", type).put("path_url", path))
        return m.id
    }

    /** Keeps a sent file under /files/; returns its stored name. */
    internal fun keepFile(name: String, mime: String, bytes: ByteArray): String {
        val stored = "${nextId()}-" + name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        files[stored] = mime to bytes
        return stored
    }

    fun visitorInfo(sid: String, name: String?, email: String?, phone: String?, userid: String?): Unit = synchronized(lock) {
        val v = visitors[sid] ?: return
        name?.let { v.name = it }; email?.let { v.email = it }; phone?.let { v.phone = it }; userid?.let { v.userid = it }
        chats[sid]?.let { c -> c.name = v.name; c.email = v.email; c.phone = v.phone; c.userid = v.userid }
        broadcast(frame("visitor_info").put("sid", sid).put("visitor_name", v.name).put("visitor_email", v.email)
            .put("visitor_userid", v.userid).put("visitor_phone", v.phone))
    }

    fun visitorWantsHuman(sid: String): Unit = synchronized(lock) {
        val c = chats[sid] ?: return
        if (c.mode != "ai") return
        c.mode = "pending_human"; c.assigned = null
        broadcast(updated(c))
    }

    fun visitorLeave(sid: String): Unit = synchronized(lock) {
        visitors.remove(sid) ?: return
        broadcast(frame("visitor_offline").put("sid", sid))
        if (chats.containsKey(sid)) endChat(sid)
    }

    fun visitorInbox(sid: String): List<String> = synchronized(lock) { inbox[sid]?.toList() ?: emptyList() }

    /** The AI answers in an open chat (its text is whatever the caller gives). */
    fun aiReply(sid: String, text: String): Unit = synchronized(lock) { if (chats.containsKey(sid)) addOut(sid, "ai", text) }

    fun reportAiReply(question: String, reply: String) = synchronized(lock) { reports += Report(nextId(), now(), question, reply) }

    fun setVersions(latestCode: Long, latestName: String, minCode: Long, note: String = "", url: String = "") = synchronized(lock) {
        this.latestCode = latestCode; this.latestName = latestName; this.minCode = minCode; this.note = note; updateUrl = url
    }

    fun pushQuickReplies(list: List<Pair<Int, String>>) = synchronized(lock) {
        quickReplies = list.toList()
        broadcast(quickRepliesFrame())
    }

    // ── shared chat steps (also used by StubLive) ──

    private fun blocked(ip: String): Boolean {
        val b = bans.firstOrNull { it.ip == ip && it.status == "active" && it.ends > now() } ?: return false
        b.count++; return true
    }

    internal fun addOut(sid: String, replier: String, text: String, type: String = "text", path: String? = null,
                        file: JSONObject? = null, clientId: String? = null): Msg {
        val m = Msg(nextId(), replier, text, now(), type, path, file)
        chats[sid]!!.msgs += m
        inbox.getOrPut(sid) { ArrayList() } += text
        broadcast(frame("outgoing_message").put("sid", sid).put("msg_id", m.id).put("replier", replier)
            .put("text", text).put("msg_type", type).put("path_url", path).put("file", file).put("client_id", clientId))
        return m
    }

    /** The messages of an open chat, or of the last ended chat with that sid. */
    internal fun msgsOf(sid: String): List<Msg> = (chats[sid] ?: closed.lastOrNull { it.sid == sid })?.msgs ?: emptyList()

    internal fun endChat(sid: String) {
        val c = chats.remove(sid) ?: return
        c.endedAt = now(); closed += c
        broadcast(frame("session_closed").put("sid", sid))
    }

    internal fun updated(c: Chat) = frame("session_updated").put("sid", c.sid).put("mode", c.mode)
        .put("assigned_admin_id", c.assigned ?: JSONObject.NULL)

    internal fun quickRepliesFrame() = frame("quick_replies").put("quick_replies",
        JSONArray(quickReplies.map { JSONObject().put("id", it.first).put("text", it.second) }))

    internal fun visitorJson(v: Visitor) = JSONObject().put("sid", v.sid).put("ip_address", v.ip).put("country", "US")
        .put("page_url", "https://shop.example/").put("online_at", v.onlineAt).put("visitor_name", v.name)
        .put("visitor_email", v.email).put("visitor_userid", v.userid).put("visitor_phone", v.phone)

    internal fun chatJson(c: Chat): JSONObject {
        val last = c.msgs.lastOrNull()
        return JSONObject().put("sid", c.sid).put("mode", c.mode).put("assigned_admin_id", c.assigned ?: JSONObject.NULL)
            .put("created_at", c.createdAt).put("last_message_at", last?.at ?: c.createdAt).put("ip_address", c.ip)
            .put("country", "US").put("direct_link", 0).put("visitor_name", c.name).put("visitor_email", c.email)
            .put("visitor_userid", c.userid).put("visitor_phone", c.phone)
            .put("last_message", last?.text).put("last_message_replier", last?.replier)
    }

    internal fun historyJson(c: Chat) = chatJson(c).put("ended_at", c.endedAt).put("msg_count", c.msgs.size)
        .put("assigned_admin_name", accounts.firstOrNull { it.id == c.assigned }?.fullName)

    internal fun msgJson(m: Msg) = JSONObject().put("id", m.id).put("replier", m.replier).put("message", m.text)
        .put("msg_type", m.type).put("path_url", m.path).put("created_at", m.at).put("file", m.file).put("ocr_text", m.ocr)

    companion object {
        const val SITE_KEY = "site-shop-1"
        private val QUICK = listOf(1 to "Hi {visitor_name}, how can I help?", 2 to "Thanks for waiting!")
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        fun iso(t: Instant): String = ISO.format(t)
        internal fun frame(type: String) = JSONObject().put("type", type)
        internal fun ok() = JSONObject().put("ok", true)
        internal fun fail(error: String, code: String) = JSONObject().put("ok", false).put("error", error).put("code", code)

        /** Run on its own: the first argument is the port (default 8080). */
        @JvmStatic fun main(args: Array<String>) {
            val s = StubServer().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
            println("Stand-in server at ${s.baseUrl} (owner@shop.example / owner-pass, agent@shop.example / agent-pass)")
            Thread.currentThread().join()
        }
    }
}
