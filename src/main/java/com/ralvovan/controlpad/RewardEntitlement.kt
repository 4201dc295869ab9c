/*
 * Reward state with unparsed string timestamps; omitted pending and earned hours default to false
 * and zero.
 */
package com.ralvovan.controlpad

data class RewardEntitlement(
    val serverNow: String,
    val adFreeUntil: String?,
    val premiumUntil: String?,
    val premiumSource: String?,
    val pending: Boolean = false,
    val rewardHoursEarned: Int = 0
)
