/*
 * Flow collector that closes the emoji panel by writing false into the shared emojiOpen state
 * whenever a press interaction is emitted.
 */
package com.talrevia.app

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ChatInputBarEmojiCollector(
    private val emojiOpen: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Release and cancel events are ignored, so only the start of a touch closes the panel.
        if (value is PressInteraction.Press) {
            emojiOpen.value = false
        }
    }
}

