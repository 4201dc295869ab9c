/*
 * Holds an immutable snapshot of media playback as plain values.
 */
package com.ralvovan.controlpad.model

/**
 * Every parameter has a default, so MusicState() means no player, nothing playing.
 */
data class MusicState(
    val isAvailable: Boolean = false,
    val isPlaying: Boolean = false,
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val artworkAssetId: String? = null,
    val durationMs: Long? = null,
    val positionMs: Long? = null,
    val volumePercent: Int? = null,
    val source: String? = null
)
