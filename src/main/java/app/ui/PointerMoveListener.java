package app.ui;

/**
 * Receives the screen's safe insets: left, right and bottom, in pixels.
 */
public interface PointerMoveListener {
    void onMove(int left, int right, int bottom);
}
