/*
 * Builds a two-card preferences page inside a horizontal row. The left card holds the app's icon,
 * name and version link, the current computer block with its Exit Demo and Switch computer
 * buttons, and a bottom row of four privacy and support buttons. The right card is the Premium
 * column, with body, subtitle and footer texts, a purchase row and a restore row. The constructor
 * builds every view once and leaves the computer texts, the subtitle, the footer, the buy button
 * and the upgrade button without text. Those views are then reached through the alias fields it
 * sets at its end. onMove re-pads the row whenever insets arrive.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import animation.DiscoveryProtocol;
import app.core.StateHolder;
import compat.ViewUtils;
import kotlin.jvm.functions.Function0;
import com.ralvovan.controlpad.MainActivity;
import com.ralvovan.controlpad.legacy.R;
import kotlin.jvm.internal.Intrinsics;

/**
 * It implements PointerMoveListener so the host can hand it left, right and bottom insets through
 * onMove, in the same way as the other pages.
 */
public class HeaderPanel extends FrameLayout implements PointerMoveListener {
    public final MainActivity activity;
    public final StateHolder monetization;
    public final DesktopClient client;
    public final LinearLayout contentRow;
    public final View accentDot;
    public final TextView computerNameText;
    public final TextView computerDetailText;
    public final Button exitButton;
    public final Button switchButton;
    public final TextView premiumSubtitle;
    public final TextView premiumBody;
    public final TextView premiumFooter;
    public final Button adsButton;
    public final Button privacyButton;
    public final LinearLayout premiumColumn;
    public final LinearLayout purchaseRow;
    public final LinearLayout restoreRow;
    /**
     * The four SectionState actions are only stored here. demoModeSource is also kept as
     * demoModeSupplier, which means SectionState is usable as a Function0.
     */
    public final SectionState demoModeSource;
    public final SectionState exitDemoAction;
    public final SectionState switchComputerAction;
    public final SectionState checkUpdateAction;
    /**
     * Set from UiStyle.isTablet, so it is true on tablet-sized screens even though its name
     * suggests a small layout. Nearly every size and weight below takes its larger value when it
     * is set.
     */
    public final boolean compact;
    /**
     * Set when the display's current height in pixels is under 410 dp. For example, at a density
     * of 2.0 the limit is 820 px, so a 720 px tall landscape screen is short. onMove uses it only
     * when compact is false.
     */
    public final boolean shortScreen;
    // The header fields ControlPadAdapter.updateHeader fills: the same views under the names of
    // what they show there.
    public final TextView statusLabel;
    public final View statusDot;
    public final TextView desktopLabel;
    public final View demoBadgeView;
    public final View pairedActionsView;
    public final LinearLayout editionLayout;
    public final TextView editionLabel;
    public final TextView editionDescription;
    public final View subscriptionView;
    public final View purchaseView;
    public final View restoreView;
    public final View adsView;
    public final Button usageButton;
    // Reports demo mode (MainActionRunner variant 16).
    public final Function0 demoModeSupplier;

