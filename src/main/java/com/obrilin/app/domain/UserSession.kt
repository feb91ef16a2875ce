/*
 * Immutable session record whose fields all default: email, username, telegramId and token null,
 * onlineMode false.
 */
package com.obrilin.app.domain

data class UserSession(
    val firstName: String = "Alex",
    val email: String? = null,
    val username: String? = null,
    val telegramId: String? = null,
    val token: String? = null,
    val apiBaseUrl: String = "https://app-backend.example",
    val onlineMode: Boolean = false
)
