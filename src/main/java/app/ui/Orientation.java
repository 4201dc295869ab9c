/*
 * Lists three orientation choices: landscape, vertical and gyro.
 */
package app.ui;

public enum Orientation {
   LANDSCAPE,
   VERTICAL,
   GYRO;
}
