/*
 * Draws and drives one key of a KeyboardView from a ButtonSpec. Keys without a function icon
 * render as ordinary text; keys with one get a vector icon sized from the canvas, plus an optional
 * small label below it. Touch handling keeps the pressed flag in step with the finger, animates
 * the key, and reports each press and release to the owning KeyboardView, clicking only when the
 * finger lifts inside the key. The paint and path are reused on every draw, so each icon branch
 * must leave them in a state the next draw can use.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import androidx.fragment.app.SharedSteps;

import android.widget.TextView;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class KeyView extends TextView {
    public final KeyboardView panel;
    public final Paint paint;
    public final Path path;
    public boolean pressed;
    public final a2.KeyRepeatRunnable repeatRunnable;
    public final ButtonSpec spec;

    public KeyView(KeyboardView keyboardView, ButtonSpec spec) {
        super(keyboardView.getContext(), null);
        Intrinsics.checkNotNullParameter(spec, "spec");
        this.panel = keyboardView;
        this.spec = spec;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, so icon strokes and the label are drawn antialiased.
        this.paint = new Paint(1);
        this.path = new Path();
        this.repeatRunnable = new a2.KeyRepeatRunnable(keyboardView, 8, this);
        setText(spec.title);
        // 8388691 is Gravity.BOTTOM | Gravity.START and 17 is Gravity.CENTER. Edge-aligned keys
        // therefore put their title in the lower leading corner, and other keys centre it.
        setGravity(spec.edgeAligned ? 8388691 : 17);
        setTextColor(Color.rgb(245, 245, 245));
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, giving a 10 sp title.
        setTextSize(2, 10.0f);
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        setTypeface(animation.DiscoveryProtocol.boldTypeface(context));
        setMaxLines(2);
        setAllCaps(false);
        setClickable(true);
        setFocusable(true);
        setContentDescription(spec.accessibilityTitle);
        // The key starts with the unpressed colours.
        updateBackground(false);
    }

    /**
     * pressed selects the pressed fill and border colours; the corner radius is 6 dp either way.
     */
    public final void updateBackground(boolean pressed) {
        setBackground(UiStyle.createRoundedDrawable(pressed ? Color.rgb(141, 23, 27) : Color.rgb(36, 36, 38), UiStyle.viewDpToPx(this, 6), pressed ? Color.rgb(199, 51, 56) : Color.rgb(58, 58, 61)));
    }

    public final void animatePress(boolean pressed) {
        // Cancelling first stops a half-finished animation from fighting the new one when the
        // finger slides in and out quickly. A press dims the key to 48% and shrinks it to 96% in
        // 45 ms; a release restores it in 120 ms.
        animate().cancel();
        animate().alpha(pressed ? 0.48f : 1.0f).scaleX(pressed ? 0.96f : 1.0f).scaleY(pressed ? 0.96f : 1.0f).setDuration(pressed ? 45L : 120L).start();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        SpecialKey functionIcon = this.spec.functionIcon;
        if (functionIcon == null) {
            // Without an icon, the key is drawn as plain TextView text, and no function label is
            // painted.
            super.onDraw(canvas);
            return;
        }
        // LOCK gets half of the shorter side; other icons take the smaller of 34% of the width and
        // 30% of the height. On a 100 by 60 canvas that is 30 for LOCK and min(34, 18) = 18
        // otherwise.
        float iconSize = functionIcon == SpecialKey.LOCK ? Math.min(canvas.getWidth(), canvas.getHeight()) * 0.5f : Math.min(canvas.getWidth() * 0.34f, canvas.getHeight() * 0.3f);
        // Ordinary icons sit high, with their top at 15% of the height, leaving room for the label
        // drawn around 68%. LOCK is centred vertically, for example (60 − 30) / 2 = 15.
        float iconTop = functionIcon != SpecialKey.LOCK ? canvas.getHeight() * 0.15f : (canvas.getHeight() - iconSize) / 2.0f;
        RectF rectF = new RectF((canvas.getWidth() - iconSize) / 2.0f, iconTop, (canvas.getWidth() + iconSize) / 2.0f, iconTop + iconSize);
        this.paint.setColor(Color.rgb(245, 245, 245));
        // Stroke width scales with the icon at 7.2% of its size but never drops below 1 dp; an 18
        // px icon asks for about 1.3 px.
        this.paint.setStrokeWidth(Math.max(UiStyle.viewDpToPx(this.panel, 1), iconSize * 0.072f));
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStyle(Paint.Style.STROKE);
        // Branches follow SpecialKey ordinals, so reordering or inserting enum constants changes
        // which picture each key gets; ordinals above 12 reach the throwing default.
        switch (functionIcon.ordinal()) {
            case 0:
            case 1:
                // Both constants in this branch draw a sun; BRIGHTNESS_UP uses a larger core
                // circle and longer rays than the other.
                boolean brightnessUp = functionIcon == SpecialKey.BRIGHTNESS_UP;
                KeyboardView.drawCircle(this.paint, canvas, rectF, 0.5f, 0.5f, brightnessUp ? 0.22f : 0.16f, false);
                // Eight sun rays around the centre
                for (int i = 0; i < 8; i++) {
                    // Angles step by a quarter of pi, from 0 to 315 degrees. For i = 2 the angle
                    // is pi/2, so on BRIGHTNESS_UP the ray runs from (0.5, 0.84) to (0.5, 0.96) in
                    // the icon box's fractional coordinates.
                    double angle = (i * 3.141592653589793d) / 4;
                    float innerX = ((float) Math.cos(angle)) * (brightnessUp ? 0.34f : 0.29f);
                    float innerY = ((float) Math.sin(angle)) * (brightnessUp ? 0.34f : 0.29f);
                    float outerX = ((float) Math.cos(angle)) * (brightnessUp ? 0.46f : 0.4f);
                    float outerY = ((float) Math.sin(angle)) * (brightnessUp ? 0.46f : 0.4f);
                    float rayStartX = 0.5f + innerX;
                    float rayStartY = 0.5f + innerY;
                    KeyboardView.drawPath(this.path, this.paint, canvas, rectF, new Pair[]{new Pair(Float.valueOf(rayStartX), Float.valueOf(rayStartY)), new Pair(Float.valueOf(0.5f + outerX), Float.valueOf(0.5f + outerY))}, false, false);
                }
                break;
            case 2:
                // Four equal rounded rectangles in a two-by-two grid.
                KeyboardView.drawRoundRect(this.paint, canvas, rectF, 0.08f, 0.13f, 0.35f, 0.31f, 0.05f, false);
                KeyboardView.drawRoundRect(this.paint, canvas, rectF, 0.57f, 0.13f, 0.35f, 0.31f, 0.05f, false);
                KeyboardView.drawRoundRect(this.paint, canvas, rectF, 0.08f, 0.56f, 0.35f, 0.31f, 0.05f, false);
                KeyboardView.drawRoundRect(this.paint, canvas, rectF, 0.57f, 0.56f, 0.35f, 0.31f, 0.05f, false);
                break;
            case 3:
                // A circle with a short diagonal stroke leaving it towards the lower right.
                KeyboardView.drawCircle(this.paint, canvas, rectF, 0.43f, 0.42f, 0.25f, false);
                KeyboardView.drawPath(this.path, this.paint, canvas, rectF, new Pair[]{new Pair(Float.valueOf(0.61f), Float.valueOf(0.61f)), new Pair(Float.valueOf(0.84f), Float.valueOf(0.84f))}, false, false);
                break;
            case 4:
                KeyboardView.drawRoundRect(this.paint, canvas, rectF, 0.35f, 0.08f, 0.3f, 0.52f, 0.15f, false);
                this.path.reset();
                // Android arc angles start at three o'clock and run clockwise, so sweeping from 0
                // to 180 degrees traces the lower half of an oval around the capsule.
                this.path.addArc(new RectF(SharedSteps.xAtFraction(rectF, 0.21f, rectF.left), SharedSteps.yAtFraction(rectF, 0.18f, rectF.top), SharedSteps.xAtFraction(rectF, 0.79f, rectF.left), SharedSteps.yAtFraction(rectF, 0.76f, rectF.top)), 0.0f, 180.0f);
                this.paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(this.path, this.paint);
                KeyboardView.drawPath(this.path, this.paint, canvas, rectF, new Pair[]{new Pair(Float.valueOf(0.5f), Float.valueOf(0.76f)), new Pair(Float.valueOf(0.5f), Float.valueOf(0.91f))}, false, false);
                KeyboardView.drawPath(this.path, this.paint, canvas, rectF, new Pair[]{new Pair(Float.valueOf(0.35f), Float.valueOf(0.91f)), new Pair(Float.valueOf(0.65f), Float.valueOf(0.91f))}, false, false);
                break;
            case 5:
                this.path.reset();
                // EVEN_ODD leaves the overlap of the two ovals unfilled, so only the part of the
                // first oval outside the second is painted.
                this.path.setFillType(Path.FillType.EVEN_ODD);
                this.path.addOval(new RectF(SharedSteps.xAtFraction(rectF, 0.16f, rectF.left), SharedSteps.yAtFraction(rectF, 0.12f, rectF.top), SharedSteps.xAtFraction(rectF, 0.84f, rectF.left), SharedSteps.yAtFraction(rectF, 0.8f, rectF.top)), Path.Direction.CW);
                this.path.addOval(new RectF(SharedSteps.xAtFraction(rectF, 0.38f, rectF.left), SharedSteps.yAtFraction(rectF, 0.02f, rectF.top), SharedSteps.xAtFraction(rectF, 0.98f, rectF.left), SharedSteps.yAtFraction(rectF, 0.62f, rectF.top)), Path.Direction.CW);
                this.paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(this.path, this.paint);
                // The path is shared with every other icon, so the default WINDING fill is
                // restored before the next draw.
                this.path.setFillType(Path.FillType.WINDING);
                break;
            case 6:
            case 8:
                // NEXT draws two chevrons pointing right; the other constant in this branch gets
                // the mirror image pointing left.
                if (functionIcon == SpecialKey.NEXT) {
                    KeyboardView.drawPath(this.path, this.paint, canvas, rectF, new Pair[]{new Pair(Float.valueOf(0.08f), Float.valueOf(0.2f)), new Pair(Float.valueOf(0.47f), Float.valueOf(0.5f)), new Pair(Float.valueOf(0.08f), Float.valueOf(0.8f))}, true, true);
                    KeyboardView.drawPath(this.path, this.paint, canvas, rectF, new Pair[]{new Pair(Float.valueOf(0.47f), Float.valueOf(0.2f)), new Pair(Float.valueOf(0.86f), Float.valueOf(0.5f)), new Pair(Float.valueOf(0.47f), Float.valueOf(0.8f))}, true, true);
                    break;
                }
                KeyboardView.drawPath(this.path, this.paint, canvas, rectF, new Pair[]{new Pair(Float.valueOf(0.92f), Float.valueOf(0.2f)), new Pair(Float.valueOf(0.53f), Float.valueOf(0.5f)), new Pair(Float.valueOf(0.92f), Float.valueOf(0.8f))}, true, true);
                KeyboardView.drawPath(this.path, this.paint, canvas, rectF, new Pair[]{new Pair(Float.valueOf(0.53f), Float.valueOf(0.2f)), new Pair(Float.valueOf(0.14f), Float.valueOf(0.5f)), new Pair(Float.valueOf(0.53f), Float.valueOf(0.8f))}, true, true);
                break;
            case 7:
                // A right-pointing triangle followed by two filled vertical bars.
                KeyboardView.drawPath(this.path, this.paint, canvas, rectF, new Pair[]{new Pair(Float.valueOf(0.1f), Float.valueOf(0.19f)), new Pair(Float.valueOf(0.48f), Float.valueOf(0.5f)), new Pair(Float.valueOf(0.1f), Float.valueOf(0.81f))}, true, true);
                KeyboardView.drawRoundRect(this.paint, canvas, rectF, 0.62f, 0.19f, 0.1f, 0.62f, 0.02f, true);
                KeyboardView.drawRoundRect(this.paint, canvas, rectF, 0.82f, 0.19f, 0.1f, 0.62f, 0.02f, true);
                break;
            case 9:
            case 10:
            case 11:
                // Every constant in this branch starts with the same closed speaker outline, and
                // MUTE stops there.
                KeyboardView.drawPath(this.path, this.paint, canvas, rectF, new Pair[]{new Pair(Float.valueOf(0.07f), Float.valueOf(0.4f)), new Pair(Float.valueOf(0.28f), Float.valueOf(0.4f)), new Pair(Float.valueOf(0.52f), Float.valueOf(0.21f)), new Pair(Float.valueOf(0.52f), Float.valueOf(0.79f)), new Pair(Float.valueOf(0.28f), Float.valueOf(0.6f)), new Pair(Float.valueOf(0.07f), Float.valueOf(0.6f))}, true, true);
                if (functionIcon != SpecialKey.MUTE) {
                    this.path.reset();
                    // A 96 degree sweep from −48 to +48 degrees, centred on three o'clock, gives
                    // one wave to the right of the speaker.
                    this.path.addArc(new RectF(SharedSteps.xAtFraction(rectF, 0.26f, rectF.left), SharedSteps.yAtFraction(rectF, 0.26f, rectF.top), SharedSteps.xAtFraction(rectF, 0.74f, rectF.left), SharedSteps.yAtFraction(rectF, 0.74f, rectF.top)), -48.0f, 96.0f);
                    this.paint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(this.path, this.paint);
                    if (functionIcon == SpecialKey.VOLUME_UP) {
                        this.path.reset();
                        // VOLUME_UP adds two wider waves; the outermost nearly fills the icon box
                        // and uses a slightly narrower 88 degree sweep.
                        this.path.addArc(new RectF(SharedSteps.xAtFraction(rectF, 0.13f, rectF.left), SharedSteps.yAtFraction(rectF, 0.13f, rectF.top), SharedSteps.xAtFraction(rectF, 0.87f, rectF.left), SharedSteps.yAtFraction(rectF, 0.87f, rectF.top)), -48.0f, 96.0f);
                        canvas.drawPath(this.path, this.paint);
                        this.path.reset();
                        this.path.addArc(new RectF(SharedSteps.xAtFraction(rectF, 0.01f, rectF.left), SharedSteps.yAtFraction(rectF, 0.01f, rectF.top), SharedSteps.xAtFraction(rectF, 0.99f, rectF.left), SharedSteps.yAtFraction(rectF, 0.99f, rectF.top)), -44.0f, 88.0f);
                        canvas.drawPath(this.path, this.paint);
                    }
                }
                break;
            case 12:
                // A dark filled disc with a grey ring just inside its edge; the ring uses a
                // thinner stroke of 4.5% of the icon size.
                this.paint.setColor(Color.rgb(17, 17, 19));
                KeyboardView.drawCircle(this.paint, canvas, rectF, 0.5f, 0.5f, 0.37f, true);
                this.paint.setColor(Color.rgb(90, 90, 94));
                this.paint.setStrokeWidth(Math.max(UiStyle.viewDpToPx(this.panel, 1), iconSize * 0.045f));
                KeyboardView.drawCircle(this.paint, canvas, rectF, 0.5f, 0.5f, 0.35f, false);
                break;
            default:
                throw new androidx.fragment.app.UnreachableBranchException(2);
        }
        // Fill style is restored after any icon that left the paint stroking.
        this.paint.setStyle(Paint.Style.FILL);
        String functionLabel = this.spec.functionLabel;
        if (functionLabel != null) {
            Paint paint = this.paint;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(216, 216, 218));
            paint.setTextAlign(Paint.Align.CENTER);
            Context context = this.panel.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
            paint.setTypeface(animation.DiscoveryProtocol.regularTypeface(context));
            // Label size is 10.5% of the height, clamped between 7 dp and 9 dp. On a 60 px tall
            // key at density 1, 6.3 px becomes 7 px.
            paint.setTextSize(Math.min(UiStyle.viewDpToPx(this.panel, 9), Math.max(UiStyle.viewDpToPx(this.panel, 7), canvas.getHeight() * 0.105f)));
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Ascent is negative and descent positive, so subtracting their mean moves the
            // baseline until the text's vertical middle sits at 68% of the height.
            canvas.drawText(functionLabel, canvas.getWidth() / 2.0f, (canvas.getHeight() * 0.68f) - ((fontMetrics.ascent + fontMetrics.descent) / 2.0f), paint);
        }
    }

    @Override // android.view.View
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        boolean inside;
        Intrinsics.checkNotNullParameter(motionEvent, "event");
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // A touch down always counts as pressed and is reported at once.
            this.pressed = true;
            animatePress(true);
            KeyboardView.press(this.panel, this);
        } else if (actionMasked != MotionEvent.ACTION_UP) {
            if (actionMasked == MotionEvent.ACTION_MOVE) {
                // Bounds are half-open, so an x equal to the width counts as outside.
                if (motionEvent.getX() >= 0.0f && motionEvent.getX() < getWidth() && motionEvent.getY() >= 0.0f && motionEvent.getY() < getHeight()) {
                    inside = true;
                } else {
                    inside = false;
                }
                // Only a change between inside and outside is acted on, so moving within the key
                // sends no extra press. Sliding out releases the key, and sliding back in presses
                // it again.
                if (inside != this.pressed) {
                    this.pressed = inside;
                    animatePress(inside);
                    if (inside) {
                        KeyboardView.press(this.panel, this);
                    } else {
                        KeyboardView.release(this.panel, this);
                    }
                }
            } else if (actionMasked == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture releases the key without performing a click.
                this.pressed = false;
                animatePress(false);
                KeyboardView.release(this.panel, this);
            }
        } else {
            // A click happens only if the finger is still inside when lifted, because sliding out
            // already cleared pressed.
            if (this.pressed) {
                super.performClick();
            }
            this.pressed = false;
            animatePress(false);
            KeyboardView.release(this.panel, this);
        }
        // Returning true for every action keeps the rest of the gesture's events coming to this
        // view.
        return true;
    }

    @Override // android.view.View
    public final boolean performClick() {
        // The click is always reported as handled, whatever the superclass returned.
        super.performClick();
        return true;
    }
}
