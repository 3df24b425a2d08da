package com.talrevia.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Posts the three current values as one save.
 */
private suspend fun aiSettingsSave(mode: MutableState<String>, replyLanguage: MutableState<String>,
                       widgetLang: MutableState<String>, saving: MutableState<Boolean>) {
    val r = SiteApi.lc("ai_settings_save", JSONObject()
        .put("ai_mode", mode.value)
        .put("reply_language", replyLanguage.value)
        .put("widget_lang", widgetLang.value))
    // Cleared before the notice in every outcome, so saving never stays stuck on.
    saving.value = false
    Live.showNotice(if (r.ok) r.json?.optString("message") ?: "" else r.error)
}
