package com.talrevia.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun AccountStatusScreen() {
    val vc = LocalVc.current
    val scope = rememberCoroutineScope()
    // Only changes to this counter matter, not its value; each increment triggers a fresh fetch.
    val reload = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val data = remember { mutableStateOf<JSONObject?>(null) }
    // Reloads the status whenever the reload counter changes.
    LaunchedEffect(reload.intValue) {
        loading.value = true
        val r = SiteApi.accountStatus("get")
        loading.value = false
        // A failed reload keeps the previous snapshot on screen beneath the error, because data is
        // not cleared.
        if (r.ok) { data.value = r.json; error.value = null } else error.value = r.error ?: "Could not load."
    }
    MenuPage("Account status") {
        if (loading.value) Text("Checking…", color = vc.textSecondary, fontSize = 14.sp)
        error.value?.let { Text(it, color = vc.red, fontSize = 14.sp) }
        data.value?.let { snap ->
            @Composable
            fun section(title: String, arr: org.json.JSONArray?) {
                Spacer(Modifier.height(8.dp))
                Text(title, color = vc.gold, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // A missing key shows only the heading, while an empty array shows the caught-up
                // message.
                val list = arr ?: return
                if (list.length() == 0) { Text("Nothing here — you're all caught up.", color = vc.textSecondary, fontSize = 13.sp); return }
                for (i in 0 until list.length()) {
                    // Entries that are not JSON objects are skipped silently.
                    val item = list.optJSONObject(i) ?: continue
                    val id = item.optLong("id")
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("• " + item.optString("title"), color = vc.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // optLong returns 0 when "id" is absent or unparsable, so such items get
                        // no button.
                        if (id > 0L) TextButton(onClick = { accountStatusScreenDone(scope, reload, id) }) { Text("Mark done", color = vc.green, fontSize = 12.sp) }
                    }
                }
            }
            section("Your live access records", snap.optJSONArray("access"))
            section("Pending changes", snap.optJSONArray("pending"))
            section("Alerts", snap.optJSONArray("alerts"))
            Spacer(Modifier.height(16.dp))
        }
    }
}

private fun accountStatusScreenDone(scope: CoroutineScope, reload: MutableIntState, id: Long) {
    // This scope is cancelled when the screen leaves composition, which also abandons a save still
    // in flight.
    scope.launch {
        val r = SiteApi.accountStatus("ai_done", JSONObject().put("id", id))
        // On failure the counter stays put, so the list is not refetched.
        if (r.ok) reload.intValue += 1 else Live.showNotice(r.error ?: "Could not save.")
    }
}
