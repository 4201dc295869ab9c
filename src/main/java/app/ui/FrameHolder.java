package app.ui;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Passes the frame to RecyclerView.ViewHolder and also keeps it typed as a FrameLayout.
 */
public final class FrameHolder extends RecyclerView.ViewHolder {
    public final FrameLayout frame;

    public FrameHolder(FrameLayout frameLayout) {
        super(frameLayout);
        this.frame = frameLayout;
    }
}
