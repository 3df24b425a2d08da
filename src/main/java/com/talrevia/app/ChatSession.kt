/*
 * Converts one active chat session between a JSON object and an immutable value: from reads the
 * server's snake_case keys with defaults and fallbacks, toJson writes them back, and getLabel
 * names the visitor for display. Parsing is lenient, so a missing sid becomes an empty string and
 * a missing mode becomes "ai".
 */
package com.talrevia.app

import org.json.JSONObject

/** One active session. */
data class ChatSession(
    val sid: String,
    val mode: String,
    val assignedAdminId: Long?,
    val createdAt: String?,
    val lastActivity: String?,
    val ip: String?,
    val country: String?,
    val directLink: Boolean,
    val visitorName: String?,
    val visitorEmail: String?,
    val visitorUserid: String?,
    val visitorPhone: String?,
    val lastMessage: String?,
    val lastReplier: String?,
) {
    /**
     * Passes the same four inputs (name, email, user id and IP) to the shared visitorLabel that
     * HistoryItem uses.
     */
    fun getLabel() = visitorLabel(visitorName, visitorEmail, visitorUserid, ip)

    companion object {
        // direct_link is accepted as either a number or a boolean. For example, true gives
        // optInt's default of 0 but optBoolean true, and 1 gives true through optInt.
        fun from(o: JSONObject) = ChatSession(
            sid = o.optString("sid"),
            mode = o.optString("mode", "ai"),
            assignedAdminId = o.optLongOrNull("assigned_admin_id"),
            createdAt = o.str("created_at"),
            // Prefer last_message_at. Fall back to
            // last_activity, then created_at if not present.
            lastActivity = o.str("last_message_at") ?: o.str("last_activity") ?: o.str("created_at"),
            ip = o.str("ip_address"),
            country = o.str("country"),
            directLink = (o.optInt("direct_link", 0) == 1) || o.optBoolean("direct_link", false),
            visitorName = o.str("visitor_name"),
            visitorEmail = o.str("visitor_email"),
            visitorUserid = o.str("visitor_userid"),
            visitorPhone = o.str("visitor_phone"),
            lastMessage = o.str("last_message"),
            lastReplier = o.str("last_message_replier"),
        )
    }

    /**
     * The resolved activity time is written only under last_activity, and direct_link is written
     * as 1 or 0, so parsing this output falls back to last_activity.
     */
    fun toJson() = JSONObject()
        .put("sid", sid).put("mode", mode)
        .putN("assigned_admin_id", assignedAdminId)
        .putN("created_at", createdAt).putN("last_activity", lastActivity)
        .putN("ip_address", ip).putN("country", country)
        .put("direct_link", if (directLink) 1 else 0)
        .putN("visitor_name", visitorName).putN("visitor_email", visitorEmail)
        .putN("visitor_userid", visitorUserid).putN("visitor_phone", visitorPhone)
        .putN("last_message", lastMessage).putN("last_message_replier", lastReplier)
}
