/*
 * Carries only a non-null user_id; WWLoginResponse uses it as its data.
 */
package com.milavia.quimera.backend.models

data class LoginData(
    val user_id: String
)
