package com.talrevia.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A menu page: header with a back button and title, scrolling content, and the notice bar
// pinned to the bottom.
@Composable
private fun MenuPage(title: String, content: @Composable ColumnScope.() -> Unit) {
    val vc = LocalVc.current
    // System back closes the menu the same way as the header button.
    BackHandler { MenuUi.close() }
    Column(
        Modifier.fillMaxSize().background(vc.bg),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().background(vc.panel).padding(horizontal = 6.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = { MenuUi.close() }) { Text("‹ Back", color = vc.accent, fontSize = 15.sp) }
            Text(title, color = vc.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        // Weight gives this box only the height left under the header, so the column scrolls
        // inside a bounded area instead of pushing the notice bar off screen.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) { content() }
            // Declared after the column, so the notice bar is drawn on top of the scrolling
            // content and stays at the bottom.
            Box(Modifier.align(Alignment.BottomCenter)) { NoticeBar() }
        }
    }
}
