package com.talrevia.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun installationAliasSave(
    aliasEdit: MutableState<String>, aliasSaving: MutableState<Boolean>,
    link: MutableState<String>, linkKey: MutableState<String>, embed: MutableState<String>,
    aliasReady: MutableState<Boolean>, alias: MutableState<String>,
    aliasNote: MutableState<String>, aliasPrefix: MutableState<String>,
    aliasMin: MutableState<Int>, aliasMax: MutableState<Int>,
    aliasErr: MutableState<String?>
) {
    val r = SiteApi.lc("alias_save", JSONObject().put("alias", aliasEdit.value))
    // Cleared before branching so it resets on success and on every failure.
    aliasSaving.value = false
    // A bad_input error shows inline through aliasErr; other failures only raise a notice.
    if (r.ok) {
        fillInstall(link, linkKey, embed, aliasReady, alias, aliasEdit, aliasNote,
            aliasPrefix, aliasMin, aliasMax, r.json)
        keepPage("install_get", r)
        aliasErr.value = null
        // A missing or blank server message falls back to "Saved.".
        Live.showNotice(r.json?.optString("message").orEmpty().ifBlank { "Saved." })
    } else if (r.code == "bad_input") aliasErr.value = r.error
    else Live.showNotice(r.error)
}
