/*
 * Describes one deck button; actions are untyped string-keyed maps, empty by default.
 */
package com.ralvovan.controlpad.model

data class DeckButton(
    val id: String,
    val label: String,
    val iconAssetId: String?,
    val color: String = "#242427",
    val actions: List<Map<String, Any?>> = emptyList(),
)
