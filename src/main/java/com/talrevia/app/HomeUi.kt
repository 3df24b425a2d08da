package com.talrevia.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Home's remembered section: 0 = live chats, 1 = visitors online. */
object HomeUi {
    private const val PREFS = "talrevia_ui"

    var liveSection by mutableIntStateOf(0)
        private set

    fun load(ctx: Context) {
        liveSection = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("live_section", 0)
    }

    fun setLiveSection(ctx: Context, index: Int) {
        liveSection = index
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("live_section", index).apply()
    }
}
