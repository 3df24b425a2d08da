package com.talrevia.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Branding save. bad_input goes inline. Other save errors pop a notice.
private suspend fun saveBranding(
    mode: MutableState<String>,
    prefix: MutableState<String>,
    text: MutableState<String>,
    url: MutableState<String>,
    saving: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    max: MutableState<Int>,
    urlMax: MutableState<Int>,
    formErr: MutableState<String?>
) {
    // Only the text fields are trimmed before sending. Mode goes as it is.
    val b = JSONObject()
        .put("mode", mode.value)
        .put("prefix", prefix.value.trim())
        .put("text", text.value.trim())
        .put("url", url.value.trim())
    val r = SiteApi.lc("widget_branding_save", b)
    // Cleared before branching, so the saving flag drops on success and on every returned error.
    saving.value = false
    if (r.ok) {
        // Refill the form from the server's reply.
        r.json?.let {
            brandingFill(ready, max, urlMax, mode, prefix, text, url, it, true)
        }
        keepPage("widget_branding", r)
        // A missing or blank message in the reply falls back to "Saved."
        Live.showNotice(r.json?.optString("message").orEmpty().ifBlank { "Saved." })
    } else if (r.code == "bad_input") {
        // Shown inline, not as a popup.
        formErr.value = r.error
    } else {
        Live.showNotice(r.error)
    }
}
