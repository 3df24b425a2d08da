package com.talrevia.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun banUnban(row: BanRow, reload: MutableState<Int>) {
    val r = SiteApi.lc("ban_unban", JSONObject().put("id", row.id))
    if (r.ok) {
        // Strips the IPv4-mapped "::ffff:" prefix so the address matches its form in Live.banned.
        Live.banned.remove(row.ip.removePrefix("::ffff:"))
        Live.showNotice("IP ${row.ip} unbanned.")
        reload.value++
    } else Live.showNotice(r.error)
}
