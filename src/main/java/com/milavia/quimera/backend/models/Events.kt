/*
 * Describes one entry of Data.events_list; unlike Data, none of its fields are nullable.
 */
package com.milavia.quimera.backend.models

data class Events(
    val base: String,
    val endpoint: String,
    val event_num: Int,
    val module: String,
    val params: List<String>,
    val port: String,
    val protocol: String
)
