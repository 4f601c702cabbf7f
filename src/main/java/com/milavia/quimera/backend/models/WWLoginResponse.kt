package com.milavia.quimera.backend.models

/**
 * Same shape as MilaviaResponse, but data carries LoginData instead of Data.
 */
data class WWLoginResponse(
    val data: LoginData,
    val status: String,
    val tokens: Tokens
)
