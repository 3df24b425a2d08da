package com.talrevia.app

import androidx.compose.runtime.mutableStateOf

/**
 * Single source of truth for in-app About/Support info.
 */
object AboutUi {
  const val SITE = "https://northwind.example"
  const val SUPPORT = "support@northwind.example"

  /**
   * Backed by Compose state, so screens reading open recompose when it changes.
   */
  private val _open = mutableStateOf(false)

  var open: Boolean
    get() = _open.value
    set(v) { _open.value = v }
}
