/*
 * Numeric keypad view that builds eighteen text keys from a fixed spec list and places them on a
 * 4-column, 5-row grid of square cells. layoutCells computes a frame per key into cellBounds, and
 * onMeasure and onLayout then apply those frames to the key views. Held keys live in
 * activePresses, keyed by view. releaseView undoes the pressed look, cancels the key's repeat
 * callback and reports the release. Hiding, losing window focus or detaching releases every held
 * key.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class KeypadView extends FrameLayout {
    public final KeyboardCallbacks keyListener;
    /**
     * Holds pairs of key view and spec in spec order; layout and measure iterate over this list.
     */
    public final ArrayList keyViews = new ArrayList();
    /**
     * Maps each key view to its computed frame; the map is cleared and rebuilt on each layoutCells
     * call.
     */
    public final LinkedHashMap cellBounds = new LinkedHashMap();
    /**
     * Main-looper handler whose queued callbacks include the repeat runnables of held keys.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each held key view to its press record; releaseView removes entries.
     */
    public final LinkedHashMap activePresses = new LinkedHashMap();

    public KeypadView(Context context, KeyboardCallbacks keyListener) {
        super(context);
        this.keyListener = keyListener;
        // The background is opaque black behind the keys.
        setBackgroundColor(-16777216);
        // Eighteen keys on columns 0 to 3 and rows 0 to 4; for example, enter sits at column 3,
        // row 3, and the decimal key at column 2, row 4.
        List<KeySpec> keySpecs = (List<KeySpec>) CollectionsKt.listOf(new KeySpec[]{new KeySpec("clear", "numpad_clear", 0, 0, KeyCategory.UTILITY, 48), new KeySpec("=", "numpad_equal", 1, 0, KeyCategory.OPERATION, 48), new KeySpec("/", "numpad_divide", 2, 0, KeyCategory.OPERATION, 48), new KeySpec(String.valueOf((char) 215), "numpad_multiply", 3, 0, KeyCategory.OPERATION, 48), new KeySpec("7", "numpad_7", 0, 1, null, 112), new KeySpec("8", "numpad_8", 1, 1, null, 112), new KeySpec("9", "numpad_9", 2, 1, null, 112), new KeySpec("−", "numpad_subtract", 3, 1, null, 112), new KeySpec("4", "numpad_4", 0, 2, null, 112), new KeySpec("5", "numpad_5", 1, 2, null, 112), new KeySpec("6", "numpad_6", 2, 2, null, 112), new KeySpec("+", "numpad_add", 3, 2, null, 112), new KeySpec("1", "numpad_1", 0, 3, null, 112), new KeySpec("2", "numpad_2", 1, 3, null, 112), new KeySpec("3", "numpad_3", 2, 3, null, 112), new KeySpec("enter", "numpad_enter", 3, 3, KeyCategory.UTILITY, 16), new KeySpec("0", "numpad_0", 0, 4, null, 96), new KeySpec(".", "numpad_decimal", 2, 4, null, 112)});
        for (final KeySpec keySpec : keySpecs) {
            final TextView textView = new TextView(context);
            textView.setText(keySpec.title);
            // Gravity 17 centers the label in the key.
            textView.setGravity(17);
            textView.setIncludeFontPadding(false);
            textView.setSingleLine(true);
            textView.setTextColor(keySpec.role == KeyCategory.UTILITY ? Color.rgb(215, 215, 218) : -1);
            float textSizeSp = 15.0f;
            // Text size depends on role: 25 sp for numbers, 21 sp for operations, and the 15 sp
            // default for utility keys.
            switch (keySpec.role) {
                case NUMBER:
                    textSizeSp = 25.0f;
                    break;
                case OPERATION:
                    textSizeSp = 21.0f;
                    break;
                case UTILITY:
                    break;
                default:
                    throw new androidx.fragment.app.UnreachableBranchException(2);
            }
            // Unit 2 is scaled pixels, so labels follow the user's font scale.
            textView.setTextSize(2, textSizeSp);
            textView.setTypeface(keySpec.role == KeyCategory.NUMBER ? animation.DiscoveryProtocol.numberTypeface(context) : animation.DiscoveryProtocol.labelTypeface(context));
            textView.setContentDescription(keySpec.title);
            // Number keys get lighter colors than the other keys.
            textView.setBackground(UiStyle.createRoundedDrawable(keySpec.role == KeyCategory.NUMBER ? Color.rgb(38, 38, 41) : Color.rgb(29, 29, 32), UiStyle.dpToPx(context, 8), keySpec.role == KeyCategory.NUMBER ? Color.rgb(69, 69, 74) : Color.rgb(59, 59, 64)));
            // Elevation exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= 21) {
                textView.setElevation(UiStyle.dpToPx(context, 1));
            }
            // Each key gets its own listener, built with the keypad, the spec and the view, so
            // presses are tracked per key.
            textView.setOnTouchListener(new PressTouchListener(this, keySpec, textView));
            addView(textView);
            this.keyViews.add(new Pair(textView, keySpec));
        }
    }

    public final void layoutCells(int width, int height) {
        LinkedHashMap cellBounds = this.cellBounds;
        cellBounds.clear();
        Context context = getContext();
        int padding = UiStyle.dpToPx(context, 8) * 2;
        int innerWidth = width - padding;
        // Floors of 4 and 5 px keep the grid math positive when the padding exceeds the view size.
        float availableWidth = innerWidth < 4 ? 4 : innerWidth;
        int innerHeight = height - padding;
        float availableHeight = innerHeight < 5 ? 5 : innerHeight;
        float maxGap = UiStyle.dpToPx(context, 10);
        // Gap between keys: about 2.2% of the width, kept between 6dp and 10dp and small enough for the grid.
        float gap = Math.min(Math.min(maxGap, Math.max(UiStyle.dpToPx(context, 6), 0.022f * availableWidth)), Math.min(availableWidth / 10.0f, availableHeight / 12.0f));
        if (gap < 0.0f) {
            gap = 0.0f;
        }
        // Square cells on a grid of 4 columns and 5 rows.
        float cellSize = Math.min((availableWidth - 3 * gap) / 4.0f, (availableHeight - 4 * gap) / 5.0f);
        // A 1 px floor keeps every key at least one pixel in size when the gaps use up the space.
        if (cellSize < 1.0f) {
            cellSize = 1.0f;
        }
        // Centers the grid. For example, at 400x600 px and density 1 the available area is
        // 384x584, gap = min(10, max(6, 8.448), 38.4) = 8.448 and cell = min(89.66, 110.04) =
        // 89.66. That gives originX = 8 and originY ≈ 58.9, so the extra height is split above and
        // below.
        float originX = (width - (4 * cellSize + 3 * gap)) / 2.0f;
        float originY = (height - (5 * cellSize + 4 * gap)) / 2.0f;
        for (Object obj : this.keyViews) {
            Pair pair = (Pair) obj;
            View view = (View) pair.getFirst();
            KeySpec keySpec = (KeySpec) pair.getSecond();
            float step = cellSize + gap;
            // A key spanning n cells covers n cells plus the n−1 gaps between them; for example,
            // two columns in the example above give 2×89.66 + 8.45 ≈ 187 px. Sizes truncate to int
            // and are floored at 1.
            int cellWidth = (int) ((keySpec.width - 1) * gap + keySpec.width * cellSize);
            int cellHeight = (int) ((keySpec.height - 1) * gap + keySpec.height * cellSize);
            // Each position truncates column or row times (cell + gap), plus the origin, to whole
            // pixels.
            cellBounds.put(view, new KeyFrame((int) (keySpec.column * step + originX), (int) (keySpec.row * step + originY), cellWidth < 1 ? 1 : cellWidth, cellHeight < 1 ? 1 : cellHeight));
        }
    }

    public final void releaseAll() {
        // The keys are copied to a list first because releaseView removes entries from the map
        // during the loop, which would otherwise break the iteration.
        Iterator it = CollectionsKt.toList(this.activePresses.keySet()).iterator();
        while (it.hasNext()) {
            releaseView((View) it.next());
        }
    }

    /**
     * Can be called for a view that is not held: the look is still reset, but the repeater is
     * cancelled and the release reported only when a press record existed.
     */
    public final void releaseView(View view) {
        view.setAlpha(1.0f);
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
        ActivePress activePress = (ActivePress) this.activePresses.remove(view);
        if (activePress != null) {
            this.handler.removeCallbacks(activePress.repeater);
            KeyboardCallbacks listener = this.keyListener;
            String key = activePress.key;
            Boolean bool = Boolean.FALSE;
            // Reports the key as released, passing Boolean.FALSE for both flag arguments.
            listener.invoke(key, bool, bool);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Releasing before detach stops a key from staying down with its repeater still queued
        // after the view leaves the window.
        releaseAll();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Recomputes frames when the size changed or when the map does not hold one entry per key,
        // for example when no measure pass has filled it yet.
        if (changed || this.cellBounds.size() != this.keyViews.size()) {
            layoutCells(right - left, bottom - top);
        }
        for (Object obj : this.keyViews) {
            View view = (View) ((Pair) obj).getFirst();
            KeyFrame keyFrame = (KeyFrame) this.cellBounds.get(view);
            // A view without a frame keeps its previous position.
            if (keyFrame == null) {
            } else {
                view.layout(keyFrame.left, keyFrame.top, keyFrame.left + keyFrame.width, keyFrame.top + keyFrame.height);
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize uses the parent's exact size or the suggested minimum within its limits.
        // Frames are then computed for the measured size, and each key is measured to exactly its
        // frame (1073741824 is MeasureSpec.EXACTLY).
        int measuredWidth = View.resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int measuredHeight = View.resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
        layoutCells(measuredWidth, measuredHeight);
        for (Object obj : this.keyViews) {
            View view = (View) ((Pair) obj).getFirst();
            KeyFrame keyFrame = (KeyFrame) this.cellBounds.get(view);
            if (keyFrame != null) {
                view.measure(View.MeasureSpec.makeMeasureSpec(keyFrame.width, 1073741824), View.MeasureSpec.makeMeasureSpec(keyFrame.height, 1073741824));
            }
        }
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any visibility other than 0 (VISIBLE) releases the held keys so they do not stay pressed
        // while hidden.
        if (visibility != 0) {
            releaseAll();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        // Held keys are released on focus loss before the superclass handles the change.
        if (!hasWindowFocus) {
            releaseAll();
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }
}
