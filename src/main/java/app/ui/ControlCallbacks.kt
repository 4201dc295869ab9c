/*
 * Handles one callback value according to kind. A list of nearby desktops replaces the activity's
 * list, and may re-probe the active desktop or move the stored credential to a desktop found at
 * the saved host. A media command is either forwarded to the desktop or, in demo mode, applied to
 * the local music state. A mode string picks the screen orientation, and any other kind shows the
 * value as a camera error. Each instance is fixed to one kind, so a value that is not a List, or
 * not a String where one is cast, throws ClassCastException at the cast.
 */
package app.ui

import android.content.pm.ActivityInfo
import app.util.hostOf
import com.ralvovan.controlpad.MainActivity
import com.ralvovan.controlpad.TrustedDesktopCredential

/**
 * kind selects the branch and fixes the runtime type of value: 0 takes a List<DesktopInfo>, 1 and 2
 * take a String, and any other kind shows value as a camera error message.
 */
class ControlCallbacks(val kind: Int, val activity: MainActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val desktops = value as List<NearbyDesktop>
                activity.nearbyDesktops = desktops
                // An empty list still replaces activity.nearbyDesktops and is shown below, but it
                // neither clears awaitingDesktops nor bumps desktopsVersion.
                if (desktops.isNotEmpty()) {
                    activity.awaitingDesktops = false
                    activity.desktopsVersion++
                }
                val client = activity.client
                val settings = client.prefs
                val token = client.desktopToken
                // Probing and re-pinning happen only when a desktop token is stored; without one
                // the list is only shown.
                if (token != null) {
                    val activeId = settings.getString("active-desktop-id")
                    val active = desktops.firstOrNull { it.id == activeId }
                    if (active != null) {
                        // The active desktop is probed only when neither connected nor on USB. Its
                        // candidate URLs are normalized, and any that fail, or that equal the
                        // current desktopUrl, are dropped. For example, three candidates, one of
                        // which normalizes to desktopUrl, give two URLs.
                        if (!client.isConnectedOrUsb()) {
                            val urls = active.candidateUrls.mapNotNull { url ->
                                runCatching { HttpUrlHelper.normalize(url as String) }.getOrNull()
                                    ?.takeIf { it != client.desktopUrl }
                            }
                            client.checkDeviceStatus(active, ArrayList(urls), token, 0)
                        }
                    } else if (!client.desktopUrl.isBlank()) {
                        // The active desktop is not listed: look for one reachable at the stored URL's host
                        val storedUrl = client.desktopUrl
                        // In this branch the lookup by activeId has already returned null, so the
                        // match comes from the host comparison. It is the first desktop with any
                        // candidate URL whose host equals the stored URL's host. If the stored URL
                        // yields no host, there is no match.
                        val match = desktops.firstOrNull { it.id == activeId } ?: run {
                            val storedHost = runCatching { hostOf(storedUrl) }.getOrNull()
                            if (storedHost != null) {
                                desktops.firstOrNull { desktop ->
                                    desktop.candidateUrls.any { runCatching { hostOf(it as String) }.getOrNull() == storedHost }
                                }
                            } else {
                                null
                            }
                        }
                        if (match != null) {
                            val matchId = match.id
                            // Only a different desktop is re-pinned. Its credential is saved with
                            // the current token and certificate fingerprint, the old entry is
                            // removed, and active-desktop-id is repointed. If normalizing
                            // match.url fails, the raw URL is saved.
                            if (activeId != matchId) {
                                val url = runCatching { HttpUrlHelper.normalize(match.url) }
                                    .getOrDefault(match.url)
                                client.saveTrustedDesktop(
                                    TrustedDesktopCredential(match.id, match.name, url, token, client.certificateSha256),
                                )
                                // activeId is null when no active desktop id was stored, so there
                                // is no old credential to remove.
                                if (activeId != null) {
                                    client.removeTrustedDesktop(activeId)
                                }
                                settings.putString("active-desktop-id", matchId)
                            }
                        }
                    }
                }
                // Runs for every list, including an empty one and when no token exists.
                activity.updateDiscoveredList(desktops)
            }
            1 -> {
                val command = value as String
                // positionMs stays 0, so the demo previous and next commands always reset the
                // position to the start.
                val positionMs = 0L
                Analytics.instance.track("wingdeck_media_control", mapOf("command" to command))
                // Outside demo mode the command is only sent; the local music state is left
                // unchanged.
                if (!activity.demoMode) {
                    activity.client.sendMessageWithFields("media.control", "command" to command)
                } else {
                    // Demo mode: simulate the player locally
                    var music = activity.state.music
                    // An unset volume counts as 62. Steps of 5 are clamped to 0..100, so 98 up
                    // gives 100 and 3 down gives 0. Mute toggles between 0 and a fixed 62, not the
                    // earlier level.
                    var volume = music.volumePercent ?: 62
                    // Unmatched commands leave music as it was, but the state is still reassigned
                    // and re-applied below.
                    when (command) {
                        "volume_up" -> {
                            volume += 5
                            music = music.copy(volumePercent = if (volume > 100) 100 else volume)
                        }
                        "previous" -> music = music.copy(
                            title = "Starlight",
                            artist = "WingDeck Demo",
                            album = "Demo Session",
                            positionMs = positionMs,
                        )
                        "volume_down" -> {
                            volume -= 5
                            music = music.copy(volumePercent = if (volume >= 0) volume else 0)
                        }
                        "mute" -> music = music.copy(volumePercent = if (volume == 0) 62 else 0)
                        "next" -> music = music.copy(
                            title = "Midnight Drive",
                            artist = "WingDeck Sessions",
                            album = "After Hours",
                            positionMs = positionMs,
                        )
                        "play_pause" -> music = music.copy(isPlaying = !music.isPlaying)
                    }
                    // After reassignment the new state goes to the modes adapter and the lyrics
                    // view; a null one is skipped.
                    activity.state = activity.state.copy(music = music)
                    val state = activity.state
                    activity.modesAdapter?.applyState(state)
                    activity.lyricsView?.bind(activity.state.lyrics, activity.state.music)
                }
            }
            2 -> {
                val mode = value as String
                // Only numpad and controller_vertical lock to sensor portrait; every other mode,
                // unknown ones included, gets sensor landscape.
                activity.requestedOrientation = if (mode == "numpad" || mode == "controller_vertical") {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
            }
            else -> {
                // Every kind other than 0, 1 and 2 lands here and must carry a String message.
                activity.showMessage("Camera Unavailable", value as String)
            }
        }
    }
}
