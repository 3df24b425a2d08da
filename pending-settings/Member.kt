package com.talrevia.app

/**
 * Private, so only code in this file can use it.
 */
private data class Member(
    val id: Long,
    val email: String,
    val name: String,
    val owner: Boolean,
    val status: String,
    val lastLogin: String,
    val me: Boolean,
)
