/*
 * Names the thirteen special keys, covering brightness, system shortcuts, media controls, volume
 * and lock.
 */
package app.ui;

public enum SpecialKey {
    BRIGHTNESS_DOWN,
    BRIGHTNESS_UP,
    MISSION_CONTROL,
    SPOTLIGHT,
    DICTATION,
    FOCUS,
    PREVIOUS,
    PLAY_PAUSE,
    NEXT,
    MUTE,
    VOLUME_DOWN,
    VOLUME_UP,
    LOCK;

    private SpecialKey() {
    }

}
