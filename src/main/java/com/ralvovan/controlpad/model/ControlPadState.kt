/*
 * Read-only snapshot of profiles, music, lyrics, system, OBS and devices; every field has a
 * default, so ControlPadState() builds an empty state.
 */
package com.ralvovan.controlpad.model

data class ControlPadState(
    val desktopPlatform: String? = null,
    val profiles: List<Profile> = emptyList(),
    val activeProfileId: String = "",
    val music: MusicState = MusicState(),
    val lyrics: LyricsState = LyricsState(),
    val system: SystemState = SystemState(),
    val obs: ObsState = ObsState(),
    val devices: List<Device> = emptyList(),
)