    /**
     * Every view is created up front, and the alias fields are assigned last, after the views they
     * point to exist. The parameter order is demo source, exit demo, switch computer, then check
     * update.
     */
    public HeaderPanel(
            MainActivity activity,
            StateHolder monetization,
            DesktopClient client,
            SectionState demoModeSource,
            SectionState exitDemoAction,
            SectionState switchComputerAction,
            SectionState checkUpdateAction) {
        super(activity);
        // Only monetization and client are checked, and either null throws here before anything is
        // built. The SectionState parameters and activity go unchecked.
        Intrinsics.checkNotNullParameter(monetization, "monetization");
        Intrinsics.checkNotNullParameter(client, "client");
        this.activity = activity;
        this.monetization = monetization;
        this.client = client;
        this.demoModeSource = demoModeSource;
        this.exitDemoAction = exitDemoAction;
        this.switchComputerAction = switchComputerAction;
        this.checkUpdateAction = checkUpdateAction;
        this.contentRow = new LinearLayout(activity);
        this.accentDot = new View(activity);
        this.computerNameText = new TextView(activity);
        this.computerDetailText = new TextView(activity);
        this.exitButton = new Button(activity);
        this.switchButton = new Button(activity);
        this.premiumSubtitle = new TextView(activity);
        this.premiumBody = new TextView(activity);
        this.premiumFooter = new TextView(activity);
        // These five controls are locals, not fields. After the constructor they can be reached
        // only as children of purchaseRow and restoreRow, or through their click listeners.
        Button buyButton = new Button(activity);
        ProgressBar progressBar = new ProgressBar(activity);
        Button redeemButton = new Button(activity);
        Button upgradeButton = new Button(activity);
        Button restoreButton = new Button(activity);
        this.adsButton = new Button(activity);
        this.privacyButton = new Button(activity);
        this.premiumColumn = new LinearLayout(activity);
        FrameLayout frameLayout = new FrameLayout(activity);
        View spacer = new View(activity);
        this.purchaseRow = new LinearLayout(activity);
        this.restoreRow = new LinearLayout(activity);
        this.compact = UiStyle.isTablet(activity);
        // Despite its name, dp holds the display height in pixels; it is compared with 410 dp
        // converted to pixels just below.
        int dp = activity.getResources().getDisplayMetrics().heightPixels;
        int dpToPx = UiStyle.viewDpToPx(this, 410);
        this.shortScreen = dp < dpToPx;
        setBackgroundColor(UiStyle.backgroundDark);
        // Orientation 0 is horizontal, so the two cards sit side by side. Gravity 112 is
        // Gravity.FILL_VERTICAL, which stretches both cards to the row's height.
        this.contentRow.setOrientation(0);
        this.contentRow.setGravity(112);
        addView(this.contentRow, new FrameLayout.LayoutParams(-1, -1));
        // This is the inner padding of both cards in dp: 20 when compact, 12 otherwise. It is
        // applied to all four sides of the left card here and of premiumColumn further down.
        int i = this.compact ? 20 : 12;
        LinearLayout linearLayout3 = new LinearLayout(activity);
        linearLayout3.setOrientation(1);
        // Each side is converted separately, but all four give the same pixel value because they
        // share i and the view.
        int dpToPx2 = UiStyle.viewDpToPx(linearLayout3, i);
        int dpToPx3 = UiStyle.viewDpToPx(linearLayout3, i);
        int dpToPx4 = UiStyle.viewDpToPx(linearLayout3, i);
        linearLayout3.setPadding(
                dpToPx2, dpToPx3, dpToPx4, UiStyle.viewDpToPx(linearLayout3, i));
        linearLayout3.setBackground(
                UiStyle.createRoundedDrawable(
                        Color.rgb(17, 17, 19),
                        UiStyle.viewDpToPx(linearLayout3, 8),
                        Color.rgb(48, 48, 52)));
        // The header row is horizontal with gravity 16 (center vertical), so the icon and the
        // title column line up on their middles.
        LinearLayout linearLayout5 = new LinearLayout(activity);
        linearLayout5.setOrientation(0);
        linearLayout5.setGravity(16);
        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.ic_launcher);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setContentDescription("WingDeck");
        // clipToOutline and setOutlineProvider are View outline APIs that need API 21. On older
        // releases the icon is drawn unclipped.
        if (Build.VERSION.SDK_INT >= 21) {
            ViewUtils.clipToOutline(imageView);
            imageView.setOutlineProvider(new HeaderIconOutlineProvider(imageView, this));
        }
        // The icon is a square of 68 dp when compact and 48 dp otherwise.
        linearLayout5.addView(imageView, new LinearLayout.LayoutParams(
                UiStyle.viewDpToPx(this, this.compact ? 68 : 48),
                UiStyle.viewDpToPx(this, this.compact ? 68 : 48)));
        LinearLayout linearLayout6 = new LinearLayout(activity);
        linearLayout6.setOrientation(1);
        linearLayout6.setGravity(16);
        // A colour of -1 is opaque white (0xFFFFFFFF) as an ARGB int.
        linearLayout6.addView(
                createLabel("WingDeck", this.compact ? 27.0f : 20.0f, -1));
        TextView createLabel =
                createLabel("Preferences", this.compact ? 13.0f : 10.0f, Color.rgb(143, 143, 149));
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = UiStyle.viewDpToPx(this, 2);
        linearLayout6.addView(createLabel, layoutParams);
        TextView textView4 = new TextView(activity);
        // The version and the update link share one TextView, so a tap anywhere on the line goes
        // to the same listener.
        textView4.setText("Version 0.1.9 (13) | Check update");
        textView4.setTextSize(this.compact ? 13.0f : 10.0f);
        Context context = textView4.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        textView4.setTypeface(DiscoveryProtocol.getSecondaryTypeface(context));
        textView4.setTextColor(Color.rgb(210, 210, 214));
        textView4.setMaxLines(1);
        textView4.setContentDescription("Check Google Play for a WingDeck update");
        // The DialogClickListener indexes 0 through 8 are each used by exactly one view in this
        // constructor.
        textView4.setOnClickListener(new DialogClickListener(this, 6));
        UiStyle.makeClickable(textView4);
        LinearLayout.LayoutParams layoutParams2 =
                new LinearLayout.LayoutParams(-1, -2);
        layoutParams2.topMargin = UiStyle.viewDpToPx(this, 3);
        linearLayout6.addView(textView4, layoutParams2);
        // A width of 0 with weight 1 gives the title column all the width that is left after the
        // icon, and the start margin separates the two.
        LinearLayout.LayoutParams layoutParams3 =
                new LinearLayout.LayoutParams(0, -1, 1.0f);
        layoutParams3.setMarginStart(
                UiStyle.viewDpToPx(this, this.compact ? 14 : 10));
        linearLayout5.addView(linearLayout6, layoutParams3);
        // The header row has a fixed height of 68 or 56 dp, so a long title is clipped rather than
        // making the card taller.
        linearLayout3.addView(
                linearLayout5,
                new LinearLayout.LayoutParams(
                        -1, UiStyle.viewDpToPx(this, this.compact ? 68 : 56)));
        // A 1 dp rule separates the header from the computer block, with 16 or 8 dp above and
        // below it.
        View view = new View(activity);
        view.setBackgroundColor(Color.rgb(48, 48, 52));
        LinearLayout.LayoutParams layoutParams4 =
                new LinearLayout.LayoutParams(-1, UiStyle.viewDpToPx(this, 1));
        layoutParams4.topMargin = UiStyle.viewDpToPx(this, this.compact ? 16 : 8);
        layoutParams4.bottomMargin = UiStyle.viewDpToPx(this, this.compact ? 16 : 8);
        linearLayout3.addView(view, layoutParams4);
        LinearLayout linearLayout7 = new LinearLayout(activity);
        linearLayout7.setOrientation(1);
        linearLayout7.addView(
                createLabel("CURRENT COMPUTER", this.compact ? 12.0f : 9.0f, Color.rgb(137, 137, 142)));
        LinearLayout linearLayout8 = new LinearLayout(activity);
        linearLayout8.setOrientation(0);
        linearLayout8.setGravity(16);
        // This is a 10 dp square with a 5 dp rounding and a stroke colour of 0. It sits before the
        // computer name in the same row.
        this.accentDot.setBackground(
                UiStyle.createRoundedDrawable(
                        Color.rgb(138, 26, 29), UiStyle.viewDpToPx(this, 5), 0));
        linearLayout8.addView(
                this.accentDot,
                new LinearLayout.LayoutParams(
                        UiStyle.viewDpToPx(this, 10), UiStyle.viewDpToPx(this, 10)));
        this.computerNameText.setTextSize(this.compact ? 23.0f : 17.0f);
        Context context2 = this.computerNameText.getContext();
        Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        this.computerNameText.setTypeface(DiscoveryProtocol.getPrimaryTypeface(context2));
        this.computerNameText.setTextColor(-1);
        this.computerNameText.setMaxLines(1);
        this.computerNameText.setEllipsize(TextUtils.TruncateAt.END);
        // A width of 0 with weight 1 lets the name take what the dot and its 9 dp margin leave,
        // and long names end in an ellipsis on one line.
        LinearLayout.LayoutParams layoutParams5 =
                new LinearLayout.LayoutParams(0, -2, 1.0f);
        layoutParams5.setMarginStart(UiStyle.viewDpToPx(this, 9));
        linearLayout8.addView(this.computerNameText, layoutParams5);
        LinearLayout.LayoutParams layoutParams6 =
                new LinearLayout.LayoutParams(-1, -2);
        layoutParams6.topMargin = UiStyle.viewDpToPx(this, this.compact ? 10 : 5);
        linearLayout7.addView(linearLayout8, layoutParams6);
        this.computerDetailText.setTextSize(this.compact ? 14.0f : 10.5f);
        Context context3 = this.computerDetailText.getContext();
        Intrinsics.checkNotNullExpressionValue(context3, "getContext(...)");
        this.computerDetailText.setTypeface(DiscoveryProtocol.getSecondaryTypeface(context3));
        this.computerDetailText.setTextColor(Color.rgb(160, 160, 165));
        // The detail text may wrap to two lines before it is ellipsized at the end.
        this.computerDetailText.setMaxLines(2);
        this.computerDetailText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams layoutParams7 =
                new LinearLayout.LayoutParams(-1, -2);
        layoutParams7.topMargin = UiStyle.viewDpToPx(this, this.compact ? 7 : 3);
        linearLayout7.addView(this.computerDetailText, layoutParams7);
        // Both full-width buttons are built as visible. Nothing in this constructor hides either
        // of them.
        this.exitButton.setText("Exit Demo");
        styleButton(this.exitButton, false, this.compact ? 12.0f : 11.0f);
        this.exitButton.setOnClickListener(new DialogClickListener(this, 7));
        LinearLayout.LayoutParams layoutParams8 =
                new LinearLayout.LayoutParams(
                        -1, UiStyle.viewDpToPx(this, this.compact ? 42 : 30));
        layoutParams8.topMargin = UiStyle.viewDpToPx(this, this.compact ? 10 : 5);
        linearLayout7.addView(this.exitButton, layoutParams8);
        this.switchButton.setText("Switch computer");
        styleButton(this.switchButton, false, this.compact ? 12.0f : 11.0f);
        this.switchButton.setOnClickListener(new DialogClickListener(this, 8));
        LinearLayout.LayoutParams layoutParams9 =
                new LinearLayout.LayoutParams(
                        -1, UiStyle.viewDpToPx(this, this.compact ? 42 : 30));
        layoutParams9.topMargin = UiStyle.viewDpToPx(this, this.compact ? 10 : 5);
        linearLayout7.addView(this.switchButton, layoutParams9);
        linearLayout3.addView(linearLayout7, new LinearLayout.LayoutParams(-1, -2));
        // This weighted empty view takes up any spare height, which pushes the PRIVACY & SUPPORT
        // section to the bottom of the left card.
        linearLayout3.addView(new View(activity), new LinearLayout.LayoutParams(-1, 0, 1.0f));
        TextView createLabel2 =
                createLabel("PRIVACY & SUPPORT", this.compact ? 11.0f : 8.5f, Color.rgb(137, 137, 142));
        LinearLayout.LayoutParams layoutParams10 =
                new LinearLayout.LayoutParams(-1, -2);
        layoutParams10.topMargin = UiStyle.viewDpToPx(this, this.compact ? 0 : 4);
        layoutParams10.bottomMargin = UiStyle.viewDpToPx(this, this.compact ? 7 : 4);
        linearLayout3.addView(createLabel2, layoutParams10);
        // The row has four equal-weight buttons in this order: Policy, Ads, Terms, Privacy. Policy
        // and Terms go through createLinkButton with TermsAndPrivacyAction 1 and 0. Ads and
        // Privacy are fields because they are aliased as adsView and usageButton.
        LinearLayout linearLayout9 = new LinearLayout(activity);
        linearLayout9.setOrientation(0);
        linearLayout9.addView(
                createLinkButton("Policy", new TermsAndPrivacyAction(this, 1)),
                new LinearLayout.LayoutParams(
                        0,
                        UiStyle.viewDpToPx(this, this.compact ? 40 : 28),
                        1.0f));
        this.adsButton.setText("Ads");
        styleButton(this.adsButton, false, this.compact ? 10.0f : 9.0f);
        this.adsButton.setOnClickListener(new DialogClickListener(this, 0));
        LinearLayout.LayoutParams layoutParams11 =
                new LinearLayout.LayoutParams(
                        0,
                        UiStyle.viewDpToPx(this, this.compact ? 40 : 28),
                        1.0f);
        // Only the second, third and fourth buttons get a 5 dp start margin, so the gaps appear
        // between buttons and not before the first one.
        layoutParams11.setMarginStart(UiStyle.viewDpToPx(this, 5));
        linearLayout9.addView(this.adsButton, layoutParams11);
        Button createLinkButton2 = createLinkButton("Terms", new TermsAndPrivacyAction(this, 0));
        LinearLayout.LayoutParams layoutParams12 =
                new LinearLayout.LayoutParams(
                        0,
                        UiStyle.viewDpToPx(this, this.compact ? 40 : 28),
                        1.0f);
        layoutParams12.setMarginStart(UiStyle.viewDpToPx(this, 5));
        linearLayout9.addView(createLinkButton2, layoutParams12);
        this.privacyButton.setText("Privacy");
        styleButton(this.privacyButton, false, this.compact ? 10.0f : 9.0f);
        this.privacyButton.setOnClickListener(new DialogClickListener(this, 1));
        LinearLayout.LayoutParams layoutParams13 =
                new LinearLayout.LayoutParams(
                        0,
                        UiStyle.viewDpToPx(this, this.compact ? 40 : 28),
                        1.0f);
        layoutParams13.setMarginStart(UiStyle.viewDpToPx(this, 5));
        linearLayout9.addView(this.privacyButton, layoutParams13);
        linearLayout3.addView(
                linearLayout9,
                new LinearLayout.LayoutParams(
                        -1, UiStyle.viewDpToPx(this, this.compact ? 40 : 28)));
        // The right card uses the same dark rounded fill and border as the left card, but it is a
        // FrameLayout that wraps premiumColumn.
        frameLayout.setBackground(
                UiStyle.createRoundedDrawable(
                        Color.rgb(17, 17, 19),
                        UiStyle.viewDpToPx(this, 8),
                        Color.rgb(48, 48, 52)));
        this.premiumColumn.setOrientation(1);
        this.premiumColumn.setPadding(
                UiStyle.viewDpToPx(this.premiumColumn, i),
                UiStyle.viewDpToPx(this.premiumColumn, i),
                UiStyle.viewDpToPx(this.premiumColumn, i),
                UiStyle.viewDpToPx(this.premiumColumn, i));
        LinearLayout linearLayout10 = new LinearLayout(activity);
        linearLayout10.setOrientation(0);
        linearLayout10.setGravity(16);
        LinearLayout linearLayout11 = new LinearLayout(activity);
        linearLayout11.setOrientation(1);
        linearLayout11.addView(
                createLabel("WingDeck Premium", this.compact ? 24.0f : 18.0f, -1));
        TextView createLabel3 =
                createLabel("One account. Every connected screen.", this.compact ? 13.0f : 10.0f, Color.rgb(143, 143, 149));
        LinearLayout.LayoutParams layoutParams14 =
                new LinearLayout.LayoutParams(-1, -2);
        layoutParams14.topMargin = UiStyle.viewDpToPx(this, 2);
        linearLayout11.addView(createLabel3, layoutParams14);
        linearLayout10.addView(
                linearLayout11, new LinearLayout.LayoutParams(0, -2, 1.0f));
        // A fixed-size badge with gravity 17 (center) keeps the word PREMIUM centred inside its
        // own rounded red background.
        TextView createLabel4 =
                createLabel("PREMIUM", this.compact ? 11.0f : 9.0f, Color.rgb(236, 236, 240));
        createLabel4.setGravity(17);
        createLabel4.setBackground(
                UiStyle.createRoundedDrawable(
                        Color.rgb(108, 24, 28),
                        UiStyle.viewDpToPx(createLabel4, 12),
                        Color.rgb(146, 39, 43)));
        linearLayout10.addView(
                createLabel4,
                new LinearLayout.LayoutParams(
                        UiStyle.viewDpToPx(this, this.compact ? 94 : 76),
                        UiStyle.viewDpToPx(this, this.compact ? 32 : 26)));
        this.premiumColumn.addView(linearLayout10, new LinearLayout.LayoutParams(-1, -2));
        View view2 = new View(activity);
        view2.setBackgroundColor(Color.rgb(48, 48, 52));
        LinearLayout.LayoutParams layoutParams15 =
                new LinearLayout.LayoutParams(-1, UiStyle.viewDpToPx(this, 1));
        layoutParams15.topMargin = UiStyle.viewDpToPx(this, this.compact ? 14 : 10);
        layoutParams15.bottomMargin = UiStyle.viewDpToPx(this, this.compact ? 13 : 9);
        this.premiumColumn.addView(view2, layoutParams15);
        // Of the three Premium texts, only the body gets text here. The subtitle and footer start
        // empty.
        this.premiumBody.setText("Remove advertising with Premium access.");
        this.premiumBody.setTextSize(this.compact ? 15.0f : 11.0f);
        Context context4 = this.premiumBody.getContext();
        Intrinsics.checkNotNullExpressionValue(context4, "getContext(...)");
        this.premiumBody.setTypeface(DiscoveryProtocol.getSecondaryTypeface(context4));
        this.premiumBody.setTextColor(Color.rgb(169, 169, 174));
        this.premiumBody.setMaxLines(4);
        this.premiumBody.setEllipsize(TextUtils.TruncateAt.END);
        this.premiumColumn.addView(this.premiumBody, new LinearLayout.LayoutParams(-1, -2));
        this.premiumSubtitle.setTextSize(this.compact ? 14.0f : 10.0f);
        Context context5 = this.premiumSubtitle.getContext();
        Intrinsics.checkNotNullExpressionValue(context5, "getContext(...)");
        this.premiumSubtitle.setTypeface(DiscoveryProtocol.getPrimaryTypeface(context5));
        this.premiumSubtitle.setTextColor(Color.rgb(200, 200, 205));
        this.premiumSubtitle.setMaxLines(3);
        this.premiumSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams layoutParams16 =
                new LinearLayout.LayoutParams(-1, -2);
        layoutParams16.topMargin = UiStyle.viewDpToPx(this, 6);
        this.premiumColumn.addView(this.premiumSubtitle, layoutParams16);
        this.premiumFooter.setTextSize(this.compact ? 13.0f : 10.0f);
        Context context6 = this.premiumFooter.getContext();
        Intrinsics.checkNotNullExpressionValue(context6, "getContext(...)");
        this.premiumFooter.setTypeface(DiscoveryProtocol.getPrimaryTypeface(context6));
        this.premiumFooter.setTextColor(Color.rgb(184, 184, 188));
        this.premiumFooter.setMaxLines(2);
        this.premiumFooter.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams layoutParams17 =
                new LinearLayout.LayoutParams(-1, -2);
        layoutParams17.topMargin = UiStyle.viewDpToPx(this, 4);
        this.premiumColumn.addView(this.premiumFooter, layoutParams17);
        // spacer is weighted like the left card's filler, so the purchase and restore rows stay at
        // the bottom of the column.
        this.premiumColumn.addView(spacer, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        this.purchaseRow.setOrientation(0);
        // buyButton gets its style and listener but no text in this constructor.
        styleButton(buyButton, false, this.compact ? 13.0f : 11.0f);
        buyButton.setOnClickListener(new DialogClickListener(this, 2));
        redeemButton.setText("Redeem Code");
        styleButton(redeemButton, false, this.compact ? 13.0f : 11.0f);
        redeemButton.setOnClickListener(new DialogClickListener(this, 3));
        FrameLayout frameLayout2 = new FrameLayout(activity);
        frameLayout2.addView(buyButton, new FrameLayout.LayoutParams(-1, -1));
        progressBar.setIndeterminate(true);
        // Visibility 8 is View.GONE, so the spinner starts hidden and takes no space.
        progressBar.setVisibility(8);
        if (Build.VERSION.SDK_INT >= 21) {
            // setIndeterminateTintList needs API 21, so the white tint applies only there.
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(-1));
        }
        // Gravity 8388629 is Gravity.END combined with CENTER_VERTICAL. This places a 16 dp
        // spinner 10 dp from the end of the buy button, drawn over it within the same frame.
        FrameLayout.LayoutParams layoutParams18 =
                new FrameLayout.LayoutParams(
                        UiStyle.viewDpToPx(frameLayout2, 16),
                        UiStyle.viewDpToPx(frameLayout2, 16),
                        8388629);
        layoutParams18.setMarginEnd(UiStyle.viewDpToPx(frameLayout2, 10));
        frameLayout2.addView(progressBar, layoutParams18);
        // The buy frame and the Redeem Code button split the row equally, with 8 dp between them.
        // Both are 40 dp tall when compact and 34 dp otherwise.
        this.purchaseRow.addView(
                frameLayout2,
                new LinearLayout.LayoutParams(
                        0,
                        UiStyle.viewDpToPx(this, this.compact ? 40 : 34),
                        1.0f));
        LinearLayout.LayoutParams layoutParams19 =
                new LinearLayout.LayoutParams(
                        0,
                        UiStyle.viewDpToPx(this, this.compact ? 40 : 34),
                        1.0f);
        layoutParams19.setMarginStart(UiStyle.viewDpToPx(this, 8));
        this.purchaseRow.addView(redeemButton, layoutParams19);
        LinearLayout.LayoutParams layoutParams20 =
                new LinearLayout.LayoutParams(
                        -1, UiStyle.viewDpToPx(this, this.compact ? 40 : 34));
        layoutParams20.topMargin = UiStyle.viewDpToPx(this, 6);
        this.premiumColumn.addView(this.purchaseRow, layoutParams20);
        this.restoreRow.setOrientation(0);
        // upgradeButton is the only button in this class styled with the accent fill (z true). It
        // is also left without text here.
        styleButton(upgradeButton, true, this.compact ? 13.0f : 11.0f);
        upgradeButton.setOnClickListener(new DialogClickListener(this, 4));
        this.restoreRow.addView(
                upgradeButton,
                new LinearLayout.LayoutParams(
                        0,
                        UiStyle.viewDpToPx(this, this.compact ? 44 : 36),
                        1.0f));
        restoreButton.setText("Restore");
        styleButton(restoreButton, false, this.compact ? 13.0f : 11.0f);
        restoreButton.setOnClickListener(new DialogClickListener(this, 5));
        // Restore has a fixed width of 92 or 76 dp, and the weighted upgrade button takes the rest
        // of the row.
        LinearLayout.LayoutParams layoutParams21 =
                new LinearLayout.LayoutParams(
                        UiStyle.viewDpToPx(this, this.compact ? 92 : 76),
                        UiStyle.viewDpToPx(this, this.compact ? 44 : 36));
        layoutParams21.setMarginStart(UiStyle.viewDpToPx(this, 9));
        this.restoreRow.addView(restoreButton, layoutParams21);
        LinearLayout.LayoutParams layoutParams22 =
                new LinearLayout.LayoutParams(
                        -1, UiStyle.viewDpToPx(this, this.compact ? 44 : 36));
        layoutParams22.topMargin = UiStyle.viewDpToPx(this, 8);
        this.premiumColumn.addView(this.restoreRow, layoutParams22);
        // This is the gap between the two cards, 16 or 10 dp, applied as the right card's start
        // margin.
        int dpToPx5 = UiStyle.viewDpToPx(this, this.compact ? 16 : 10);
        // Both cards have width 0, so they share the row's space after margins by weight. For
        // example, with 1000 px inside the row and a 32 px gap, the compact weights 0.34 and 0.66
        // give about 329 px and 639 px.
        this.contentRow.addView(
                linearLayout3,
                new LinearLayout.LayoutParams(0, -1, this.compact ? 0.34f : 0.38f));
        frameLayout.addView(this.premiumColumn, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams layoutParams23 =
                new LinearLayout.LayoutParams(0, -1, this.compact ? 0.66f : 0.62f);
        layoutParams23.setMarginStart(dpToPx5);
        this.contentRow.addView(frameLayout, layoutParams23);
        this.statusLabel = this.computerNameText;
        this.statusDot = this.accentDot;
        this.desktopLabel = this.computerDetailText;
        this.demoBadgeView = this.exitButton;
        this.pairedActionsView = this.switchButton;
        this.editionLayout = this.premiumColumn;
        this.editionLabel = this.premiumSubtitle;
        this.editionDescription = this.premiumBody;
        this.subscriptionView = this.premiumFooter;
        this.purchaseView = this.purchaseRow;
        this.restoreView = this.restoreRow;
        this.adsView = this.adsButton;
        this.usageButton = this.privacyButton;
        // demoModeSupplier is the same object as demoModeSource, only typed as a Function0.
        this.demoModeSupplier = demoModeSource;
    }

