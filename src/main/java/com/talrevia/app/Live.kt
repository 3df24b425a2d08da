package com.talrevia.app

import org.json.JSONArray
import org.json.JSONObject
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.messaging.FirebaseMessaging
import java.security.MessageDigest
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/* ─── JSON helper ──────────────────────────────────────────────────────────── */
fun JSONArray.forEachObj(f: (JSONObject) -> Unit) {
    // Entries that are not objects give null and are skipped.
    for (i in 0 until length()) optJSONObject(i)?.let(f)
}

/**
 * Owns the WebSocket and every live list — the app's single source of truth.
 * Connects lazily (only while the app is open), disconnects shortly after
 * backgrounding, and reconnects with backoff.
 */
object Live {
    private const val BACKGROUND_KEEP_MS = 30_000L
    private lateinit var appCtx: Context
    private val main = Handler(Looper.getMainLooper())

    var session: Session? by mutableStateOf(null); private set
    var loginNotice: String? by mutableStateOf(null)
    var conn: ConnState by mutableStateOf(ConnState.OFF); private set
    /** True while the app is in the foreground. */
    var isForeground: Boolean = false; private set

    private var ws: WebSocket? = null
    private var wantOnline = false
    private var gotInitOk = false
    private var socketOpened = false
    private var retryMs = 2_000L
    private val reconnectTask = Runnable { connect() }
    private val stopTask = Runnable { disconnect() }

    // ── live lists (Compose observes these directly) ──
    val sessions = mutableStateMapOf<String, ChatSession>()       // active, by sid
    val visitors = mutableStateMapOf<String, Visitor>()           // online
    val unread = mutableStateMapOf<String, Int>()                  // sid -> count
    val banned = mutableStateMapOf<String, Boolean>()              // set of banned ips
    val history = mutableStateListOf<HistoryItem>()
    var historyMore by mutableStateOf(false); private set
    var historyLoading by mutableStateOf(false); private set

    val searchHits = mutableStateListOf<SearchHit>()
    var searchQ by mutableStateOf(""); private set
    var searching by mutableStateOf(false); private set
    var searchMore by mutableStateOf(false); private set

    var openSid: String? by mutableStateOf(null); private set
    var openIsHistory by mutableStateOf(false); private set
    var openClosed by mutableStateOf(false); private set
    var transcriptLoading by mutableStateOf(false); private set
    val transcript = mutableStateListOf<ChatMsg>()
    var olderMore by mutableStateOf(false); private set
    var olderLoading by mutableStateOf(false); private set

    /** Text of the short-lived notice, or null when none is showing. */
    var notice: String? by mutableStateOf(null)

    /** This agent's quick replies, as last sent by the server. */
    val quickReplies = mutableStateListOf<QuickReply>()

