package app.ui;

/**
 * What a horizontal multi-finger swipe on the control surface does, in the order SwitchMaps'
 * table gives them: nothing, or the desktop's system gesture "space_left" / "space_right"
 * (DesktopClient.sendSystemGesture).
 */
public enum SwipeAction {
    NONE,
    SPACE_LEFT,
    SPACE_RIGHT
}