    // Pads the content row by a base margin plus the given left, right and bottom offsets.
    @Override
    public final void onMove(int left, int right, int bottom) {
        // The offsets left, right and bottom are added after the dp conversion, so they are pixels, and the
        // top edge gets no offset. The base values in dp are 48, 32, 48 and 58 when compact; 16,
        // 10, 16 and 34 on a short screen; and 24, 18, 24 and 42 otherwise. With offsets 0, 0 and
        // 30 in the default case, padding is 24 dp, 18 dp, 24 dp, and 42 dp plus 30 px.
        int dpToPx = UiStyle.viewDpToPx(this, this.compact ? 48 : this.shortScreen ? 16 : 24) + left;
        // The top padding has no inset added: 32 dp when compact, 10 dp on a short screen, 18 dp
        // otherwise. compact takes precedence over shortScreen when both are true.
        int dpToPx2 = UiStyle.viewDpToPx(this, this.compact ? 32 : this.shortScreen ? 10 : 18);
        // 58 is the compact bottom value. The branch below replaces it only when compact is false.
        int i4 = 58;
        int dpToPx3 = UiStyle.viewDpToPx(this, this.compact ? 48 : this.shortScreen ? 16 : 24) + right;
        if (!this.compact) {
            i4 = this.shortScreen ? 34 : 42;
        }
        // The padding goes on contentRow, not on the panel, so the dark panel background still
        // fills the inset area behind the cards.
        this.contentRow.setPadding(dpToPx, dpToPx2, dpToPx3, UiStyle.viewDpToPx(this, i4) + bottom);
    }

