/*
 * Gives a view a rounded-rectangle outline matching its current width and height, with the corner
 * radius chosen from the header panel's compact flag on each getOutline call.
 */
package app.ui;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

public final class HeaderIconOutlineProvider extends ViewOutlineProvider {
  public final ImageView image;
  public final HeaderPanel panel;

  public HeaderIconOutlineProvider(ImageView image, HeaderPanel panel) {
    this.image = image;
    this.panel = panel;
  }

  @Override
  public final void getOutline(View view, Outline outline) {
    // Compact layout uses a larger corner radius.
    j0.OutlineApi21.setRoundRect(outline, view.getWidth(), view.getHeight(), ViewHelpers.viewDpToPx(image, panel.compact ? 16 : 12));
  }
}
