package app.ui;

import android.view.Display;

public final class DisplayModeMatcher implements y2.l_2 {
    public final Display.Mode targetMode;

    public DisplayModeMatcher(Display.Mode mode) {
        this.targetMode = mode;
    }

    @Override
    public final Object d(Object displayMode) {
        Display.Mode mode = (Display.Mode) displayMode;
        Display.Mode target = this.targetMode;
        boolean matchesTarget = mode.getPhysicalWidth() == target.getPhysicalWidth() && mode.getPhysicalHeight() == target.getPhysicalHeight();
        return matchesTarget;
    }
}
