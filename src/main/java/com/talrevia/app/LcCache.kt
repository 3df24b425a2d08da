/*
 * Keeps a per-login SQLite cache of open chats, per-chat messages, finished-session history and
 * page JSON, with one database file per login ID. `open` binds a login, and `close` or `wipe`
 * unbinds it. Reads run at once on the caller's thread, while every write is queued on one
 * background thread, each in its own transaction. Because of this, a read made just after a write
 * may not see that write yet. Timestamps are ISO-8601 text, and age checks compare that text
 * against `cutoff()`.
 */
package com.talrevia.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 离线缓存：按主体打开，主体切换时关旧库再开新库；写入在单线程后台串行执行。
 *
 *  - open_chats：当前接单列表快照（sid → ChatSession JSON）增删改即时落库
 *  - msgs：每个会话最近 1000 条消息详情（按 sid+id）
 *  - history：最近 90 天配对详情
 *  - pages：小页面 JSON（按 key）
 */
object LcCache {
    /**
     * Retention window used by `cutoff()` for pruning history and messages, for filtering history
     * on load, and for marking agent attachments expired.
     */
    private const val KEEP_DAYS = 90L
    /**
     * Per-chat cap on stored messages, applied by `saveMsgs` and by the limit in `loadMsgs`.
     */
    private const val KEEP_PER_CHAT = 1000
    private const val HISTORY_MAX = 2000

    /**
     * A null value means no login is bound, so `write` does nothing and every load returns an
     * empty result.
     */
    private var helper: Helper? = null
    private var owner: Long = 0
    /**
     * One thread runs all queued work in order, so a close or file delete queued after a write
     * runs only once that write has finished.
     */
    private val io = Executors.newSingleThreadExecutor()

    private fun fileName(loginId: Long) = "lc_cache_$loginId.db"

    /** 打开该主体的库（同主体已打开则不重开；换主体先关旧库再开）。 */
    fun open(ctx: Context, loginId: Long): Boolean {
        // IDs of zero or below are rejected, and `wipe` applies the same check.
        if (loginId <= 0) return false
        // Returns false when this login is already open, so its pending writes and open database
        // are left as they are.
        if (loginId == owner && helper != null) return false
        close()
        owner = loginId
        helper = Helper(ctx.applicationContext, fileName(loginId))
        // Pruning and the page delete below are queued against the new helper, so they run on the
        // new file after the old file has closed.
        prune()
        // 清掉 pages 里的 biz_get / shortcuts
        write { it.delete("pages", "k IN (?, ?)", arrayOf("biz_get", "shortcuts")) }
        return true
    }

    /** 已绑定主体。 */
    val isOpen: Boolean get() = helper != null

    /** 关库（串在 io 线程上：进行中的 IO 跑完再关）。 */
    fun close() {
        // Clears the fields at once so new calls see no open database, while writes already queued
        // keep the helper they captured.
        val h = helper ?: return
        helper = null
        owner = 0
        io.execute { try { h.close() } catch (_: Exception) {} }
    }

    /** 关库 + 在后台线程删库文件。 */
    fun wipe(ctx: Context, loginId: Long) {
        close()
        if (loginId <= 0) return
        val app = ctx.applicationContext
        // Queued after the close from `close()`, so the file is deleted only once it has been
        // closed.
        io.execute { try { app.deleteDatabase(fileName(loginId)) } catch (_: Exception) {} }
    }

    // ===== 内部：同步读 / 异步写（写入在单线程上串行，每次一个事务）=====

    private fun read(): SQLiteDatabase? = try { helper?.readableDatabase } catch (_: Exception) { null }

    private fun write(block: (SQLiteDatabase) -> Unit) {
        // The helper is captured now, so a task queued before a login switch still writes to the
        // old file.
        val h = helper ?: return
        io.execute {
            try {
                val db = h.writableDatabase
                db.beginTransaction()
                try {
                    block(db)
                    db.setTransactionSuccessful()
                } finally {
                    // If `block` throws, the transaction ends without being marked successful and
                    // rolls back. The outer catch then swallows the error.
                    db.endTransaction()
                }
            } catch (_: Exception) {}
        }
    }

    private fun cutoff(): String = Instant.now().minus(Duration.ofDays(KEEP_DAYS)).toString()

