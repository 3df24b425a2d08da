/*
 * Replaces visitor placeholders in a body. A null or blank name becomes "there", and other null
 * fields become empty, so "Hi {visitor_name}" with no name gives "Hi there".
 */
package com.talrevia.app

class QuickFill(
    val name: String?,
    val email: String? = null,
    val phone: String? = null,
    val userid: String? = null,
) {
    fun apply(body: String): String = body
        .replace("{visitor_name}", name?.takeIf { it.isNotBlank() } ?: "there")
        .replace("{visitor_email}", email ?: "")
        .replace("{visitor_userid}", userid ?: "")
        .replace("{visitor_phone}", phone ?: "")
}
