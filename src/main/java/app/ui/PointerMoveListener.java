package app.ui;

/**
 * Receives each pointer move as dx, dy plus a buttons value.
 */
public interface PointerMoveListener {
    void onMove(int dx, int dy, int buttons);
}
