package com.talrevia.app

import android.content.Context
import org.json.JSONObject

/** The signed-in agent: the app token and where this account's site lives. */
data class Session(
    val token: String,
    val appUrl: String,
    val wsUrl: String,
    val siteKey: String,
    val adminId: Long,
    val ctype: String,          // "owner" or "admin" (a team member)
    val email: String,
    val fullName: String,
) {
    fun toJson(): JSONObject = JSONObject().put("token", token).put("app_url", appUrl).put("ws_url", wsUrl)
        .put("site_key", siteKey).put("admin_id", adminId).put("ctype", ctype).put("email", email).put("full_name", fullName)

    companion object {
        fun from(j: JSONObject) = Session(
            token = j.optString("token"), appUrl = j.optString("app_url"), wsUrl = j.optString("ws_url"),
            siteKey = j.optString("site_key"), adminId = j.optLong("admin_id"), ctype = j.optString("ctype"),
            email = j.optString("email"), fullName = j.optString("full_name"),
        )
    }
}

/** Keeps the session on the phone, so the app starts signed in. */
object TokenStore {
    private const val FILE = "talrevia_session"

    private fun sp(ctx: Context) = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun load(ctx: Context): Session? {
        val s = sp(ctx).getString("session", null) ?: return null
        return try { Session.from(JSONObject(s)).takeIf { it.token.isNotEmpty() } } catch (_: Exception) { null }
    }

    fun save(ctx: Context, s: Session) { sp(ctx).edit().putString("session", s.toJson().toString()).commit() }

    fun clear(ctx: Context) { sp(ctx).edit().remove("session").commit() }
}
