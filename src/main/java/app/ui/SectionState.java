package app.ui;

import kotlin.jvm.functions.Function0;

/**
 * A no-argument action the settings panel and the main-thread gate hold: the panel's four slots
 * (switch computer, exit, phone sync, usage choice; the first also reports demo mode) and the gate's
 * host. MainActionRunner is the class that implements it.
 */
public interface SectionState extends Function0 {
}