    /**
     * Returns an unattached single-line label in the primary typeface, with text size f and ARGB
     * colour i; the caller adds it to a layout. A colour of -1 gives white.
     */
    public final TextView createLabel(String str, float f, int i) {
        TextView textView = new TextView(this.activity);
        textView.setText(str);
        textView.setTextSize(f);
        Context context = textView.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        textView.setTypeface(DiscoveryProtocol.getPrimaryTypeface(context));
        textView.setTextColor(i);
        textView.setMaxLines(1);
        return textView;
    }

    /**
     * Builds a plain, non-accent button whose click runs action through CallbackClickListener kind
     * 2. Its text size is 10 or 9, the same as the Ads and Privacy buttons.
     */
    public final Button createLinkButton(String str, Function0 action) {
        Button button = new Button(this.activity);
        button.setText(str);
        styleButton(button, false, this.compact ? 10.0f : 9.0f);
        button.setOnClickListener(new CallbackClickListener(action, 2));
        return button;
    }

    /**
     * When z is true, the button gets the accent red fill with a stroke colour of 0. When it is
     * false, it gets a dark grey fill with a lighter grey border. Minimum width and height are
     * zeroed so the layout params alone set its size.
     */
    public final void styleButton(Button button, boolean z, float f) {
        button.setTextSize(f);
        button.setTextColor(-1);
        Context context = button.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        button.setTypeface(DiscoveryProtocol.getPrimaryTypeface(context));
        // All caps is turned off so labels such as Redeem Code appear exactly as they are passed.
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinHeight(0);
        // There is 6 dp of horizontal padding and no vertical padding, so text fits in buttons as
        // short as 28 dp.
        button.setPadding(UiStyle.viewDpToPx(this, 6), 0, UiStyle.viewDpToPx(this, 6), 0);
        button.setBackground(
                UiStyle.createRoundedDrawable(
                        z ? UiStyle.accentRed : Color.rgb(36, 36, 39),
                        UiStyle.viewDpToPx(this, 7),
                        z ? 0 : Color.rgb(59, 59, 64)));
        UiStyle.makeClickable(button);
    }
}
