/*
 * Holds a subscription's state as plain values, with timestamps kept as unparsed strings and
 * unknown optional fields left null.
 */
package com.ralvovan.controlpad

data class GooglePlaySubscriptionEntitlement(
    val serverNow: String,
    val productId: String,
    val active: Boolean,
    val status: String,
    val startedAt: String?,
    val expiresAt: String?,
    val willAutoRenew: Boolean?,
    val acknowledged: Boolean,
    val environment: String,
    val latestOrderId: String?
)
