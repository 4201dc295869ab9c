/*
 * Immutable nonce, user and expiry-in-seconds values with Kotlin-generated equality and copy.
 */
package com.ralvovan.controlpad

data class RewardSession(val nonce: String, val userId: String, val expiresInSeconds: Int)
