/*
 * Lyrics result whose defaults mean unavailable, status "not_found" and no lines.
 */
package com.ralvovan.controlpad.model

data class LyricsState(
    val isAvailable: Boolean = false,
    val status: String = "not_found",
    val source: String? = null,
    val lines: List<LyricLine> = emptyList(),
)
