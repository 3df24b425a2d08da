package com.talrevia.app

/**
 * One ban entry.
 */
private data class BanRow(
    val id: Long, val ip: String, val reason: String,
    val by: String, val status: String, val count: Int,
    val bannedAt: String, val ends: String)
