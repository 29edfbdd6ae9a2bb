/*
 * Holds a user's id, nombre, email and rol, plus optional expiry and account-status fields that
 * default to null.
 */
package com.zensanex.android.data.model

data class UserSession(
    val id: Int,
    val nombre: String,
    val email: String,
    val rol: String,
    val expiresAt: String? = null,
    val daysRemaining: Int? = null,
    val accountStatusCode: String? = null,
    val accountStatusLabel: String? = null,
    val accountHelper: String? = null
)
