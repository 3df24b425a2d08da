package com.talrevia.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun teamAdd(name: String, email: String, pass: String, adding: MutableState<Boolean>, reload: MutableState<Int>) {
    val r = SiteApi.lc("team_add", JSONObject()
        .put("full_name", name).put("email", email).put("password", pass))
    Live.showNotice(if (r.ok) r.json?.optString("message").orEmpty() else r.error)
    // On failure adding stays true; on success reload increments so its observers see a change.
    if (r.ok) { adding.value = false; reload.value++ }
}
