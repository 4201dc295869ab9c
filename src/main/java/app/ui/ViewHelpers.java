package app.ui;

/** The view measures and drawables of UiStyle, under the name the header and logo code use. */
public abstract class ViewHelpers extends UiStyle {
}
