/*
 * The agent side of the stand-in server's WebSocket (see StubServer.kt): one StubLive per
 * connected app, answering the frames that Live sends from the server's in-memory state.
 */
package com.talrevia.stub

import com.talrevia.stub.StubServer.Companion.frame
import java.time.Instant
import java.util.Base64
import java.time.temporal.ChronoUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

internal class StubLive(private val srv: StubServer) : WebSocketListener() {
    private var ws: WebSocket? = null
    var acct: StubServer.Account? = null; private set
    var token: String? = null; private set
    var background = false; private set
    var pushToken: String? = null; private set
    private val uploads = HashMap<String, JSONObject>()      // client_id -> admin_file_begin frame

    fun send(o: JSONObject) { ws?.send(o.toString()) }

    override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket; synchronized(srv.lock) { srv.sockets += this } }
    override fun onMessage(webSocket: WebSocket, text: String) {
        val d = try { JSONObject(text) } catch (_: Exception) { return }
        synchronized(srv.lock) { handle(d) }
    }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { gone() }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { gone() }
    private fun gone() = synchronized(srv.lock) { srv.sockets -= this; acct = null }

    private fun handle(d: JSONObject) {
        val type = d.optString("type")
        if (type == "admin_init") return init(d)
        val a = acct ?: return
        if (a.siteKey != StubServer.SITE_KEY) {      // a new site has no chats yet
            when (type) {
                "admin_history" -> send(frame("history_result").put("sessions", JSONArray()).put("more", false))
                "admin_search" -> send(frame("search_result").put("q", d.optString("q")).put("page", "first").put("sessions", JSONArray()).put("more", false))
            }
            return
        }
        val sid = d.optString("sid")
        val chat = srv.chats[sid]
        fun error(text: String) = send(frame("admin_error").put("sid", sid).put("text", text))
        when (type) {
            "app_state" -> background = d.optBoolean("background")
            "admin_push_token" -> pushToken = d.optString("fcm_token")
            "admin_open_session" -> transcript(sid, d)
            "admin_older" -> {
                val all = srv.msgsOf(sid).filter { it.id < d.optLong("before_id", Long.MAX_VALUE) }
                send(frame("session_older").put("sid", sid).put("messages", page(all.takeLast(PAGE))).put("more", all.size > PAGE))
            }
            "admin_message" -> {
                val text = d.optString("text").trim()
                if (chat == null) error("This chat has ended.") else if (text.isNotEmpty())
                    srv.addOut(sid, "agent", text, clientId = d.optString("client_id").ifEmpty { null })
            }
            "admin_claim" -> when {
                chat == null -> error("This chat has ended.")
                chat.assigned != null && chat.assigned != a.id -> send(frame("claim_failed").put("sid", sid))
                else -> { chat.mode = "human"; chat.assigned = a.id; srv.broadcast(srv.updated(chat)) }
            }
            "admin_handback" -> if (chat == null || chat.assigned != a.id) send(frame("handback_failed").put("sid", sid))
                else { chat.mode = "ai"; chat.assigned = null; srv.broadcast(srv.updated(chat)) }
            "admin_end_chat" -> if (chat == null) error("This chat has ended.") else srv.endChat(sid)
            "admin_start_chat" -> {
                val v = srv.visitors[sid]; val text = d.optString("text").trim()
                if (v == null || chat != null || text.isEmpty()) { send(frame("start_chat_failed").put("sid", sid)); return }
                val c = StubServer.Chat(sid, v.ip, srv.now()).also {
                    it.mode = "human"; it.assigned = a.id; it.name = v.name; it.email = v.email; it.userid = v.userid; it.phone = v.phone
                }
                srv.chats[sid] = c
                srv.broadcast(frame("new_session").put("session", srv.chatJson(c).put("last_message", text).put("last_message_replier", "agent")))
                srv.addOut(sid, "agent", text)
            }
            "admin_history" -> {
                val since = Instant.now().minus(d.optLong("days", 90), ChronoUnit.DAYS)
                val rows = older(d, srv.closed.filter { Instant.parse(it.endedAt!!) >= since })
                send(frame("history_result").put("sessions", JSONArray(rows.take(HISTORY).map { srv.historyJson(it) }))
                    .put("more", rows.size > HISTORY))
            }
            "admin_search" -> {
                val q = d.optString("q").trim()
                val hits = older(d, srv.closed).mapNotNull { c -> snippet(c, q)?.let { c to it } }
                send(frame("search_result").put("q", q).put("page", if (d.has("before_sid")) "next" else "first")
                    .put("sessions", JSONArray(hits.take(HISTORY).map { (c, s) -> srv.historyJson(c).put("snippet", s) }))
                    .put("more", hits.size > HISTORY))
            }
            "admin_ban_ip" -> {
                val ip = d.optString("ip_address").trim(); val days = d.optLong("days")
                if (ip.isEmpty()) return error("No IP address given.")
                srv.bans.filter { it.ip == ip && it.status == "active" }.forEach { it.status = "lifted" }
                srv.bans += StubServer.Ban(srv.nextId(), ip, d.optString("reason"), a.fullName, "active", 0, srv.now(),
                    if (days > 0) StubServer.iso(Instant.now().plus(days, ChronoUnit.DAYS)) else "9999-12-31T00:00:00.000Z")
                srv.broadcast(frame("ban_status_updated").put("ip_address", ip).put("banned", true))
            }
            "admin_unban_ip" -> {
                val ip = d.optString("ip_address").trim()
                srv.bans.filter { it.ip == ip && it.status == "active" }.forEach { it.status = "lifted" }
                srv.broadcast(frame("ban_status_updated").put("ip_address", ip).put("banned", false))
            }
            "admin_end_all_chats", "admin_handback_all_chats" -> {
                if (a.ctype != "owner") return error("Only the owner can do this.")
                for (c in srv.chats.values.toList()) {
                    if (type == "admin_end_all_chats") srv.endChat(c.sid)
                    else if (c.mode == "human") { c.mode = "ai"; c.assigned = null; srv.broadcast(srv.updated(c)) }
                }
            }
            "admin_file_begin" -> fileBegin(d)
            "admin_file_data" -> fileData(d)
        }
    }

    private fun init(d: JSONObject) {
        val a = srv.account(d.optString("app_token"))
        if (a == null || a.siteKey != d.optString("site_key")) { ws?.close(4001, "auth"); return }
        if (d.optLong("app_code") < srv.minCode) {
            send(frame("app_update_required").put("latest_code", srv.latestCode ?: 0).put("latest_name", srv.latestName)
                .put("note", srv.note).put("url", srv.updateUrl))
            ws?.close(1000, "update required"); return
        }
        acct = a; token = d.optString("app_token")
        val own = a.siteKey == StubServer.SITE_KEY
        send(frame("admin_init_ok").put("admin_id", a.id))
        send(frame("admin_snapshot").put("sessions", JSONArray(if (own) srv.chats.values.map { srv.chatJson(it) } else emptyList())))
        send(frame("visitor_snapshot").put("visitors", JSONArray(if (own) srv.visitors.values.map { srv.visitorJson(it) } else emptyList())))
        val banned = JSONObject()
        if (own) srv.bans.filter { it.status == "active" }.forEach { banned.put(it.ip, true) }
        send(frame("ban_status_snapshot").put("banned_ips", banned))
        send(srv.quickRepliesFrame())
    }

    private fun page(list: List<StubServer.Msg>) = JSONArray(list.map { srv.msgJson(it) })

    /** The last page, or (with after_id) only what is newer; `gap` when more than a page is newer. */
    private fun transcript(sid: String, d: JSONObject) {
        val all = srv.msgsOf(sid)
        val o = frame("session_transcript").put("sid", sid)
        if (d.has("after_id")) {
            val newer = all.filter { it.id > d.optLong("after_id") }
            val first = d.optLong("first_id", d.optLong("after_id"))
            if (newer.size > PAGE) o.put("delta", true).put("gap", true).put("messages", page(newer.takeLast(PAGE))).put("more", true)
            else o.put("delta", true).put("messages", page(newer)).put("more", all.any { it.id < first })
        } else o.put("messages", page(all.takeLast(PAGE))).put("more", all.size > PAGE)
        send(o)
    }

    /** Closed chats newest first, after the before_ended_at / before_sid cursor when given. */
    private fun older(d: JSONObject, list: List<StubServer.Chat>): List<StubServer.Chat> {
        val at = d.optString("before_ended_at"); val bs = d.optString("before_sid")
        return list.sortedWith(compareByDescending<StubServer.Chat> { it.endedAt }.thenByDescending { it.sid })
            .filter { at.isEmpty() || it.endedAt!! < at || (it.endedAt == at && it.sid < bs) }
    }

    private fun snippet(c: StubServer.Chat, q: String): String? {
        if (q.length < 3) return null
        c.msgs.firstOrNull { it.text.contains(q, true) }?.let { return it.text }
        return listOfNotNull(c.name, c.email, c.userid, c.phone, c.ip).firstOrNull { it.contains(q, true) }
    }

    private fun fileBegin(d: JSONObject) {
        val cid = d.optString("client_id"); val name = d.optString("name")
        val bad = when {
            srv.chats[d.optString("sid")] == null -> "This chat has ended."
            d.optLong("size") > MAX_FILE -> "The file is larger than 10 MB."
            Regex(".*\\.(exe|apk|bat)", RegexOption.IGNORE_CASE).matches(name) -> "This kind of file can't be sent."
            else -> null
        }
        if (bad != null) return send(frame("admin_file_error").put("client_id", cid).put("text", bad))
        uploads[cid] = d
        send(frame("admin_file_ack").put("client_id", cid))
    }

    private fun fileData(d: JSONObject) {
        val cid = d.optString("client_id")
        val b = uploads.remove(cid) ?: return send(frame("admin_file_error").put("client_id", cid).put("text", "Unknown upload."))
        val bytes = try { Base64.getDecoder().decode(d.optString("data")) } catch (_: Exception) { null }
        val sid = b.optString("sid")
        if (bytes == null || bytes.size.toLong() != b.optLong("size")) return send(frame("admin_file_error").put("client_id", cid).put("text", "The file arrived incomplete."))
        if (srv.chats[sid] == null) return send(frame("admin_file_error").put("client_id", cid).put("text", "This chat has ended."))
        val name = b.optString("name").ifEmpty { "file" }
        val stored = srv.keepFile(name, b.optString("mime").ifEmpty { "application/octet-stream" }, bytes)
        send(frame("admin_file_ready").put("client_id", cid))
        val kind = if (b.optString("kind") == "image") "image" else "file"
        srv.addOut(sid, "agent", b.optString("caption").ifEmpty { name }, kind, "files/$stored",
            JSONObject().put("name", name).put("size", bytes.size).put("url", "${srv.baseUrl}/files/$stored").put("expired", false), cid)
    }

    companion object {
        const val PAGE = 50
        const val HISTORY = 20
        const val MAX_FILE = 10L * 1024 * 1024
    }
}
