package com.talrevia.app

import org.json.JSONObject
import java.time.Duration
import java.time.Instant

/** Preview text of a message by its type: a file or image message previews as its attachment label
 *  ("📎 name" / "📷 Photo") instead of its raw content. */
fun previewOf(msgType: String?, text: String): String = when (msgType) {
    "file" -> "📎 $text"
    "image" -> "📷 Photo"
    else -> text
}

/**
 * A plain put with a null value removes the key, so this writes JSON null and keeps the key.
 */
fun JSONObject.putN(key: String, v: Any?): JSONObject = put(key, v ?: JSONObject.NULL)

/** String field that is null when the key is missing, JSON null or empty (never "null"). */
fun JSONObject.str(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null

/** Optional Long that survives JSON null/absence. */
fun JSONObject.optLongOrNull(key: String): Long? =
    if (has(key) && !isNull(key)) optLong(key) else null

/** ::ffff:203.0.113.4 → 203.0.113.4 ("Unknown IP" when absent). */
fun cleanIp(ip: String?): String = ip?.removePrefix("::ffff:") ?: "Unknown IP"

/**
 * The first non-null value wins. An empty string still counts, so a blank name hides the email.
 */
fun visitorLabel(name: String?, email: String?, userid: String?, ip: String?): String =
    name ?: email ?: userid ?: "Visitor ${cleanIp(ip)}"

/**
 * A null or unknown replier yields an empty label.
 */
fun replierLabel(replier: String?): String = when (replier) {
    "ai" -> "AI"; "agent" -> "Agent"; "human" -> "Visitor"; else -> ""
}

/** iso → compact relative time ("now" / "4m" / "2h" / "3d"). */
fun relTime(iso: String?): String {
    if (iso == null) return ""
    val t = try { Instant.parse(iso) } catch (e: Exception) { return "" }
    // A future timestamp gives negative seconds and shows as "now".
    val s = Duration.between(t, Instant.now()).seconds
    return when {
        s < 60 -> "now"
        // Integer division rounds down: 119 s shows "1m" and 7199 s shows "1h".
        s < 3600 -> "${s / 60}m"
        s < 86400 -> "${s / 3600}h"
        else -> "${s / 86400}d"
    }
}

fun isoNow(): String = Instant.now().toString()
