/*
 * Converts one finished chat session from history between a JSON object and an immutable value:
 * from reads the server's keys, toJson writes the same keys back, and getLabel names the visitor.
 * Unlike ChatSession, it carries the end time, the agent name and the message count.
 */
package com.talrevia.app

import org.json.JSONObject

/** One chat-history session. */
data class HistoryItem(
    val sid: String,
    val ip: String?,
    val country: String?,
    val createdAt: String?,
    val endedAt: String,
    val mode: String,
    val agentName: String?,
    val directLink: Boolean,
    val visitorName: String?,
    val visitorEmail: String?,
    val visitorUserid: String?,
    val msgCount: Int,
    val lastMessage: String?,
    val lastReplier: String?,
) {
    fun getLabel() = visitorLabel(visitorName, visitorEmail, visitorUserid, ip)

    companion object {
        // endedAt is never null: a missing ended_at becomes an empty string, a missing msg_count
        // becomes 0 and a missing mode becomes "ai". direct_link is read only as a number, so 1 or
        // "1" gives true.
        fun from(o: JSONObject) = HistoryItem(
            sid = o.optString("sid"),
            ip = o.str("ip_address"),
            country = o.str("country"),
            createdAt = o.str("created_at"),
            endedAt = o.optString("ended_at", ""),
            mode = o.optString("mode", "ai"),
            agentName = o.str("assigned_admin_name"),
            directLink = (o.optInt("direct_link", 0) == 1),
            visitorName = o.str("visitor_name"),
            visitorEmail = o.str("visitor_email"),
            visitorUserid = o.str("visitor_userid"),
            msgCount = o.optInt("msg_count", 0),
            lastMessage = o.str("last_message"),
            lastReplier = o.str("last_message_replier"),
        )
    }

    /**
     * ended_at and msg_count are always written, even when they are an empty string or 0.
     */
    fun toJson() = JSONObject().put("sid", sid)
        .putN("ip_address", ip).putN("country", country).putN("created_at", createdAt)
        .put("ended_at", endedAt).put("mode", mode)
        .putN("assigned_admin_name", agentName).put("direct_link", if (directLink) 1 else 0)
        .putN("visitor_name", visitorName).putN("visitor_email", visitorEmail)
        .putN("visitor_userid", visitorUserid).put("msg_count", msgCount)
        .putN("last_message", lastMessage).putN("last_message_replier", lastReplier)
}
