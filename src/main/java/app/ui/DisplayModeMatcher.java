/*
 * Returns true for a display mode whose physical width and height both equal the target mode's;
 * other properties such as refresh rate are ignored, so several modes can match.
 */
package app.ui;

import android.view.Display;

import kotlin.jvm.functions.Function1;

public final class DisplayModeMatcher implements Function1 {
    public final Display.Mode targetMode;

    public DisplayModeMatcher(Display.Mode mode) {
        this.targetMode = mode;
    }

    @Override
    public final Object invoke(Object displayMode) {
        Display.Mode mode = (Display.Mode) displayMode;
        Display.Mode target = this.targetMode;
        boolean matchesTarget = mode.getPhysicalWidth() == target.getPhysicalWidth() && mode.getPhysicalHeight() == target.getPhysicalHeight();
        return matchesTarget;
    }
}