    /** Replace the agent's quick replies from an inbound set. */
    fun setQuickReplies(arr: JSONArray?) {
        quickReplies.clear()
        if (arr == null) return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optInt("id", 0); val txt = o.optString("text", "")
            if (id > 0 && txt.isNotEmpty()) quickReplies.add(QuickReply(id, txt))
        }
    }

    fun init(ctx: Context) {
        if (::appCtx.isInitialized) return
        appCtx = ctx.applicationContext
        session = TokenStore.load(appCtx)
        Sounds.init(appCtx)
        // Tidy up leftover local files.
        LiveFiles.cleanup(appCtx)
    }

    fun ctx(): Context = appCtx

    fun isOwner(): Boolean = session?.ctype == "owner"

    /** A friendly device name ("Google Pixel 8"). */
    fun deviceName(): String = (Build.MANUFACTURER + " " + Build.MODEL).trim()

    /** The installed app version name, or empty. */
    fun appVersion(): String = try {
        appCtx.packageManager.getPackageInfo(appCtx.packageName, 0).versionName.orEmpty()
    } catch (_: Exception) { "" }

    /** Resolve a server file path to a full URL against the panel host. */
    fun imageUrl(pathUrl: String): String =
        (session?.appUrl ?: "https://app.example").trimEnd('/') + "/" + pathUrl.trimStart('/')

    /** This agent's id, or -1 when signed out. */
    fun myAdminId(): Long = session?.adminId ?: -1

    /** Toast text, auto-hidden. */
    fun showNotice(text: String) {
        notice = text
        main.removeCallbacks(noticeClear)
        main.postDelayed(noticeClear, 4000)
    }

    private val noticeClear = Runnable { notice = null }

    // ── auth ──

    fun onLoggedIn(s: Session) {
        TokenStore.save(appCtx, s)
        loginNotice = null
        session = s
        authFails = 0
        foreground(true)
    }

    /** Short hint derived from a SHA-256 of the stored token.
     *  Empty string if there's no session. */
    fun tokenHint(): String {
        val t = session?.token ?: return ""
        val digest = MessageDigest.getInstance("SHA-256").digest(t.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }.take(16)
    }

    fun logout(reason: String? = null) {
        session?.let { if (reason == null) Api.logout(it.token) }
        session?.let {
            LcCache.wipe(appCtx, it.adminId)        // drop this account's cached chat data
        }
        TokenStore.clear(appCtx)
        wantOnline = false
        main.removeCallbacks(reconnectTask)
        main.removeCallbacks(stopTask)
        ws?.close(1000, "logout")
        ws = null
        conn = ConnState.OFF
        session = null
        loginNotice = reason

        sessions.clear(); visitors.clear(); history.clear(); transcript.clear(); unread.clear(); banned.clear()
        lcLoaded = 0L; historyFill = 0; historyFillKnown = false; historySeen = false; historyAskedAt = 0L
        searchHits.clear(); searchQ = ""; searching = false; searchMore = false
        quickReplies.clear()
        SettingsUi.reset()
        LiveFiles.reset(appCtx)
        historyMore = false; openSid = null
    }

    // ── lazy connection ──

    /**
     * Foreground: connect if signed in. Background: disconnect after
     * [BACKGROUND_KEEP_MS] unless the app comes back first.
     */
    fun foreground(on: Boolean) {
        main.removeCallbacks(stopTask)
        isForeground = on
        // Tell the server whether the app is in the background.
        sendAppState()
        if (on) {
            wantOnline = true
            AppUpdate.check(appCtx)        // opening the app checks for an update
            if (session != null && ws == null) connect()
        } else {
            main.postDelayed(stopTask, BACKGROUND_KEEP_MS)
        }
    }

    private fun sendAppState() {
        ws?.send(JSONObject().put("type", "app_state").put("background", !isForeground).toString())
    }

    private fun disconnect() {
        wantOnline = false
        main.removeCallbacks(reconnectTask)
        ws?.close(1000, "background")
        ws = null
        conn = ConnState.OFF
    }

    private fun connect() {
        val s = session ?: return
        if (!(wantOnline && ws == null)) return
        // Never (re)connect an old install being told to update.
        if (AppUpdate.required != null) return
        if (s.siteKey.isEmpty()) { logout("Please sign in again."); return }
        // Open this account's offline cache.
        loadLcCache(s.adminId)
        conn = ConnState.CONNECTING
        gotInitOk = false
        socketOpened = false

        ws = Api.http.newWebSocket(Request.Builder().url(s.wsUrl).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                main.post {
                    if (ws === webSocket) {
                        socketOpened = true
                    }
                }
                // Identify this install to the server.
                webSocket.send(
                    JSONObject().put("type", "admin_init")
                        .put("site_key", s.siteKey).put("app_token", s.token)
                        .put("app_code", AppUpdate.code(appCtx))
                        .toString()
                )
                if (!isForeground) webSocket.send(JSONObject().put("type", "app_state").put("background", true).toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) { main.post { if (ws === webSocket) handle(text) } }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { main.post { if (ws === webSocket) dropped() } }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { main.post { if (ws === webSocket) dropped() } }
        })
    }

    // After this many consecutive failed auths (socket OPENED but no init_ok, with no
    // success in between), the token is dead → sign out instead of looping forever.
    private var authFails = 0

    private fun dropped() {
        val opened = socketOpened
        ws = null
        conn = ConnState.OFF
        LiveFiles.onDisconnected()      // fail in-flight transfers
        if (session == null || !wantOnline) return
        if (AppUpdate.required != null) return
        // A connect that reached `open` but never init_ok = the token was rejected.
        // Count consecutive ones; a real success (init_ok) resets the streak below.
        if (opened && !gotInitOk) authFails++ else if (gotInitOk) authFails = 0
        if (authFails >= 2) { logout("You were signed out. Please sign in again."); return }
        // Offline / stale link: keep retrying.
        main.removeCallbacks(reconnectTask)
        main.postDelayed(reconnectTask, retryMs)
        retryMs = (retryMs * 2).coerceAtMost(30_000L)
    }

    private fun send(o: JSONObject): Boolean {
        val w = ws
        if (w == null || conn != ConnState.ONLINE) { showNotice("Not connected — trying to reconnect…"); return false }
        return w.send(o.toString())
    }

    /** Close the open chat, wipe the offline chat cache, and re-load everything fresh. */
    fun clearSavedChats() {
        closeChat()
        LcCache.clearChats()
        sessions.clear(); history.clear(); historyMore = false
        unread.clear()
        historyFill = 0; historyAskedAt = 0L

        // Drop the live connection and open a fresh one so the server resends the snapshot.
        main.removeCallbacks(reconnectTask)
        val w = ws; ws = null; conn = ConnState.OFF
        w?.close(1000, "reload")
        LiveFiles.onDisconnected()
        retryMs = 2_000L
        if (session != null && wantOnline) connect()

        showNotice("Saved chats cleared. Loading them again…")
    }

    /** Server told us this install is too old: stop reconnecting. */
    fun onUpdateRequired() {
        main.removeCallbacks(reconnectTask)
        val w = ws; ws = null; conn = ConnState.OFF
        w?.close(1000, "update required")
    }

    /** Reconnect right away after an update prompt, skipping the backoff. */
    fun retryAfterUpdate() {
        authFails = 0
        retryMs = 2_000L
        if (session != null && isForeground) { wantOnline = true; connect() }
    }

    /** Send a file frame. false if we aren't connected. */
    fun sendFileMsg(o: JSONObject): Boolean = send(o)

    /** Insert a local transcript event, or replace it by its client id. */
    fun putLocal(sid: String, m: ChatMsg) {
        if (sid != openSid) return
        val idx = transcript.indexOfFirst { it.clientId != null && it.clientId == m.clientId }
        if (idx >= 0) {
            transcript[idx] = m
            return
        }
        transcript += m
    }
    fun dropLocal(sid: String, cid: String) {
        if (sid == openSid) transcript.removeAll { it.clientId == cid }
    }

    // ── actions ──

    // Live messages that arrived while the open chat's transcript was loading.
    private val pendingSave = ArrayList<ChatMsg>()

    private fun setSession(s: ChatSession) {
        sessions[s.sid] = s
        LcCache.putOpen(s)                         // persist the active list
    }

    /** Cache a live message for the open chat and advance the sync cursor. */
    private fun keepLive(sid: String, m: ChatMsg) {
        val id = m.id ?: return
        if (sid != openSid) return
        // While a transcript load is in flight, queue it to be saved
        // after it lands, so live messages are never silently dropped.
        if (transcriptLoading) { pendingSave.add(m); return }
        LcCache.saveMsgs(sid, listOf(m))
        syncedId = maxOf(syncedId ?: 0L, id)
    }

    /** The id of the newest server message cached for the open chat — the cursor sent as
     *  `after_id` so we only pull what we don't already have. null = none cached yet. */
    private var syncedId: Long? = null

    private fun handle(raw: String) {
        val d = try { JSONObject(raw) } catch (e: Exception) { return }
        // Signed out from another device: clear local credentials.
        if (d.optString("type") == "app_signed_out") {
            logout(d.optString("text", "This account was signed in on another phone."))
            return
        }
        if (d.optString("type") == "app_update_required") { AppUpdate.onRequired(d); return }
        if (d.optString("type") == "quick_replies") { setQuickReplies(d.optJSONArray("quick_replies")); return }
        val sid = d.optString("sid", "")

        when (d.optString("type")) {

            "visitor_message" -> {
                val isImg = d.optString("msg_type") == "image"
                touch(sid, d.optString("text"), "human")
                if (sid != openSid) {
                    unread[sid] = (unread[sid] ?: 0) + 1
                    // The first message of a brand-new chat already rang; later ones tick.
                    if (!newChatSids.remove(sid)) Sounds.tick()
                } else {
                    newChatSids.remove(sid)
                }
                val vm = ChatMsg(d.optLongOrNull("msg_id"), "human", d.optString("text"),
                    if (isImg) "image" else "text", d.str("path_url"), null, isoNow())
                if (sid == openSid) {
                    val vid = vm.id
                    if (vid != null) {
                        if (transcript.none { it.id == vid }) transcript.add(vm)
                    } else transcript.add(vm)
                }
                keepLive(sid, vm)
            }

            "admin_file_ack" -> LiveFiles.onAck(d)
            "admin_file_ready" -> LiveFiles.onReady(d)
            "admin_file_error" -> LiveFiles.onError(d)

            "admin_init_ok" -> {
                gotInitOk = true
                authFails = 0
                retryMs = 2_000L
                conn = ConnState.ONLINE
                historyLoading = false; historyFill = 0                // a pull that was in flight on the old connection will never answer
                if (historySeen) { historyAskedAt = System.currentTimeMillis(); loadHistory(true) }
                // Register the FCM token for delivery while the app is closed.
                requestPushToken()
                openSid?.takeIf { waitingStartChat == null }?.let {
                    transcriptLoading = true
                    askTranscript(it) // delta to the open chat
                }
            }
            "admin_snapshot" -> {
                sessions.clear()
                d.optJSONArray("sessions")?.let { arr ->
                    for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { o ->
                        val s = ChatSession.from(o); sessions[s.sid] = s
                    }
                }
                // Drop unread badges for sids the server no longer lists.
                unread.keys.toList().forEach { if (!sessions.containsKey(it)) unread.remove(it) }
                // Persist the active list so it shows while offline.
                LcCache.replaceOpen(sessions.values.toList())
                // Mark the open chat closed if it is no longer active.
                openSid?.let {
                    if (!openIsHistory && !sessions.containsKey(it) && waitingStartChat == null) {
                        openClosed = true
                    }
                }
            }
            "visitor_snapshot" -> {
                visitors.clear()
                d.optJSONArray("visitors")?.let { arr ->
                    for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { o ->
                        val v = Visitor.from(o); visitors[v.sid] = v
                    }
                }
            }
            "visitor_online" -> d.optJSONObject("visitor")?.let { o -> val v = Visitor.from(o); visitors[v.sid] = v }
            "visitor_offline" -> visitors.remove(sid)
            "visitor_info" -> {
                visitors[sid]?.let { v ->
                    visitors[sid] = v.copy(
                        visitorName = d.str("visitor_name"), visitorEmail = d.str("visitor_email"),
                        visitorUserid = d.str("visitor_userid"), visitorPhone = d.str("visitor_phone"))
                }
                // Mirror the details onto the session too.
                sessions[sid]?.let { s ->
                    setSession(s.copy(
                        visitorName = d.str("visitor_name"), visitorEmail = d.str("visitor_email"),
                        visitorUserid = d.str("visitor_userid"), visitorPhone = d.str("visitor_phone")))
                }
            }

            "new_session" -> {
                val s = d.optJSONObject("session")?.let { ChatSession.from(it) } ?: return
                setSession(s)
                // A chat not started by an agent: remember it and play the new-chat sound.
                if (s.lastReplier != "agent") { newChatSids.add(s.sid); Sounds.newChat() }
                // The chat we just started just appeared → pull its transcript.
                if (s.sid == waitingStartChat) { waitingStartChat = null; askTranscript(s.sid) }
            }

            "session_transcript" -> {
                // Server's answer to admin_open_session. `delta` = only what's newer than after_id.
                if (sid != openSid) return
                val msgs = ArrayList<ChatMsg>()
                d.optJSONArray("messages")?.let { arr -> for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { msgs.add(ChatMsg.from(it)) } }
                val isDelta = d.optBoolean("delta") && !d.optBoolean("gap")
                if (isDelta) {
                    // Delta merge: add by id, de-duped; our local bubbles keep the tail.
                    val known = transcript.mapNotNull { it.id }.toHashSet()
                    val add = msgs.filter { it.id == null || !known.contains(it.id) }
                    if (add.isNotEmpty()) {                        // id-merge so an out-of-order delta can't jumble the transcript
                        val cur = transcript.filter { it.clientId == null }
                        val optimistic = transcript.filter { it.clientId != null }
                        transcript.clear(); transcript.addAll(mergeById(cur, add)); transcript.addAll(optimistic)
                    }
                    LcCache.saveMsgs(sid, add)
                } else {
                    transcript.clear(); transcript.addAll(msgs)
                    // Keep our local bubbles (files still sending / awaiting retry).
                    transcript.addAll(LiveFiles.localFor(sid))
                    // `gap` replaces the cached messages; otherwise they are saved additively.
                    if (d.optBoolean("gap")) LcCache.replaceMsgs(sid, msgs) else LcCache.saveMsgs(sid, msgs)
                }
                // Persist any messages saved WHILE this open-transcript was in flight, then clear the queue.
                LcCache.saveMsgs(sid, pendingSave)
                pendingSave.clear()
                syncedId = transcript.filter { it.id != null && it.clientId == null }.mapNotNull { it.id }.maxOrNull() ?: syncedId
                olderMore = d.optBoolean("more")   // older messages exist beyond the loaded ones
                olderLoading = false
                transcriptLoading = false
            }

            "session_older" -> {
                // Next page of OLDER history for the open chat, prepended above what's shown.
                // De-duped by DB id so a re-sent page can't inject duplicates.
                if (sid != openSid) return
                val older = ArrayList<ChatMsg>()
                d.optJSONArray("messages")?.let { arr -> for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { older.add(ChatMsg.from(it)) } }
                val known = transcript.filter { it.id != null }.mapNotNull { it.id }.toHashSet()
                val fresh = older.filter { it.id != null && !known.contains(it.id) }
                if (fresh.isNotEmpty()) {
                    transcript.addAll(0, fresh)
                    LcCache.saveMsgs(sid, fresh)
                }
                olderMore = d.optBoolean("more") && older.isNotEmpty()
                olderLoading = false
            }
            "outgoing_message" -> {
                val replier = d.optString("replier", "")
                val m = ChatMsg.from(d, "text").copy(id = d.optLongOrNull("msg_id"), replier = replier, createdAt = isoNow())
                touch(sid, previewOf(m.msgType, m.text), replier)
                val cid = d.str("client_id")     // set on our own sends
                if (cid != null) LiveFiles.onDelivered(cid)
                if (sid == openSid) {
                    val idx = if (cid != null) transcript.indexOfFirst { it.clientId == cid } else -1
                    if (idx >= 0) transcript[idx] = m            // our own message, confirmed
                    else if (m.id != null) {
                        // Dedupe by id: a reconnect can double-deliver the same row.
                        if (transcript.none { it.id == m.id }) transcript.add(m)
                    } else transcript.add(m)
                }
                keepLive(sid, m)
            }
            "ocr_text" -> {
                // A photo's extracted text arrived: stamp ocrText on that message (by id).
                val mid = d.optLongOrNull("msg_id")
                if (sid == openSid) {
                    val i = transcript.indexOfFirst { it.id != null && it.id == mid }
                    if (i >= 0) transcript[i] = transcript[i].copy(ocrText = d.str("text"))
                }
                if (mid != null) LcCache.setOcr(sid, mid, d.str("text"))
            }
            "session_updated" -> {
                val s = sessions[sid] ?: return
                val newMode = d.optString("mode", s.mode)
                // The chat just started waiting for a human.
                if (newMode == "pending_human" && s.mode != "pending_human") Sounds.human()
                setSession(s.copy(mode = newMode, assignedAdminId = d.optLongOrNull("assigned_admin_id")))
            }
            "session_closed" -> {
                val was = sessions.remove(sid)
                LcCache.removeOpen(sid)          // …from the persisted active list too
                unread.remove(sid)
                newChatSids.remove(sid)
                if (sid == openSid && !openIsHistory) {
                    openClosed = true
                    showNotice("This chat has ended.")
                }
                if (was != null) toHistory(was)
            }
            "system_message" -> {
                val m = ChatMsg(null, "system", d.optString("text"), "text", null, null, isoNow())
                if (sid == openSid) transcript.add(m)
            }
            "history_result" -> historyPage(d)
            "search_result" -> {
                // Ignore results for a stale query.
                if (d.optString("q").trim() != searchQ) return
                if (d.optString("page") != "next") searchHits.clear()       // first page; "next" appends
                d.optJSONArray("sessions")?.let { arr -> for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { o -> val h = SearchHit.from(o); if (searchHits.none { x -> x.item.sid == h.item.sid }) searchHits.add(h) } }
                searchMore = d.optBoolean("more")
                searching = false
            }
            "claim_failed" -> showNotice("Another agent took this chat first.")
            "handback_failed" -> showNotice("Could not hand this chat back (it is not yours any more).")
            "admin_error" -> showNotice(d.optString("text", "Something went wrong."))
            "start_chat_failed" -> {
                // Just tell the agent, never auto-retry.
                if (sid == waitingStartChat) { waitingStartChat = null; transcriptLoading = false; openClosed = true }
                showNotice("Could not start the chat — the visitor left or another agent started first.")
            }
            "ban_status_snapshot" -> {
                banned.clear()
                d.optJSONObject("banned_ips")?.let { obj ->
                    val keys = obj.keys()
                    while (keys.hasNext()) banned[keys.next()] = true
                }
            }
            "ban_status_updated" -> {
                val ip = d.optString("ip_address", "")
                if (ip.isNotEmpty()) {
                    if (d.optBoolean("banned")) banned[ip] = true else banned.remove(ip)
                }
                if (d.optBoolean("banned")) showNotice("$ip banned.")
            }
        }
    }

    // ── helpers ──

    /** sids that arrived as brand-new conversations (not agent-owned). */
    private val newChatSids = HashSet<String>()

    private fun touch(sid: String, text: String, replier: String) {
        val s = sessions[sid] ?: return
        setSession(s.copy(lastActivity = isoNow(), lastMessage = text, lastReplier = replier))
    }

    fun sendPushToken(token: String) {
        if (conn != ConnState.ONLINE) return
        ws?.send(JSONObject().put("type", "admin_push_token").put("fcm_token", token).toString())
    }

    private fun requestPushToken() {
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { t -> main.post { sendPushToken(t) } }
        } catch (_: Exception) {
        }
    }

    // ── offline cache ──

    /** Which account owns the currently-open LC cache DB (to reopen on account switch). */
    private var lcLoaded = 0L

    /**
     * Point the cache at `adminId`'s own DB and hydrate the in-memory lists from it once —
     * so they show before the server snapshot. Subsequent calls for the same account are
     * a no-op; an account switch reopens the right file.
     */
    private fun loadLcCache(adminId: Long) {
        if (lcLoaded == adminId && LcCache.isOpen) return
        LcCache.open(appCtx, adminId)
        lcLoaded = adminId
        // Seed only while still empty. The server snapshot that follows REPLACES this seed.
        if (sessions.isEmpty()) LcCache.loadOpen().forEach { sessions[it.sid] = it }
        if (history.isEmpty()) {
            val cached = LcCache.loadHistory()
            history.addAll(cached)
            historyMore = cached.isNotEmpty()        // there may be older rows beyond the cache
        }
    }

    /**
     * Order-insensitive merge of a transcript by the server `id`. Rows are keyed by
     * `id` (de-duped: latest row wins) and re-sorted by id; `id`-less bubbles stay
     * anchored after the id-row that preceded them (or at the head if none did).
     */
    private fun mergeById(current: List<ChatMsg>, incoming: List<ChatMsg>): MutableList<ChatMsg> {
        val out = LinkedHashMap<Long, ChatMsg>()              // id -> ChatMsg, de-duped (last wins)
        val anchored = HashMap<Long, ArrayList<ChatMsg>>()    // id -> id-less messages following it
        val head = ArrayList<ChatMsg>()
        var lastId: Long? = null
        for (m in current + incoming) {
            val id = m.id
            if (id == null) {
                if (lastId == null) head.add(m) else anchored.getOrPut(lastId) { ArrayList() }.add(m)
            } else {
                out[id] = m; lastId = id
            }
        }
        val res = ArrayList<ChatMsg>(head)
        for (id in out.keys.sorted()) {
            res.add(out[id]!!)
            anchored[id]?.let { res.addAll(it) }
        }
        return res
    }

    /** Most pages a fresh history load pulls before trimming older rows. */
    private const val HISTORY_FILL_PAGES = 10

    /** Merge `rows` into the in-memory history (sid-keyed, endedAt DESC then sid DESC) and persist them. */
    private fun mergeHistory(rows: List<HistoryItem>) {
        if (rows.isEmpty()) return
        val byId = LinkedHashMap<String, HistoryItem>()
        history.forEach { byId[it.sid] = it }
        rows.forEach { byId[it.sid] = it }
        val merged = byId.values.sortedWith(compareByDescending<HistoryItem> { it.endedAt }.thenByDescending { it.sid })
        history.clear()
        history.addAll(merged)
        LcCache.putHistory(rows)
    }

    /** Pages pulled so far by a fresh history load; 0 when not filling. */
    private var historyFill = 0

    /** The fresh load started with history already present, so pages are checked for overlap. */
    private var historyFillKnown = false

    /** The history screen is showing; re-ask for history on reconnect. */
    private var historySeen = false

    /** When history was last asked for. */
    private var historyAskedAt = 0L

    /** Convert a just-closed live session to a local history row and merge it. */
    private fun toHistory(s: ChatSession) {
        val item = HistoryItem(
            s.sid, s.ip, s.country, s.createdAt, isoNow(), s.mode, null,
            s.directLink, s.visitorName, s.visitorEmail, s.visitorUserid,
            LcCache.countMsgs(s.sid), s.lastMessage, s.lastReplier
        )
        mergeHistory(listOf(item))
    }

    /** Open a chat from a push-notification tap. */
    fun openFromNotification(sid: String) {
        if (session == null) return
        openChat(sid, fromHistory = false)
    }

    fun openChat(sid: String, fromHistory: Boolean) {
        openSid = sid
        openIsHistory = fromHistory
        openClosed = fromHistory
        transcript.clear()
        // Show the cached conversation right away, then fetch only the delta past it.
        val cached = LcCache.loadMsgs(sid)
        transcript.addAll(cached)
        // Unfinished local uploads stay visible on reopen.
        transcript.addAll(LiveFiles.localFor(sid))
        syncedId = cached.lastOrNull { it.id != null }?.id    // last cached msg id → delta cursor
        pendingSave.clear()
        olderMore = false; olderLoading = false
        // Keeps the composer disabled until the server's transcript arrives.
        transcriptLoading = true
        waitingStartChat = null
        Notif.cancel(appCtx, sid)
        unread.remove(sid)
        if (conn == ConnState.ONLINE) askTranscript(sid)      // offline → show the cache; sync on reconnect
    }

    private fun askTranscript(sid: String) {
        val o = JSONObject().put("type", "admin_open_session").put("sid", sid)
        // Cursors only for the chat that is open on screen.
        val cursor = sid == openSid
        if (cursor) syncedId?.let { o.put("after_id", it) }
        // Also tell the server the oldest cached server row we hold.
        if (cursor) transcript.firstOrNull { it.id != null && it.clientId == null }?.id?.let { o.put("first_id", it) }
        ws?.send(o.toString())
    }

    /**
     * Request the next page OLDER than the oldest loaded one for the open chat.
     * No-op while one is in flight or once exhausted.
     */
    fun loadOlder() {
        val sid = openSid ?: return
        if (!olderMore || olderLoading || transcriptLoading) return
        val beforeId = transcript.firstOrNull { it.id != null && it.clientId == null }?.id
        if (beforeId == null) {
            olderMore = false
            return
        }
        if (send(JSONObject().put("type", "admin_older").put("sid", sid).put("before_id", beforeId)))
            olderLoading = true
    }

    /** Close the open chat view. */
    fun closeChat() {
        openSid = null
        syncedId = null
        pendingSave.clear()
        transcript.clear()
        olderMore = false; olderLoading = false
        waitingStartChat = null
    }

    fun banIp(ip: String, days: Int, reason: String) { // reason travels to the server
        send(JSONObject().put("type", "admin_ban_ip").put("ip_address", ip).put("days", days).put("reason", reason.trim()))
    }
    fun unbanIp(ip: String) { send(JSONObject().put("type", "admin_unban_ip").put("ip_address", ip)) }
    /** Mass action: end every open chat. */
    fun endAllChats() { send(JSONObject().put("type", "admin_end_all_chats")) }
    /** Mass action: hand every chat back. */
    fun handbackAllChats() { send(JSONObject().put("type", "admin_handback_all_chats")) }

    // ── actions (UI updates arrive via server broadcast) ──

    fun claim(sid: String) { send(JSONObject().put("type", "admin_claim").put("sid", sid)) }
    fun handback(sid: String) { send(JSONObject().put("type", "admin_handback").put("sid", sid)) }
    fun endChat(sid: String) { send(JSONObject().put("type", "admin_end_chat").put("sid", sid)) }
    fun reply(sid: String, text: String): Boolean {
        val t = text.trim(); if (t.isEmpty()) return false
        return send(JSONObject().put("type", "admin_message").put("sid", sid).put("text", t))
    }
    /** sid of a chat started by [startChat] whose session hasn't arrived yet. */
    private var waitingStartChat: String? = null

    /**
     * Start a new chat with a visitor. The server's broadcasts (new_session) surface it,
     * and we pull its transcript once it lands.
     * false = nothing was sent (empty text or no connection).
     */
    fun startChat(sid: String, text: String): Boolean {
        val t = text.trim(); if (t.isEmpty()) return false
        if (!send(JSONObject().put("type", "admin_start_chat").put("sid", sid).put("text", t))) return false
        // Open the chat we're about to create (seeds the transcript loader).
        openSid = sid; openIsHistory = false; openClosed = false
        transcript.clear()
        syncedId = null
        pendingSave.clear()
        transcriptLoading = true
        waitingStartChat = sid
        return true
    }

    // ── history / search / older (on-demand) ──

    fun loadHistory(reset: Boolean) {
        if (historyLoading || conn != ConnState.ONLINE) return
        val o = JSONObject().put("type", "admin_history").put("days", 90)
        if (!reset) {
            val last = history.lastOrNull() ?: return
            o.put("before_ended_at", last.endedAt).put("before_sid", last.sid)
        }
        if (send(o)) {
            historyLoading = true
            // A fresh pull may continue with cursor pages.
            historyFill = if (reset) 1 else 0
            historyFillKnown = reset && history.isNotEmpty()
        }
    }

    /** Ask the server for fresh history when the history screen opens, at most once a minute.
     *  `historySeen` also makes a reconnect re-ask. */
    fun refreshHistory() {
        historySeen = true
        if (System.currentTimeMillis() - historyAskedAt < 60_000) return
        if (conn == ConnState.ONLINE && !historyLoading) {       // never overlap a pull already in flight
            historyAskedAt = System.currentTimeMillis()
            loadHistory(reset = true)
        }
    }

    /** The history screen closed; stop re-asking on reconnect. */
    fun historyClosed() { historySeen = false }

    private fun historyPage(d: JSONObject) {
        val incoming = mutableListOf<HistoryItem>()
        d.optJSONArray("sessions")?.let { arr -> for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { incoming.add(HistoryItem.from(it)) } }
        val more = d.optBoolean("more")
        val wasFill = historyFill > 0
        val overlapped = wasFill && historyFillKnown &&
            incoming.any { page -> history.any { it.sid == page.sid } }
        mergeHistory(incoming)
        historyLoading = false
        if (!wasFill) { historyMore = more; return }
        // An overlap means the page joins what we already hold. Continue only on a disjoint page.
        if (historyFillKnown && !overlapped && more && incoming.isNotEmpty()) {
            if (historyFill >= HISTORY_FILL_PAGES) {
                // Page limit reached: drop rows older than this page.
                val cutoff = incoming.last().endedAt
                history.removeAll { it.endedAt < cutoff }
                LcCache.dropHistoryBefore(cutoff)
                historyMore = true
                historyFill = 0
                return
            }
            val last = incoming.last()
            val o = JSONObject().put("type", "admin_history").put("days", 90)
                .put("before_ended_at", last.endedAt).put("before_sid", last.sid)
            if (send(o)) {
                historyLoading = true
                historyFill++
            } else historyFill = 0
            return
        }
        // The fresh load is done.
        if (!historyFillKnown || more) historyMore = more
        historyFill = 0
    }

    /**
     * Server-side chat search (admin_search) over closed chats; at least 3 chars.
     */
    fun searchChats(q: String) {
        val t = q.trim(); searchQ = t; searchHits.clear(); searchMore = false
        if (t.length < 3) { searching = false; return }
        if (conn != ConnState.ONLINE) return
        if (send(JSONObject().put("type", "admin_search").put("q", t).put("status", "closed"))) searching = true
    }

    fun searchNext() {
        val last = searchHits.lastOrNull() ?: return
        if (!searchMore || searching || searchQ.length < 3) return
        if (send(JSONObject().put("type", "admin_search").put("q", searchQ).put("status", "closed")
                .put("before_ended_at", last.item.endedAt).put("before_sid", last.item.sid))) searching = true
    }

}
