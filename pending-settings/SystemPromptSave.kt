package com.talrevia.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun systemPromptSave(prompt: MutableState<String>, turns: MutableState<String>, saving: MutableState<Boolean>) {
    val r = SiteApi.lc("ai_prompt_save", JSONObject()
        .put("system_prompt", prompt.value)
        .put("history_turns", turns.value.toIntOrNull() ?: 20))
    saving.value = false
    if (r.ok) {
        // The field is replaced with the server's value, or 20 when absent.
        turns.value = (r.json?.optInt("history_turns", 20) ?: 20).toString()
        Live.showNotice(r.json?.optString("message").orEmpty())
    } else Live.showNotice(r.error)
}
