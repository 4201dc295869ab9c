package app.ui;

import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import animation.DiscoveryProtocol;

import com.ralvovan.controlpad.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.functions.Function0;

/**
 * The modes pager's first page ("mode-0"): the phone's time and date, large, for a device parked
 * next to the computer. The button at the top end runs what the activity passed as the page's
 * action, the trackpad (ClickRouter kind 0 calls settings.open()).
 */
public final class ClockView extends FrameLayout implements PointerMoveListener {

    /** The page's action, run when the page's button is tapped. */
    public static final class Settings {
        public final Function0 action;

        public Settings(Function0 action) {
            this.action = action;
        }

        public final void open() {
            this.action.invoke();
        }
    }

    public final MainActivity activity;
    public final Settings settings;
    public final TextView timeView;
    public final TextView dateView;
    public final FrameLayout actionButton;
    public final boolean tablet;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateTime();
            // The next tick lands just after the next whole second.
            long now = System.currentTimeMillis();
            handler.removeCallbacks(this);
            handler.postDelayed(this, 1000L - now % 1000L + 10L);
        }
    };

    public ClockView(MainActivity activity, Function0 action) {
        super(activity);
        this.activity = activity;
        this.settings = new Settings(action);
        this.tablet = UiStyle.isTablet(activity);
        setBackgroundColor(UiStyle.backgroundDark);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        this.timeView = new TextView(activity);
        this.timeView.setTextColor(Color.WHITE);
        this.timeView.setTextSize(this.tablet ? 120.0f : 84.0f);
        this.timeView.setTypeface(DiscoveryProtocol.regularTypeface(activity));
        this.timeView.setGravity(Gravity.CENTER);
        this.timeView.setIncludeFontPadding(false);
        this.timeView.setMaxLines(1);
        column.addView(this.timeView, new LinearLayout.LayoutParams(-2, -2));
        this.dateView = new TextView(activity);
        this.dateView.setTextColor(Color.rgb(160, 160, 165));
        this.dateView.setTextSize(this.tablet ? 22.0f : 16.0f);
        this.dateView.setTypeface(DiscoveryProtocol.getSecondaryTypeface(activity));
        this.dateView.setGravity(Gravity.CENTER);
        this.dateView.setMaxLines(1);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(-2, -2);
        dateParams.topMargin = UiStyle.viewDpToPx(this, this.tablet ? 12 : 6);
        column.addView(this.dateView, dateParams);
        addView(column, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        // The same rounded square as the Deck page's shortcut buttons, with the trackpad's glyph.
        this.actionButton = new FrameLayout(activity);
        this.actionButton.setBackground(UiStyle.createRoundedDrawable(Color.rgb(29, 29, 31), UiStyle.viewDpToPx(this, 8), Color.rgb(66, 66, 71)));
        this.actionButton.setContentDescription("Open trackpad");
        LabelView glyph = new LabelView(activity, "pointer");
        int glyphInset = UiStyle.viewDpToPx(this, 9);
        FrameLayout.LayoutParams glyphParams = new FrameLayout.LayoutParams(-1, -1);
        glyphParams.setMargins(glyphInset, glyphInset, glyphInset, glyphInset);
        this.actionButton.addView(glyph, glyphParams);
        UiStyle.makeClickable(this.actionButton);
        this.actionButton.setOnClickListener(new ClickRouter(0, this));
        int buttonSize = UiStyle.viewDpToPx(this, this.tablet ? 48 : 38);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.END);
        buttonParams.topMargin = UiStyle.viewDpToPx(this, this.tablet ? 20 : 12);
        buttonParams.setMarginEnd(UiStyle.viewDpToPx(this, this.tablet ? 32 : 18));
        addView(this.actionButton, buttonParams);
        updateTime();
    }

    /** Shows the current time in the phone's 12 or 24 hour setting, and the date below it. */
    public final void updateTime() {
        Date now = new Date();
        Locale locale = Locale.getDefault();
        String timePattern = DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "h:mm";
        this.timeView.setText(new SimpleDateFormat(timePattern, locale).format(now));
        // The locale's own order of weekday, month and day needs API 18; older releases use one
        // fixed order.
        String datePattern = Build.VERSION.SDK_INT >= 18 ? DateFormat.getBestDateTimePattern(locale, "EEEEMMMMd") : "EEEE, MMMM d";
        this.dateView.setText(new SimpleDateFormat(datePattern, locale).format(now));
    }

    /** Insets arrive as left, right and bottom, like the other pages; the top gets none. */
    @Override
    public final void onMove(int left, int right, int bottom) {
        setPadding(left, 0, right, bottom);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.handler.removeCallbacks(this.tick);
        this.handler.post(this.tick);
    }

    @Override
    public final void onDetachedFromWindow() {
        this.handler.removeCallbacks(this.tick);
        super.onDetachedFromWindow();
    }
}
