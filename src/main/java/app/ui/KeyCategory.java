/*
 * Lists three key categories; the enum holds only its constants.
 */
package app.ui;

public enum KeyCategory {
    NUMBER,
    OPERATION,
    UTILITY;
}
