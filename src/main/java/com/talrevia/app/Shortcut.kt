package com.talrevia.app

/** A saved reply shortcut. */
data class Shortcut(val id: Long, val n: Int, val text: String)
