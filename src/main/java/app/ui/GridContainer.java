/*
 * RecyclerView view holder that uses the given FrameLayout as its item view and keeps the given
 * GridLayout in grid.
 */
package app.ui;

import android.widget.FrameLayout;
import android.widget.GridLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class GridContainer extends RecyclerView.ViewHolder {
    public final GridLayout grid;

    public GridContainer(FrameLayout frameLayout, GridLayout gridLayout) {
        super(frameLayout);
        this.grid = gridLayout;
    }
}
