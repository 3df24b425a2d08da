package com.talrevia.app

import org.json.JSONObject

// JSON mapping:
// - id -> "id"
// - replier -> "replier" (defaults to "human" when parsing)
// - text -> "message" (or a custom key when parsing)
// - msgType, pathUrl, ocrText, createdAt -> "msg_type", "path_url", "ocr_text", "created_at"
data class ChatMsg(
    val id: Long?,
    val replier: String,
    val text: String,                // caption / text body
    val msgType: String,
    val pathUrl: String?,
    val ocrText: String?,
    val createdAt: String?,
    // File details, read from and written to the nested "file" object.
    val fileSize: Long? = null,
    val fileUrl: String? = null,
    val expired: Boolean = false,
    val clientId: String? = null,
    // Local-only (NOT serialized): on-disk path of the outbound photo.
    // Never written by toJson() and never parsed by from().
    val localPath: String? = null,
    // Local-only (NOT serialized): true once a send failed.
    val failed: Boolean = false,
) {
    /**
     * localPath and failed are left out, so they are lost on a JSON round trip.
     */
    fun toJson(): JSONObject = JSONObject()
        .putN("id", id)
        .put("replier", replier)
        .put("message", text)
        .put("msg_type", msgType)
        .putN("path_url", pathUrl)
        .putN("ocr_text", ocrText)
        .putN("created_at", createdAt)
        // The file object is emitted only when there is file info or the file expired.
        .apply {
            if (fileUrl != null || fileSize != null || expired) {
                // The caption doubles as the file name; from() never reads "name" back.
                put(
                    "file",
                    JSONObject()
                        .put("name", text)
                        .putN("size", fileSize)
                        .putN("url", fileUrl)
                        .put("expired", expired),
                )
            }
        }

    companion object {
        /**
         * textKey lets a caller read the body from a key other than "message"; an empty or missing
         * msg_type becomes "text".
         */
        fun from(o: JSONObject, textKey: String = "message"): ChatMsg {
            // Null when "file" is absent or not an object. size is checked explicitly because
            // optLong would turn a missing size into 0.
            val f = o.optJSONObject("file")
            return ChatMsg(
                id = o.optLongOrNull("id"),
                replier = o.optString("replier", "human"),
                text = o.optString(textKey, ""),
                msgType = o.optString("msg_type", "text").ifEmpty { "text" },
                pathUrl = o.str("path_url"),
                ocrText = o.str("ocr_text"),
                createdAt = o.str("created_at"),
                fileSize = if (f != null && f.has("size") && !f.isNull("size")) f.optLong("size") else null,
                fileUrl = f?.str("url"),
                expired = f?.optBoolean("expired", false) ?: false,
            )
        }
    }
}
