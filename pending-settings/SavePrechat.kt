package com.talrevia.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

// Pre-chat save of a prepared body. bad_input goes inline. Other save errors pop a notice.
private suspend fun savePrechat(
    b: JSONObject?,
    saving: MutableState<Boolean>,
    rows: SnapshotStateList<PcField>,
    ready: MutableState<Boolean>,
    defFName: MutableState<String>,
    defFTitle: MutableState<String>,
    defFIntro: MutableState<String>,
    defFIntroReq: MutableState<String>,
    defMaxLabel: MutableState<Int>,
    defMaxTitle: MutableState<Int>,
    defMaxIntro: MutableState<Int>,
    draftEnabled: MutableState<Boolean>,
    draftGuest: MutableState<Boolean>,
    draftFName: MutableState<String>,
    draftFTitle: MutableState<String>,
    draftFIntro: MutableState<String>,
    formErr: MutableState<String?>
) {
    // b must be non-null, because a null body throws here before any request is sent. The body
    // goes out as prepared, with no trimming in this function.
    val r = SiteApi.lc("widget_prechat_save", b!!)
    // Cleared before branching, so the saving flag drops on success and on every returned error.
    saving.value = false
    if (r.ok) {
        // Refill the form from the server's reply.
        r.json?.let {
            prechatFill(rows, ready,
                defFName, defFTitle, defFIntro, defFIntroReq,
                defMaxLabel, defMaxTitle, defMaxIntro,
                draftEnabled, draftGuest, draftFName, draftFTitle, draftFIntro,
                it, true)
        }
        keepPage("widget_prechat", r)
        // A blank or missing message in the reply falls back to "Saved."
        Live.showNotice(r.json?.optString("message").orEmpty().ifBlank { "Saved." })
    } else if (r.code == "bad_input") {
        // Shown inline, not as a popup.
        formErr.value = r.error
    } else {
        Live.showNotice(r.error)
    }
}
