package app.ui;

import android.widget.FrameLayout;
import android.widget.GridLayout;

public final class GridContainer extends x0.w0_2 {
    public final GridLayout grid;

    public GridContainer(FrameLayout frameLayout, GridLayout gridLayout) {
        super(frameLayout);
        this.grid = gridLayout;
    }
}
