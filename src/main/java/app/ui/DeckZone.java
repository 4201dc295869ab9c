/*
 * Four named zones; SwitchMaps gives each a case number.
 */
package app.ui;

public enum DeckZone {
    FACE,
    SHOULDER,
    SYSTEM,
    GUIDE
}
