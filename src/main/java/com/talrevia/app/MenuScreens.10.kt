package com.talrevia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AccountStatusScreen() {
    val vc = LocalVc.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<JSONObject?>(null) }

    // id 0 is passed for "Mark all as done"
    fun done(id: Long) {
        scope.launch {
            reload++
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
            // Copied into a local so the null check below smart-casts; a delegated state property
            // cannot be smart-cast.
            val d = data
            if (d == null) {
                if (loading) {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = vc.accent)
                    }
                } else {
                    Text(error ?: "Could not load.", color = vc.badgePendingText, fontSize = 14.sp)
                    TextButton(onClick = { reload++ }) { Text("Try again", color = vc.accent) }
                }
                // Leaves the Column lambda early, so while there is no data neither the report
                // list nor the footer hint is composed.
                return@Column
            }
            val aiReports = d.optJSONArray("ai_reports")
            val aiTotal = d.optInt("ai_total", 0)

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(Modifier.weight(1f)) {
                    // The count appears only for a positive total; a zero or missing ai_total
                    // shows the bare title.
                    SectionTitle(if (aiTotal > 0) "Reported AI replies ($aiTotal)" else "Reported AI replies")
                }
                // Shown only when the total is at least two; a single report uses its own Done
                // button instead.
                if (aiTotal > 1) TextButton(onClick = { done(0L) }) { Text("Mark all as done", color = vc.accent, fontSize = 13.sp) }
            }

            // optJSONArray gives null when the key is missing or holds no array; both cases, and
            // an empty array, show the empty-state hint.
            if (aiReports == null || aiReports.length() == 0) {
                Hint("No reported AI replies. When a visitor flags a reply, it shows here and on the website's AI Agent page.")
            } else {
                Hint("Visitors flagged these replies. Improve your AI's System Prompt (Settings → AI Agent), then mark them as done.")
                for (i in 0 until aiReports.length()) {
                    // getJSONObject throws JSONException if an element is not an object, so every
                    // array entry must be one.
                    val r = aiReports.getJSONObject(i)
                    MenuCard {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(shortTime(str(r, "at")), color = vc.dim, fontSize = 12.sp)
                            val q = r.optString("question")
                            // optString returns an empty string for a missing key, so reports
                            // without a question omit the visitor label entirely.
                            if (q.isNotEmpty()) {
                                Text("VISITOR", color = vc.dim, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                Text(q, color = vc.text2, fontSize = 14.sp)
                            }
                            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(vc.badgePendingBg).padding(10.dp)) {
                                Text("AI", color = vc.badgePendingText, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                Text(r.optString("reply"), color = vc.badgePendingText, fontSize = 14.sp)
                            }
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                                TextButton(onClick = { done(r.optLong("id")) }) { Text("Done", color = vc.accent, fontWeight = FontWeight.SemiBold) }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            Hint("Who reported is never shown to you. Questions? Email help@service.example.")
    }
}
