package com.talrevia.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Greeting save. bad_input goes inline. Other save errors pop a notice.
private suspend fun saveGreeting(
    leadMinutes: Int,
    enabled: MutableState<Boolean>,
    message: MutableState<String>,
    autoEnabled: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    defText: MutableState<String>,
    maxMsg: MutableState<Int>,
    autoCfg: MutableState<JSONObject?>,
    autoMin: MutableState<String>,
    formErr: MutableState<String?>
) {
    val b = JSONObject()
        .put("on", enabled.value)
        .put("text", message.value.trim())
        .put("auto_on", autoEnabled.value)
        .put("auto_min", leadMinutes)
    val r = SiteApi.lc("widget_greeting_save", b)
    // Cleared before branching, so the saving flag drops whatever the outcome.
    saving.value = false
    if (r.ok) {
        // Refill the form from the server's reply.
        r.json?.let {
            // Runs only when the reply carries JSON. Otherwise the form keeps its values, but the
            // notice still shows.
            greetingFill(ready, defText, maxMsg, autoCfg,
                enabled, message, autoEnabled, autoMin, it, true)
        }
        keepPage("widget_greeting", r)
        Live.showNotice(r.json?.optString("message").orEmpty().ifBlank { "Saved." })
    } else if (r.code == "bad_input") {
        // Shown inline, not as a popup.
        formErr.value = r.error
    } else {
        Live.showNotice(r.error)
    }
}
