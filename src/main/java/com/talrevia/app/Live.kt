package com.talrevia.app

import org.json.JSONArray
import org.json.JSONObject

/* ─── JSON helper ──────────────────────────────────────────────────────────── */
fun JSONArray.forEachObj(f: (JSONObject) -> Unit) {
    // Entries that are not objects give null and are skipped.
    for (i in 0 until length()) optJSONObject(i)?.let(f)
}
