package com.talrevia.app

/** One row in the sound editor. [key] names the event ("live" = a new chat
 *  came in, "human" = a visitor wants a person). */
data class SoundRow(
    val key: String,
    val title: String,
    val sub: String,
    /** Whether this row picks a ringtone. */
    val ringtone: Boolean,
    /** What the stock phone sound is called in this row. */
    val defaultLabel: String,
)
