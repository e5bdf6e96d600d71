/*
 * Pairs a server's name with its flag text; both default to empty.
 */
package com.example.jarvice.subscription

data class SubscriptionServer(
    val name: String = "",
    val flag: String = ""
)
