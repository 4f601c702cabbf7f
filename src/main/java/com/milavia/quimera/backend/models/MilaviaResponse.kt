/*
 * Wraps a Data payload together with a status and Tokens, all three non-null.
 */
package com.milavia.quimera.backend.models

data class MilaviaResponse(
    val data: Data,
    val status: String,
    val tokens: Tokens
)
