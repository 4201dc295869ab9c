/*
 * Shared colors and small view-styling helpers. Sizes in dp are multiplied by the display density
 * and truncated to whole pixels.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public abstract class UiStyle {
   public static final int accentRed = Color.rgb(164, 31, 35);
   public static final int accentGreen = Color.rgb(29, 185, 84);
   public static final int backgroundDark = Color.rgb(7, 1, 2);
   public static final int cardBackground = Color.rgb(16, 11, 12);
   public static final int cardBorder = Color.rgb(45, 45, 48);

   public static GradientDrawable createCardBackground(View view) {
      GradientDrawable drawable = new GradientDrawable();
      drawable.setColor(cardBackground);
      // 14 dp corners and a 2 dp border; at density 2.0 that is 28 px and 4 px.
      drawable.setCornerRadius((float)viewDpToPx(view, 14));
      drawable.setStroke(viewDpToPx(view, 2), cardBorder);
      return drawable;
   }

   public static final GradientDrawable createRoundedDrawable(int color, float radius, int strokeColor) {
      GradientDrawable drawable = new GradientDrawable();
      drawable.setColor(color);
      drawable.setCornerRadius(radius);
      // Unlike createCardBackground, radius and the 1-wide stroke are raw pixels, not dp.
      drawable.setStroke(1, strokeColor);
      return drawable;
   }

   public static final int dpToPx(Context context, int dp) {
      // Truncates toward zero: 3 dp at density 1.5 gives 4.5, returned as 4.
      return (int)((float)dp * context.getResources().getDisplayMetrics().density);
   }

   public static final boolean isTablet(Context context) {
      // Uses the smallest side, so the result does not change with rotation.
      return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
   }

   public static final void makeClickable(View view) {
      view.setClickable(true);
      view.setFocusable(true);
      view.setOnTouchListener(new PressFeedbackListener(0));
   }

   public static final int viewDpToPx(View view, int dp) {
      Context context = view.getContext();
      return dpToPx(context, dp);
   }
}
