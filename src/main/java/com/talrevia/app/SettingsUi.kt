/*
 * Holds a stack of settings page keys in Compose snapshot state, so changes are observable by
 * Compose readers; open pushes a key, back pops the most recent one, and reset empties the stack.
 */
package com.talrevia.app

import androidx.compose.runtime.mutableStateListOf

object SettingsUi {
    const val HOME = "home"
    const val WIDGET = "widget"
    const val AI = "ai"
    const val INSTALL = "install"
    const val BRANDING = "w_branding"
    const val CHAT_WINDOW = "w_dframe"
    const val MOBILE_BUTTON = "w_mbutton"
    const val DESKTOP_BUTTON = "w_dbutton"
    const val TEMPLATES = "w_templates"
    const val PROMOTION = "w_promotion"
    const val PRECHAT = "w_prechat"
    const val GREETING = "w_greeting"
    const val AI_SETTINGS = "ai_settings"
    const val PROMPT = "prompt"
    const val TEAMS = "teams"
    const val SHORTCUTS = "shortcuts"
    const val AI_ACTIONS = "ai_actions"
    const val BAN = "ban"

    /**
     * Public and mutable, so callers can also edit it directly.
     */
    val stack = mutableStateListOf<String>()

    fun open(page: String) { stack.add(page) }
    fun back() {
        // Calling back on an empty stack does nothing.
        if (stack.isNotEmpty()) stack.removeAt(stack.size - 1)
    }
    fun reset() {
        stack.clear()
    }
}
