/*
 * Builds the system statistics panel: a SYSTEM title above a content column. The column holds a
 * row of three GaugeViews (CPU, RAM, power) and a row of three TrendGaugeViews (CPU temp, GPU
 * temp, network). The rows split the column's height about a third to two thirds by weight, and
 * within each row the gauges share the width equally with 10 dp gaps. Padding is larger on
 * tablets, and onMove reapplies it with the given insets added. The two static helpers turn byte
 * counts and byte rates into short labels.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvovan.controlpad.MainActivity;

import java.util.Arrays;

public final class SystemStatsView extends LinearLayout implements PointerMoveListener {
   public final TrendGaugeView cpuTempView;
   public final GaugeView cpuView;
   public final TrendGaugeView gpuTempView;
   public final GaugeView powerView;
   public final GaugeView ramView;
   public final TrendGaugeView networkView;

   public SystemStatsView(MainActivity activity) {
      super(activity);
      GaugeView cpu = new GaugeView(activity, "CPU");
      this.cpuView = cpu;
      GaugeView ram = new GaugeView(activity, "RAM");
      this.ramView = ram;
      GaugeView power = new GaugeView(activity, "POWER");
      this.powerView = power;
      TrendGaugeView cpuTemp = new TrendGaugeView(activity, "CPU TEMP", Color.rgb(228, 74, 79));
      this.cpuTempView = cpuTemp;
      TrendGaugeView gpuTemp = new TrendGaugeView(activity, "GPU TEMP", Color.rgb(240, 181, 75));
      this.gpuTempView = gpuTemp;
      TrendGaugeView network = new TrendGaugeView(activity, "NETWORK", UiStyle.accentGreen);
      this.networkView = network;
      // Tablet means a smallest screen width of at least 600 dp, and it picks both the padding and
      // the title size.
      boolean tablet = UiStyle.isTablet(activity);
      this.setOrientation(LinearLayout.VERTICAL);
      // The base padding here must match onMove, which recomputes it from the same values.
      this.setPadding(
         UiStyle.viewDpToPx(this, tablet ? 36 : 18),
         UiStyle.viewDpToPx(this, tablet ? 24 : 14),
         UiStyle.viewDpToPx(this, tablet ? 36 : 18),
         UiStyle.viewDpToPx(this, tablet ? 58 : 44)
      );
      this.setBackgroundColor(UiStyle.backgroundDark);
      TextView title = new TextView(activity);
      title.setText("SYSTEM");
      title.setTextSize(tablet ? 18.0F : 14.0F);
      title.setTextColor(Color.rgb(217, 217, 218));
      title.setTypeface(animation.DiscoveryProtocol.headingTypeface(activity));
      title.setGravity(Gravity.CENTER);
      // Full width (-1 is MATCH_PARENT) and a fixed height of 18 or 24 dp.
      this.addView(title, new LayoutParams(-1, UiStyle.viewDpToPx(this, tablet ? 24 : 18)));
      LinearLayout content = new LinearLayout(activity);
      content.setOrientation(LinearLayout.VERTICAL);
      LinearLayout gaugeRow = new LinearLayout(activity);
      gaugeRow.setOrientation(LinearLayout.HORIZONTAL);
      int index = 0;

      for (Object item : kotlin.collections.CollectionsKt.listOf(new GaugeView[]{cpu, ram, power})) {
         int next = index + 1;
         // Never true for three items; index only decides which gauges get a leading margin.
         if (index < 0) {
            kotlin.collections.CollectionsKt.throwIndexOverflow();
            throw null;
         }

         GaugeView gauge = (GaugeView)item;
         // Width 0 with weight 1 gives each gauge a third of the row's width.
         android.widget.LinearLayout.LayoutParams gaugeParams = new LayoutParams(0, -1, 1.0F);
         if (index > 0) {
            gaugeParams.setMarginStart(UiStyle.viewDpToPx(this, 10));
         }

         gaugeRow.addView(gauge, gaugeParams);
         index = next;
      }

      // Height 0 with weight 0.34 against the trend row's 0.66 splits the column's height in that
      // ratio.
      content.addView(gaugeRow, new LayoutParams(-1, 0, 0.34F));
      LinearLayout trendRow = new LinearLayout(activity);
      trendRow.setOrientation(LinearLayout.HORIZONTAL);
      index = 0;

      for (Object item : kotlin.collections.CollectionsKt.listOf(new TrendGaugeView[]{cpuTemp, gpuTemp, network})) {
         int next = index + 1;
         if (index < 0) {
            kotlin.collections.CollectionsKt.throwIndexOverflow();
            throw null;
         }

         TrendGaugeView trend = (TrendGaugeView)item;
         android.widget.LinearLayout.LayoutParams trendParams = new LayoutParams(0, -1, 1.0F);
         if (index > 0) {
            trendParams.setMarginStart(UiStyle.viewDpToPx(this, 10));
         }

         trendRow.addView(trend, trendParams);
         index = next;
      }

      android.widget.LinearLayout.LayoutParams trendRowParams = new LayoutParams(-1, 0, 0.66F);
      trendRowParams.topMargin = UiStyle.viewDpToPx(this, 10);
      content.addView(trendRow, trendRowParams);
      // Weight 1 gives the content column all the height left below the title.
      android.widget.LinearLayout.LayoutParams contentParams = new LayoutParams(-1, 0, 1.0F);
      contentParams.topMargin = UiStyle.viewDpToPx(this, 8);
      this.addView(content, contentParams);
   }

   /**
    * Divides by 1073741824 and shows whole numbers from 10 GB up and one decimal below, for
    * example 5368709120 gives 5.0 GB and 16106127360 gives 15 GB. Zero or negative input gives 0
    * GB. String.format uses the default locale, so the separator may be a comma.
    */
   public static String formatGigabytes(long bytes) {
      if (bytes <= 0L) {
         return "0 GB";
      } else {
         double gigabytes = (double)bytes / (double)1073741824L;
         Double boxed = gigabytes;
         Object[] args = new Object[]{boxed};
         return gigabytes >= 10.0 ? String.format("%.0f GB", Arrays.copyOf(args, 1)) : String.format("%.1f GB", Arrays.copyOf(args, 1));
      }
   }

   /**
    * Uses decimal units: from 1000000 B/s one decimal of MB/s, from 1000 whole KB/s, below that
    * raw bytes. For example 1500000 gives 1.5 MB/s and 25300 gives 25 KB/s. Negative rates fall
    * through to the B/s branch.
    */
   public static String formatSpeed(long bytesPerSecond) {
      if (bytesPerSecond >= 1000000L) {
         return String.format("%.1f MB/s", Arrays.copyOf(new Object[]{(double)bytesPerSecond / 1000000.0}, 1));
      } else {
         return bytesPerSecond >= 1000L
            ? String.format("%.0f KB/s", Arrays.copyOf(new Object[]{(double)bytesPerSecond / 1000.0}, 1))
            : "" + bytesPerSecond + " B/s";
      }
   }

   @Override
   public void onMove(int left, int right, int bottom) {
      Context context = this.getContext();
      boolean tablet = UiStyle.isTablet(context);
      this.setPadding(
         UiStyle.viewDpToPx(this, tablet ? 36 : 18) + left,
         UiStyle.viewDpToPx(this, tablet ? 24 : 14),
         UiStyle.viewDpToPx(this, tablet ? 36 : 18) + right,
         UiStyle.viewDpToPx(this, tablet ? 58 : 44) + bottom
      );
   }
}
