package com.talrevia.app

import org.json.JSONObject

/** A visitor on the website right now. */
data class Visitor(
    val sid: String,
    val ip: String?,
    val country: String?,
    val page: String?,
    val onlineAt: String?,
    val visitorName: String?,
    val visitorEmail: String?,
    val visitorUserid: String?,
    val visitorPhone: String?,
) {
    fun getLabel() = visitorLabel(visitorName, visitorEmail, visitorUserid, ip)

    companion object {
        fun from(o: JSONObject) = Visitor(
            sid = o.optString("sid"), ip = o.str("ip_address"), country = o.str("country"),
            page = o.str("page_url"), onlineAt = o.str("online_at"),
            visitorName = o.str("visitor_name"), visitorEmail = o.str("visitor_email"),
            visitorUserid = o.str("visitor_userid"), visitorPhone = o.str("visitor_phone"),
        )
    }
}

/** A closed chat found by search, with the matching text. */
data class SearchHit(val item: HistoryItem, val snippet: String?) {
    companion object {
        fun from(o: JSONObject) = SearchHit(HistoryItem.from(o), o.str("snippet"))
    }
}

/** One of the agent's saved replies. */
data class QuickReply(val id: Int, val text: String)

/** The server's word on the newest version of the app. */
data class UpdateInfo(val latestCode: Long, val latestName: String, val note: String, val url: String) {
    companion object {
        fun from(j: JSONObject) = UpdateInfo(
            j.optLong("latest_code"), j.optString("latest_name"), j.optString("note"), j.optString("url"),
        )
    }
}
