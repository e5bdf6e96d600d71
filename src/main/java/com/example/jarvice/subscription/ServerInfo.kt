/*
 * Immutable record describing one server for display, with every field held as text.
 */
package com.example.jarvice.subscription

data class ServerInfo(
    val id: String,
    val name: String,
    val flag: String,
    val ping: String
)