    /** 过期清理：历史过 90 天丢；不在接单列表且最后一条消息超过 90 天的会话整组删。 */
    private fun prune() = write { db ->
        val c = cutoff()
        // Both the column and the cutoff are compared as text, so the result depends on both using
        // the same timestamp format.
        db.delete("history", "ended_at < ?", arrayOf(c))
        // A chat's messages are removed only when it is absent from `open_chats` and its newest
        // `at` is older than the cutoff.
        db.execSQL(
            "DELETE FROM msgs WHERE sid NOT IN (SELECT sid FROM open_chats) " +
                "AND sid IN (SELECT sid FROM msgs GROUP BY sid HAVING MAX(at) < ?)",
            arrayOf(c)
        )
    }

    // ===== 接单列表 =====

    fun replaceOpen(list: List<ChatSession>) {
        // Sessions are serialized on the caller's thread, so later changes to `list` do not affect
        // what is written.
        val rows = list.map { it.sid to it.toJson().toString() }
        // The delete and the inserts share one transaction, so a failure leaves the previous
        // snapshot in place.
        write { db ->
            db.delete("open_chats", null, null)
            for ((sid, json) in rows) {
                db.insertWithOnConflict("open_chats", null, ContentValues().apply {
                    put("sid", sid); put("json", json)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }

    fun putOpen(s: ChatSession) {
        val json = s.toJson().toString()
        write {
            it.insertWithOnConflict("open_chats", null, ContentValues().apply {
                put("sid", s.sid); put("json", json)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    fun removeOpen(sid: String) = write { it.delete("open_chats", "sid = ?", arrayOf(sid)) }

    fun loadOpen(): List<ChatSession> {
        val db = read() ?: return emptyList()
        val out = ArrayList<ChatSession>()
        try {
            db.rawQuery("SELECT json FROM open_chats", null).use { cur ->
                while (cur.moveToNext()) out += ChatSession.from(JSONObject(cur.getString(0)))
            }
        } catch (_: Exception) {}
        return out
    }

    // ===== 消息 =====

    fun saveMsgs(sid: String, list: List<ChatMsg>) {
        // Rows without a server ID, or with a `clientId`, are skipped. A missing `createdAt` is
        // replaced with the current time.
        val rows = list.filter { it.id != null && it.clientId == null }
            .map { Triple(it.id!!, it.createdAt ?: isoNow(), it.toJson().toString()) }
        if (rows.isEmpty()) return
        write { db ->
            for ((id, at, json) in rows) {
                db.insertWithOnConflict("msgs", null, ContentValues().apply {
                    put("sid", sid); put("id", id); put("at", at); put("json", json)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            // 单会话封顶 KEEP_PER_CHAT
            db.execSQL(
                "DELETE FROM msgs WHERE sid = ? AND id NOT IN " +
                    "(SELECT id FROM msgs WHERE sid = ? ORDER BY id DESC LIMIT $KEEP_PER_CHAT)",
                arrayOf(sid, sid)
            )
        }
    }

    /** 先删该会话已缓存的消息，再写入新列表。 */
    fun replaceMsgs(sid: String, list: List<ChatMsg>) {
        // The delete and the save are two separate queued transactions that run in that order. If
        // no message passes the filter in `saveMsgs`, only the delete happens.
        write { it.delete("msgs", "sid = ?", arrayOf(sid)) }
        saveMsgs(sid, list)
    }

    /** 补写识别文本到已落库的消息行。 */
    fun setOcr(sid: String, id: Long, ocr: String?) = write { db ->
        // Read on the io queue, after every save queued before it, so the row is current.
        val json = try {
            db.rawQuery("SELECT json FROM msgs WHERE sid = ? AND id = ?",
                arrayOf(sid, id.toString())).use { cur ->
                if (cur.moveToFirst()) cur.getString(0) else null
            }
        } catch (_: Exception) { null }
        // If the row is missing or its JSON is invalid, the update is skipped.
        json ?: return@write
        val o = try { JSONObject(json) } catch (_: Exception) { return@write }
        o.put("ocr_text", ocr ?: JSONObject.NULL)
        val updated = o.toString()
        db.update("msgs", ContentValues().apply { put("json", updated) },
            "sid = ? AND id = ?", arrayOf(sid, id.toString()))
    }

    /** 本地该会话已缓存的消息条数。 */
    fun countMsgs(sid: String): Int {
        // Counts committed rows only, so messages from a save still waiting in the queue are not
        // included.
        val db = read() ?: return 0
        return try {
            db.rawQuery("SELECT COUNT(*) FROM msgs WHERE sid = ?", arrayOf(sid)).use { cur ->
                if (cur.moveToFirst()) cur.getInt(0) else 0
            }
        } catch (_: Exception) { 0 }
    }

    fun loadMsgs(sid: String): List<ChatMsg> {
        val db = read() ?: return emptyList()
        val out = ArrayList<ChatMsg>()
        // 客服发的图片/文件创建时间早于保留期的，读出时标为已过期
        val cutoff = cutoff()
        try {
            // Takes the newest 1000 rows by ID. Reversing them below gives ascending ID order.
            db.rawQuery(
                "SELECT json FROM msgs WHERE sid = ? ORDER BY id DESC LIMIT $KEEP_PER_CHAT",
                arrayOf(sid)
            ).use { cur ->
                while (cur.moveToNext()) {
                    var m = ChatMsg.from(JSONObject(cur.getString(0)))
                    // A missing `createdAt` compares as "9", which sorts above a cutoff beginning
                    // with a lower digit, so that message is not marked expired.
                    if (m.replier == "agent" && (m.msgType == "image" || m.msgType == "file") && !m.expired
                        && (m.createdAt ?: "9") < cutoff) m = m.copy(expired = true)
                    out += m
                }
            }
        } catch (_: Exception) {}
        out.reverse()
        return out
    }

    // ===== 小 KV（页面 JSON）=====

    fun savePage(key: String, o: JSONObject) {
        val json = o.toString()
        // Upserts by key, so the last save for a key wins.
        write {
            it.insertWithOnConflict("pages", null, ContentValues().apply {
                put("k", key); put("json", json)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    fun loadPage(key: String): JSONObject? {
        val db = read() ?: return null
        return try {
            db.rawQuery("SELECT json FROM pages WHERE k = ?", arrayOf(key)).use { cur ->
                if (cur.moveToFirst()) JSONObject(cur.getString(0)) else null
            }
        } catch (_: Exception) { null }
    }

    /** 清空聊天相关缓存（接单列表/消息/历史）。 */
    fun clearChats() = write {
        // All three tables are cleared in one transaction, and `pages` is kept.
        it.delete("open_chats", null, null)
        it.delete("msgs", null, null)
        it.delete("history", null, null)
    }

    // ===== 历史 =====

    /** 只缓存已有结束时间的记录。 */
    fun putHistory(list: List<HistoryItem>) {
        // Because `sid` is the primary key, a later item for the same session replaces the earlier
        // one.
        val rows = list.filter { it.endedAt.isNotEmpty() }
            .map { Triple(it.sid, it.endedAt, it.toJson().toString()) }
        if (rows.isEmpty()) return
        write { db ->
            for ((sid, ended, json) in rows) {
                db.insertWithOnConflict("history", null, ContentValues().apply {
                    put("sid", sid); put("ended_at", ended); put("json", json)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }

    fun dropHistoryBefore(endedAt: String) = write {
        it.delete("history", "ended_at < ?", arrayOf(endedAt))
    }

    fun loadHistory(): List<HistoryItem> {
        val db = read() ?: return emptyList()
        val out = ArrayList<HistoryItem>()
        try {
            // Filters by the cutoff as well, so rows not yet pruned are still hidden. Returns at
            // most 2000 rows, newest first, with ties broken by `sid`.
            db.rawQuery(
                "SELECT json FROM history WHERE ended_at >= ? ORDER BY ended_at DESC, sid DESC LIMIT $HISTORY_MAX",
                arrayOf(cutoff())
            ).use { cur ->
                while (cur.moveToNext()) out += HistoryItem.from(JSONObject(cur.getString(0)))
            }
        } catch (_: Exception) {}
        return out
    }

    private class Helper(ctx: Context, name: String) :
        SQLiteOpenHelper(ctx, name, null, 2) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE open_chats (sid TEXT PRIMARY KEY, json TEXT NOT NULL)")
            db.execSQL("CREATE TABLE msgs (sid TEXT NOT NULL, id INTEGER NOT NULL, at TEXT NOT NULL, json TEXT NOT NULL, PRIMARY KEY (sid, id))")
            db.execSQL("CREATE TABLE history (sid TEXT PRIMARY KEY, ended_at TEXT NOT NULL, json TEXT NOT NULL)")
            db.execSQL("CREATE INDEX idx_history_ended ON history (ended_at)")
            db.execSQL("CREATE TABLE pages (k TEXT PRIMARY KEY, json TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Version-1 files lack `pages`, so it is created here and existing data is kept.
            if (oldVersion < 2) db.execSQL("CREATE TABLE IF NOT EXISTS pages (k TEXT PRIMARY KEY, json TEXT NOT NULL)")
        }
    }
}
