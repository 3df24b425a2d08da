package com.talrevia.app

import androidx.compose.runtime.Composable

// Shows the menu page picked by the current page state and closes the menu when no known page is set.
@Composable
fun MenuScreen() {
    // Page names must match exactly; a misspelled name closes the menu instead.
    when (MenuUi.page) {
        "sounds" -> SoundsScreen()
        "status" -> AccountStatusScreen()
        "notifications" -> NotificationsScreen()
        else -> MenuUi.close()
    }
}
