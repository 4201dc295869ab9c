package app.ui;

import app.core.StateHolder;
import com.ralvovan.controlpad.MainActivity;

/**
 * The modes pager's settings page ("mode-4"): the header panel, with its edition, desktop and
 * privacy controls.
 */
public final class SettingsPanelView extends HeaderPanel {
    public SettingsPanelView(MainActivity activity, StateHolder monetization, DesktopClient client,
                             SectionState demoModeSource, SectionState exitDemoAction, SectionState switchComputerAction, SectionState checkUpdateAction) {
        super(activity, monetization, client, demoModeSource, exitDemoAction, switchComputerAction, checkUpdateAction);
    }
}
