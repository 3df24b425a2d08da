package com.talrevia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** What the Menu overlay is showing. `""` = closed; otherwise one of the row keys below. In-memory only. */
internal object MenuUi {
    /** Menu row keys, used as `page` values. */
    const val NOTIFICATIONS = "notifications"
    const val SOUNDS = "sounds"
    const val STATUS = "status"

    /**
     * Backed by Compose state, so changes recompose readers. The private setter lets only open and
     * close change it.
     */
    var page by mutableStateOf("") // "" = closed
        private set

    /**
     * The key is not checked; open("") acts like close().
     */
    fun open(p: String) {
        page = p
    }

    fun close() {
        page = ""
    }
}
