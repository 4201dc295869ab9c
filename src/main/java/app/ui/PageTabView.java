/*
 * Builds one page tab: a centered title label over the full tab height. A selected tab adds a
 * rounded background, white text and a small accent bar under the label. An unselected tab has no
 * background and grey text. A click goes to ClickRouter with kind 1 and the given onSelect task.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import animation.DiscoveryProtocol;

import kotlin.jvm.internal.Intrinsics;

public final class PageTabView extends FrameLayout {
    public PageTabView(Context context, String title, boolean isSelected, CallbackTask onSelect) {
        super(context);
        Intrinsics.checkNotNullParameter(title, "title");
        boolean isTablet = UiStyle.isTablet(context);
        // A selected tab gets a 7 dp rounded fill with a border color of 0. An unselected tab gets
        // no background at all.
        this.setBackground(isSelected ? UiStyle.createRoundedDrawable(Color.rgb(36, 36, 39), UiStyle.viewDpToPx(this, 7), 0) : null);
        TextView label = new TextView(context);
        label.setText(title);
        // The one-argument setTextSize takes scaled pixels, so the label follows the user's font
        // size.
        label.setTextSize(isTablet ? 15 : 12);
        label.setTypeface(DiscoveryProtocol.mediumTypeface(context));
        label.setGravity(17);
        label.setTextColor(isSelected ? Color.WHITE : Color.rgb(143, 143, 149));
        // The label wraps its text width and fills the tab's height. The 16 or 22 dp side margins
        // set the tab's width.
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(-2, -1, 17);
        labelParams.leftMargin = UiStyle.viewDpToPx(this, isTablet ? 22 : 16);
        labelParams.rightMargin = UiStyle.viewDpToPx(this, isTablet ? 22 : 16);
        labelParams.bottomMargin = UiStyle.viewDpToPx(this, 2);
        this.addView(label, labelParams);
        if (isSelected) {
            View indicator = new View(context);
            indicator.setBackground(UiStyle.createRoundedDrawable(Color.rgb(193, 40, 45), UiStyle.viewDpToPx(indicator, 1), 0));
            // The accent bar is 22 by 2 dp and sits 2 dp above the tab's bottom edge.
            FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(UiStyle.viewDpToPx(this, 22), UiStyle.viewDpToPx(this, 2), 81);
            indicatorParams.bottomMargin = UiStyle.viewDpToPx(this, 2);
            this.addView(indicator, indicatorParams);
        }
        UiStyle.makeClickable(this);
        this.setOnClickListener(new ClickRouter(1, onSelect));
    }
}
