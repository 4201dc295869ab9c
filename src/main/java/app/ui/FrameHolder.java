package app.ui;

import android.widget.FrameLayout;

import app.base.ContainerBase;

/**
 * Passes the frame to ContainerBase and also keeps it typed as a FrameLayout.
 */
public final class FrameHolder extends ContainerBase {
    public final FrameLayout frame;

    public FrameHolder(FrameLayout frameLayout) {
        super(frameLayout);
        this.frame = frameLayout;
    }
}
