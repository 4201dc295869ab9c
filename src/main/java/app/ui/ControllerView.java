/*
 * Touches reach the pad through onTouchEvent, which routes each finger to pointerDown,
 * pointerMoved or pointerUp; these record in pointers the control that hitTest found for that
 * finger. flushKeys is where pointers, the stick axes and the steering value become an
 * XboxInputState, and it calls onState only when that state differs from lastSent. Presses and
 * releases flush at once, while stick moves and sensor readings set flushPosted and wait for the
 * next Choreographer frame, so many events in one frame send at most one state. layoutControls
 * fills the rectangles and zones that both hitTest and onDraw read, and the chosen layout's
 * ordinal persists in SharedPreferences.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Choreographer;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import animation.DiscoveryProtocol;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The on-screen gamepad of TrackpadView's controller mode. Each finger holds one control: a button
 * (the face, shoulder, system and guide zones), the d-pad, a stick, a trigger, the layout switch or,
 * in the gyro layout, the recenter control. Every change of the pad state goes to onState as an
 * XboxInputState (TrackpadView sends it through GamepadStateSender kind 0); the layout switch cycles
 * landscape, vertical and gyro and reports the new layout to onModeChanged, which turns the screen.
 *
 * Sticks float: the point where the finger lands is the stick's centre. A stick held still for a
 * long-press time becomes a stick click (ResultPoster) and stays clicked until the finger lifts.
 * Stick Y follows the Xbox convention: up is positive. In the gyro layout, turning the phone like a
 * steering wheel drives the left stick's X while the left stick is not touched.
 */
public final class ControllerView extends View implements SensorEventListener {
    /**
     * SharedPreferences file and key: cycleMode stores the layout's ordinal under them and the
     * constructor reads it back.
     */
    public static final String PREFS = "wingdeck-ui";
    public static final String PREF_LAYOUT = "controller-layout";
    /**
     * Keys of the NONE actions that hitTest makes for the layout switch and the recenter bar; they
     * never reach pressedKeys or onState.
     */
    public static final String MODE_KEY = "layout";
    public static final String RECENTER_KEY = "recenter";
    /** Deflections below this fraction of the stick radius read as centred. */
    public static final float STICK_DEAD_ZONE = 0.08f;
    /** A d-pad direction counts once the finger is this far along it: sin(22.5°), eight sectors. */
    public static final float DPAD_SECTOR = 0.38f;
    /** Phone rotation, in radians, that gives full steering in the gyro layout (45°). */
    public static final float MAX_STEERING_ANGLE = 0.7853982f;

    /** Pointer id to the control that finger holds. */
    public final LinkedHashMap<Integer, PointerAction> pointers = new LinkedHashMap<>();
    /** Buttons held now, by wire name (a, b, dpad_up, left_stick, ...). */
    public final LinkedHashSet<String> pressedKeys = new LinkedHashSet<>();
    /** Buttons drawn as zones: face buttons, bumpers, back/start and guide. */
    public final ArrayList<Zone> zones = new ArrayList<>();
    /**
     * Control rectangles in view pixels, set by layoutControls; they stay empty until the first
     * layout, and the drawing methods skip empty ones. recenterRect is emptied outside the gyro
     * layout, and an empty RectF contains no point, so hitTest cannot hit it there.
     */
    public final RectF dpadRect = new RectF();
    public final RectF leftStickRect = new RectF();
    public final RectF rightStickRect = new RectF();
    public final RectF leftTriggerRect = new RectF();
    public final RectF rightTriggerRect = new RectF();
    public final RectF modeRect = new RectF();
    public final RectF recenterRect = new RectF();

    /**
     * Receivers of each pad state worth sending and of each layout change.
     */
    public final Function1<? super XboxInputState, Unit> onState;
    public final Function1<? super ControllerMode, Unit> onModeChanged;
    /**
     * active gates touch handling and the gyro sensor; setControllerActive changes it together
     * with the sensor and the held state.
     */
    public ControllerMode mode;
    public boolean active;

    /**
     * Stick axes in -1..1 with up positive; pointerMoved writes a stick's axes while a finger
     * holds it, and flushKeys recentres the free sticks and sets the triggers to 0 or 1.
     */
    public float leftX;
    public float leftY;
    public float rightX;
    public float rightY;
    public float leftTrigger;
    public float rightTrigger;
    /** Gyro steering, -1 (left) .. 1 (right). */
    public float steering;
    /**
     * The pose taken as straight ahead; null means the next sensor reading becomes it.
     * sensorRegistered records whether this view is currently registered as a sensor listener.
     */
    public SteeringQuaternion steeringReference;
    public boolean sensorRegistered;
    /** The last state handed to onState; null before the first. */
    public XboxInputState lastSent;
    /**
     * True while flushCallback is posted, so scheduleFlush posts at most one frame callback at a
     * time.
     */
    public boolean flushPosted;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * flushPosted is cleared before the flush, so a change made during it can schedule the next
     * frame.
     */
    private final Choreographer.FrameCallback flushCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            flushPosted = false;
            flushKeys();
        }
    };

    public ControllerView(Context context, Function1<? super XboxInputState, Unit> onState,
            Function1<? super ControllerMode, Unit> onModeChanged) {
        super(context);
        this.onState = onState;
        this.onModeChanged = onModeChanged;
        this.density = getResources().getDisplayMetrics().density;
        int stored = prefs().getInt(PREF_LAYOUT, 0);
        ControllerMode[] modes = ControllerMode.values();
        // An ordinal outside the enum falls back to landscape, ordinal 0, instead of throwing.
        this.mode = modes[stored >= 0 && stored < modes.length ? stored : 0];
        // The shared paints are recoloured per control by setFill and label; only their fixed
        // style is set here.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.5f * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(DiscoveryProtocol.boldTypeface(context));
        textPaint.setColor(Color.rgb(245, 245, 245));
        setBackgroundColor(Color.BLACK);
        setClickable(true);
        setContentDescription("Gamepad");
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Turns the pad on or off. On: the stored layout's screen orientation is restored and the gyro
     * layout starts its sensor. Off: the sensor stops and everything held is released.
     */
    public final void setControllerActive(boolean value) {
        // A call with the current value does nothing, so the orientation report and the release
        // below happen once per change.
        if (value == this.active) {
            return;
        }
        this.active = value;
        if (value) {
            // Landscape is not reported on activation; any other stored layout is, so the screen
            // can turn to it.
            if (this.mode != ControllerMode.LANDSCAPE) {
                this.onModeChanged.invoke(this.mode);
            }
            updateSensor();
        } else {
            // active is already false here, so updateSensor unregisters before resetState clears
            // the steering.
            updateSensor();
            resetState();
        }
    }

    /**
     * Releases every control: fingers, buttons, sticks, triggers and steering. When the last state
     * sent held anything, a neutral state goes out so nothing stays pressed on the desktop.
     */
    public final void resetState() {
        pointers.clear();
        pressedKeys.clear();
        leftX = leftY = rightX = rightY = 0.0f;
        leftTrigger = rightTrigger = 0.0f;
        steering = 0.0f;
        steeringReference = null;
        // A pending frame flush is cancelled, since nothing is held any more.
        if (flushPosted) {
            Choreographer.getInstance().removeFrameCallback(flushCallback);
            flushPosted = false;
        }
        // Nothing is sent when no state was ever sent, or when the last one sent was already
        // neutral.
        XboxInputState neutral = currentState();
        if (lastSent != null && !lastSent.equals(neutral)) {
            lastSent = neutral;
            onState.invoke(neutral);
        }
        invalidate();
    }

    /**
     * Rebuilds the held buttons and axes from the fingers on the pad and sends the state when it
     * differs from the last one sent. Called at once for presses and releases, once per frame for
     * moves, and by ResultPoster when a stick click starts.
     */
    public final void flushKeys() {
        // pressedKeys is rebuilt from scratch from the fingers in pointers, so a button is held
        // exactly while some finger holds it; two fingers on one button keep it pressed until both
        // lift.
        pressedKeys.clear();
        boolean leftStickHeld = false;
        boolean rightStickHeld = false;
        float lt = 0.0f;
        float rt = 0.0f;
        for (PointerAction action : pointers.values()) {
            switch (action.kind) {
                case BUTTON:
                    pressedKeys.add(action.key);
                    break;
                case DPAD:
                    for (Object key : action.dpadKeys) {
                        pressedKeys.add((String) key);
                    }
                    break;
                case LEFT_STICK:
                    leftStickHeld = true;
                    // A stick adds its wire name only once its long-press click is active;
                    // otherwise it just marks its axes as held.
                    if (action.clickActive) pressedKeys.add(action.key);
                    break;
                case RIGHT_STICK:
                    rightStickHeld = true;
                    if (action.clickActive) pressedKeys.add(action.key);
                    break;
                // Triggers are digital here: 1 while a finger holds one, 0 otherwise.
                case LEFT_TRIGGER:
                    lt = 1.0f;
                    break;
                case RIGHT_TRIGGER:
                    rt = 1.0f;
                    break;
                default:
                    break;
            }
        }
        // A free stick springs back to centre. In the gyro layout the free left stick's X takes
        // the steering instead, so steering 0.5 gives leftX 0.5 and leftY 0; a finger on the left
        // stick overrides the steering.
        if (!leftStickHeld) {
            leftX = mode == ControllerMode.GYRO ? steering : 0.0f;
            leftY = 0.0f;
        }
        if (!rightStickHeld) {
            rightX = 0.0f;
            rightY = 0.0f;
        }
        leftTrigger = lt;
        rightTrigger = rt;
        XboxInputState state = currentState();
        // Equal states are not sent again, so a per-frame flush of an unmoved stick sends nothing.
        if (!state.equals(lastSent)) {
            lastSent = state;
            onState.invoke(state);
        }
    }

    /**
     * The pressed set is copied, so a state kept in lastSent or handed to onState stays fixed when
     * pressedKeys is rebuilt.
     */
    public final XboxInputState currentState() {
        return new XboxInputState(new LinkedHashSet<>(pressedKeys), leftX, leftY, rightX, rightY, leftTrigger, rightTrigger);
    }

    /**
     * Coalesces stick moves and sensor changes into one flushKeys on the next frame.
     */
    private void scheduleFlush() {
        if (!flushPosted) {
            flushPosted = true;
            Choreographer.getInstance().postFrameCallback(flushCallback);
        }
    }

    /** Moves to the next layout (landscape, vertical, gyro), stores it and reports it. */
    public final void cycleMode() {
        ControllerMode[] modes = ControllerMode.values();
        // Wraps from gyro back to landscape: ordinal (2 + 1) % 3 is 0.
        ControllerMode next = modes[(mode.ordinal() + 1) % modes.length];
        mode = next;
        prefs().edit().putInt(PREF_LAYOUT, next.ordinal()).apply();
        // The new layout starts with no steering, and in gyro the next reading becomes straight
        // ahead.
        steeringReference = null;
        steering = 0.0f;
        updateSensor();
        // Controls are placed at once for the current size; if the view's size then changes,
        // onSizeChanged places them again.
        layoutControls(getWidth(), getHeight());
        invalidate();
        onModeChanged.invoke(next);
    }

    // ---- sensor (gyro layout) ----

    private void updateSensor() {
        // The sensor runs only while the pad is active, in the gyro layout and attached; when that
        // already matches sensorRegistered nothing is done.
        boolean wanted = active && mode == ControllerMode.GYRO && isAttachedToWindow();
        if (wanted == sensorRegistered) {
            return;
        }
        SensorManager manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor service nothing changes, and sensorRegistered keeps its value.
        if (manager == null) {
            return;
        }
        if (wanted) {
            // The game rotation vector is tried first, with the plain rotation vector as fallback;
            // with neither, the gyro layout gets no steering.
            Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if (sensor == null) {
                sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            }
            if (sensor != null) {
                steeringReference = null;
                // registerListener's result is kept, so a refused registration leaves
                // sensorRegistered false and a later updateSensor tries again.
                sensorRegistered = manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        } else {
            manager.unregisterListener(this);
            sensorRegistered = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // q receives w, x, y, z, in the order getQuaternionFromVector writes them.
        float[] q = new float[4];
        SensorManager.getQuaternionFromVector(q, event.values);
        SteeringQuaternion current = new SteeringQuaternion(q[0], q[1], q[2], q[3]);
        // The pose when steering starts (or is recentred) is straight ahead.
        if (steeringReference == null) {
            steeringReference = current;
        }
        float next = steeringFrom(steeringReference, current);
        // Only a change that GamepadSnapshot.differs accepts schedules a flush and a redraw.
        if (GamepadSnapshot.differs(steering, next)) {
            steering = next;
            scheduleFlush();
            invalidate();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Steering from the rotation between two poses about the axis through the screen: turning the
     * phone clockwise, as a steering wheel to the right, gives a positive value. MAX_STEERING_ANGLE
     * or more is full lock.
     */
    public static float steeringFrom(SteeringQuaternion reference, SteeringQuaternion current) {
        // relative = conjugate(reference) * current, the rotation in the reference's own frame.
        float w = reference.w * current.w + reference.x * current.x + reference.y * current.y + reference.z * current.z;
        float x = reference.w * current.x - reference.x * current.w - reference.y * current.z + reference.z * current.y;
        float y = reference.w * current.y + reference.x * current.z - reference.y * current.w - reference.z * current.x;
        float z = reference.w * current.z - reference.x * current.y + reference.y * current.x - reference.z * current.w;
        // atan2 gives the relative rotation about the z axis, the one through the screen, in
        // -π..π; z points out of the screen, so a clockwise turn gives a negative angle, which the
        // minus sign below flips. Example: a 22.5° clockwise turn gives angle -0.3927 and value
        // 0.3927 / 0.7854 = 0.5; a 60° turn gives 1.33, clamped to 1.
        double angle = Math.atan2(2.0 * (w * z + x * y), 1.0 - 2.0 * (y * y + z * z));
        float value = (float) (-angle / MAX_STEERING_ANGLE);
        return Math.max(-1.0f, Math.min(1.0f, value));
    }

    // ---- layout ----

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change, such as after the screen turns, places every control again.
        layoutControls(w, h);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching may be the condition the sensor was waiting for if the pad was activated while
        // detached.
        updateSensor();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is removed directly, and resetState then releases every held control so
        // nothing stays pressed once the view leaves the window.
        if (sensorRegistered) {
            SensorManager manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            if (manager != null) {
                manager.unregisterListener(this);
            }
            sensorRegistered = false;
        }
        resetState();
        super.onDetachedFromWindow();
    }

    /**
     * A square of side 2 × half centred on (cx, cy).
     */
    private static void square(RectF rect, float cx, float cy, float half) {
        rect.set(cx - half, cy - half, cx + half, cy + half);
    }

    private void addZone(String label, String key, float cx, float cy, float halfW, float halfH, DeckZone style) {
        // Each zone keeps its unpadded rectangle for drawing; hitTest adds its own slack.
        zones.add(new Zone(label, key, new RectF(cx - halfW, cy - halfH, cx + halfW, cy + halfH), style));
    }

    /**
     * Places every control for the current layout in a w×h view. Landscape and gyro put the left
     * stick and d-pad on the left and the face buttons and right stick on the right, Xbox style; the
     * vertical layout stacks the left-hand controls above the right-hand ones.
     */
    public final void layoutControls(int w, int h) {
        // Zones are rebuilt from nothing, so a zero size leaves no buttons, while the stick,
        // d-pad, trigger and mode rectangles keep their previous values.
        zones.clear();
        if (w <= 0 || h <= 0) {
            return;
        }
        float pad = 8.0f * density;
        if (mode == ControllerMode.VERTICAL) {
            // Vertical example: w 400, h 800 and density 2 give pad 16, r = min(104, 64) = 64,
            // shoulderH = max(72, 56) = 72 and cell = (400 - 80) / 4 = 80, so LT, LB, RB and RT
            // are four 80-pixel cells with 16-pixel gaps across the top.
            float r = Math.min(0.13f * h, 0.16f * w);
            float shoulderH = Math.max(36.0f * density, 0.07f * h);
            float cell = (w - 5 * pad) / 4.0f;
            leftTriggerRect.set(pad, pad, pad + cell, pad + shoulderH);
            addZone("LB", "left_bumper", pad * 2 + cell * 1.5f, pad + shoulderH / 2, cell / 2, shoulderH / 2, DeckZone.SHOULDER);
            addZone("RB", "right_bumper", pad * 3 + cell * 2.5f, pad + shoulderH / 2, cell / 2, shoulderH / 2, DeckZone.SHOULDER);
            rightTriggerRect.set(w - pad - cell, pad, w - pad, pad + shoulderH);
            square(leftStickRect, 0.3f * w, 0.3f * h, r);
            addFaceButtons(0.7f * w, 0.3f * h, r);
            addSystemButtons(0.5f * w, 0.5f * h, r);
            square(dpadRect, 0.3f * w, 0.72f * h, r);
            square(rightStickRect, 0.7f * w, 0.72f * h, r);
            // The layout switch is a bar 36% of the width wide at the bottom.
            modeRect.set(0.5f * w - 0.18f * w, h - pad - shoulderH, 0.5f * w + 0.18f * w, h - pad);
        } else {
            // Landscape and gyro example: w 2000, h 1000 and density 3 give pad 24, r = min(200,
            // 220) = 200, shoulderH = max(108, 140) = 140 and cell 300; the d-pad and right stick
            // use 0.85 r, 170.
            float r = Math.min(0.2f * h, 0.11f * w);
            float shoulderH = Math.max(36.0f * density, 0.14f * h);
            float cell = 0.15f * w;
            leftTriggerRect.set(pad, pad, pad + cell, pad + shoulderH);
            addZone("LB", "left_bumper", pad * 2 + cell * 1.5f, pad + shoulderH / 2, cell / 2, shoulderH / 2, DeckZone.SHOULDER);
            // RB's centre mirrors LB's about the middle of the width.
            addZone("RB", "right_bumper", w - pad * 2 - cell * 1.5f, pad + shoulderH / 2, cell / 2, shoulderH / 2, DeckZone.SHOULDER);
            rightTriggerRect.set(w - pad - cell, pad, w - pad, pad + shoulderH);
            square(leftStickRect, 0.16f * w, 0.5f * h, r);
            square(dpadRect, 0.34f * w, 0.76f * h, r * 0.85f);
            addFaceButtons(0.84f * w, 0.5f * h, r);
            square(rightStickRect, 0.66f * w, 0.76f * h, r * 0.85f);
            addSystemButtons(0.5f * w, 0.42f * h, r);
            modeRect.set(0.5f * w - 0.09f * w, h - pad - shoulderH * 0.8f, 0.5f * w + 0.09f * w, h - pad);
        }
        if (mode == ControllerMode.GYRO) {
            // The recenter bar sits at the top centre, at most 180 dp wide and at least 32 dp
            // tall.
            float halfW = Math.min(0.12f * w, 90.0f * density);
            recenterRect.set(0.5f * w - halfW, pad, 0.5f * w + halfW, pad + Math.max(32.0f * density, 0.1f * h));
        } else {
            recenterRect.setEmpty();
        }
    }

    private void addFaceButtons(float cx, float cy, float r) {
        // Face buttons sit on a diamond 0.72 r from its centre, each 0.6 r across; their slack
        // areas overlap at the corners, where hitTest takes the zone added first.
        float offset = r * 0.72f;
        float half = r * 0.3f;
        addZone("Y", "y", cx, cy - offset, half, half, DeckZone.FACE);
        addZone("X", "x", cx - offset, cy, half, half, DeckZone.FACE);
        addZone("B", "b", cx + offset, cy, half, half, DeckZone.FACE);
        addZone("A", "a", cx, cy + offset, half, half, DeckZone.FACE);
    }

    private void addSystemButtons(float cx, float cy, float r) {
        // Back and Start flank the centre at 0.75 r, and Guide sits 0.45 r above it.
        float gap = r * 0.75f;
        float halfW = r * 0.3f;
        float halfH = r * 0.16f;
        addZone("Back", "back", cx - gap, cy, halfW, halfH, DeckZone.SYSTEM);
        addZone("Guide", "guide", cx, cy - r * 0.45f, r * 0.24f, r * 0.24f, DeckZone.GUIDE);
        addZone("Start", "start", cx + gap, cy, halfW, halfH, DeckZone.SYSTEM);
    }

    // ---- touch ----

    /** The control under (x, y) for a finger that lands there, or null for empty space. */
    public final PointerAction hitTest(float x, float y) {
        // The checks run in a fixed order and the first match wins: the recenter bar and layout
        // switch come before the buttons, the buttons before the triggers, and the d-pad before
        // the sticks where the enlarged areas overlap.
        if (recenterRect.contains(x, y)) {
            return new PointerAction(ControlKind.NONE, RECENTER_KEY, x, y, recenterRect, 0);
        }
        if (modeRect.contains(x, y)) {
            return new PointerAction(ControlKind.NONE, MODE_KEY, x, y, modeRect, 0);
        }
        for (Zone zone : zones) {
            // A little slack around round buttons makes them easier to hit.
            RectF target = new RectF(zone.rect);
            // Negative insets grow the rectangle by 20% of its size on each side, so a 60-pixel
            // button catches touches across 84 pixels.
            target.inset(-0.2f * target.width(), -0.2f * target.height());
            if (target.contains(x, y)) {
                return new PointerAction(ControlKind.BUTTON, zone.key, x, y, zone.rect, 0);
            }
        }
        if (leftTriggerRect.contains(x, y)) {
            return new PointerAction(ControlKind.LEFT_TRIGGER, "left_trigger", x, y, leftTriggerRect, 0);
        }
        if (rightTriggerRect.contains(x, y)) {
            return new PointerAction(ControlKind.RIGHT_TRIGGER, "right_trigger", x, y, rightTriggerRect, 0);
        }
        if (inflated(dpadRect, 0.25f).contains(x, y)) {
            // The d-pad's origin is its centre, not the landing point, so a finger that lands on
            // an arm presses that direction at once.
            return new PointerAction(ControlKind.DPAD, "dpad", dpadRect.centerX(), dpadRect.centerY(), dpadRect, 0);
        }
        if (inflated(leftStickRect, 0.35f).contains(x, y)) {
            // A stick's origin is the landing point. Its catch area is the base grown by 35% per
            // side, so a 100-pixel base catches touches across 170 pixels.
            return new PointerAction(ControlKind.LEFT_STICK, "left_stick", x, y, leftStickRect, 0);
        }
        if (inflated(rightStickRect, 0.35f).contains(x, y)) {
            return new PointerAction(ControlKind.RIGHT_STICK, "right_stick", x, y, rightStickRect, 0);
        }
        return null;
    }

    /**
     * A copy grown by fraction of its size on every side; the control's own rectangle is left
     * unchanged.
     */
    private static RectF inflated(RectF rect, float fraction) {
        RectF out = new RectF(rect);
        out.inset(-fraction * rect.width(), -fraction * rect.height());
        return out;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An inactive pad does not consume touches.
        if (!active) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = event.getActionIndex();
                // Only the finger that went down is handled; the other fingers keep their
                // controls.
                pointerDown(event.getPointerId(index), event.getX(index), event.getY(index));
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                boolean changed = false;
                // A move event carries every finger, so each one is checked; changed records
                // whether any control's state moved.
                for (int index = 0; index < event.getPointerCount(); index++) {
                    changed |= pointerMoved(event.getPointerId(index), event.getX(index), event.getY(index));
                }
                if (changed) {
                    scheduleFlush();
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                pointerUp(event.getPointerId(index));
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture releases every finger at once and sends the resulting state
                // right away.
                pointers.clear();
                flushKeys();
                invalidate();
                return true;
            default:
                return true;
        }
    }

    public final void pointerDown(int id, float x, float y) {
        PointerAction action = hitTest(x, y);
        if (action == null) {
            return;
        }
        // The layout switch and recenter bar act on touch down and are not put in pointers, so
        // that finger's later moves and lift are ignored.
        if (action.kind == ControlKind.NONE) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (MODE_KEY.equals(action.key)) {
                cycleMode();
            } else if (RECENTER_KEY.equals(action.key)) {
                // Clearing the reference makes the next sensor reading straight ahead, and zero
                // steering is sent at once.
                steeringReference = null;
                steering = 0.0f;
                flushKeys();
                invalidate();
            }
            return;
        }
        pointers.put(id, action);
        switch (action.kind) {
            case DPAD:
                // The d-pad takes its directions from the landing point at once.
                action.dpadKeys = dpadKeysAt(action, x, y);
                break;
            case LEFT_STICK:
            case RIGHT_STICK:
                // Held still for a long-press time, the stick clicks (ResultPoster checks that the
                // same finger still holds it and that it hardly moved).
                postDelayed(new ResultPoster(this, id, action, 2), ViewConfiguration.getLongPressTimeout());
                break;
            default:
                break;
        }
        // Presses flush immediately rather than on the next frame.
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        flushKeys();
        invalidate();
    }

    /** Updates the control held by finger id; true when the pad state changed. */
    public final boolean pointerMoved(int id, float x, float y) {
        PointerAction action = pointers.get(id);
        if (action == null) {
            return false;
        }
        switch (action.kind) {
            case DPAD: {
                // The d-pad counts as changed only when its set of directions changes.
                Set keys = dpadKeysAt(action, x, y);
                if (keys.equals(action.dpadKeys)) {
                    return false;
                }
                action.dpadKeys = keys;
                return true;
            }
            case LEFT_STICK:
            case RIGHT_STICK: {
                // Deflection is measured in stick radii from the landing point. Example: radius
                // 100 and a finger 150 pixels right give dx 1.5, clamped to the rim, so leftX 1; 5
                // pixels gives 0.05, inside the 0.08 dead zone, so 0.
                float radius = action.controlRect.width() / 2.0f;
                float dx = (x - action.originX) / radius;
                float dy = (y - action.originY) / radius;
                float length = (float) Math.sqrt(dx * dx + dy * dy);
                // maximum keeps the largest deflection since the finger went down, taken before
                // the clamp.
                action.maximum = Math.max(action.maximum, length);
                if (length > 1.0f) {
                    dx /= length;
                    dy /= length;
                    length = 1.0f;
                }
                if (length < STICK_DEAD_ZONE) {
                    dx = 0.0f;
                    dy = 0.0f;
                }
                // Screen y grows downward; the pad's up is positive.
                if (action.kind == ControlKind.LEFT_STICK) {
                    leftX = dx;
                    leftY = -dy;
                } else {
                    rightX = dx;
                    rightY = -dy;
                }
                // A stick reports a change on every move, even one that leaves its axes the same;
                // flushKeys drops the repeated state.
                return true;
            }
            default:
                return false;
        }
    }

    public final void pointerUp(int id) {
        // A finger that holds no control, such as one that tapped the layout switch, is not in
        // pointers and is ignored.
        PointerAction action = pointers.remove(id);
        if (action == null) {
            return;
        }
        // flushKeys no longer finds this finger, so its buttons drop and its stick recentres in
        // the state sent now.
        flushKeys();
        invalidate();
    }

    /** The d-pad directions for a finger at (x, y): up to two, so diagonals press both. */
    public static Set<String> dpadKeysAt(PointerAction action, float x, float y) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        float radius = action.controlRect.width() / 2.0f;
        float dx = x - action.originX;
        float dy = y - action.originY;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // The centre is a dead spot of a fifth of the radius.
        if (length < 0.2f * radius) {
            return keys;
        }
        float nx = dx / length;
        float ny = dy / length;
        // Each axis of the unit direction is tested against the bound on its own. Example: dx 30,
        // dy -30 gives nx 0.71 and ny -0.71, so up and right; dx 40, dy -10 gives ny -0.24, inside
        // the bound, so right only.
        if (ny < -DPAD_SECTOR) keys.add("dpad_up");
        if (ny > DPAD_SECTOR) keys.add("dpad_down");
        if (nx < -DPAD_SECTOR) keys.add("dpad_left");
        if (nx > DPAD_SECTOR) keys.add("dpad_right");
        return keys;
    }

    // ---- drawing ----

    private boolean isHeld(String key) {
        // Drawing reads pressedKeys, so it shows what the last flush computed.
        return pressedKeys.contains(key);
    }

    /**
     * The first finger holding a control of that kind, or null; drawStick uses it to draw a held
     * stick at its landing point.
     */
    private PointerAction pointerOf(ControlKind kind) {
        for (Map.Entry<Integer, PointerAction> entry : pointers.entrySet()) {
            if (entry.getValue().kind == kind) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Both paints change, so callers set this before each control they draw.
     */
    private void setFill(boolean pressed) {
        fillPaint.setColor(pressed ? Color.rgb(141, 23, 27) : Color.rgb(36, 36, 38));
        strokePaint.setColor(pressed ? Color.rgb(199, 51, 56) : Color.rgb(58, 58, 61));
    }

    private void label(Canvas canvas, String text, float cx, float cy, float size, int color) {
        textPaint.setTextSize(size);
        textPaint.setColor(color);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // ascent is negative, so this centres the text's box on cy: ascent -10 and descent 3 put
        // the baseline at cy + 3.5.
        canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2.0f, textPaint);
    }

    /**
     * Label colours of unpressed face buttons; a pressed face button's label is drawn white.
     */
    private static int faceColor(String key) {
        switch (key) {
            case "a": return Color.rgb(96, 186, 70);
            case "b": return Color.rgb(222, 64, 58);
            case "x": return Color.rgb(64, 128, 226);
            case "y": return Color.rgb(238, 190, 52);
            default: return Color.rgb(245, 245, 245);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float corner = 10.0f * density;
        float textSize = 13.0f * density;

        // Triggers fill with their pull.
        drawTrigger(canvas, leftTriggerRect, "LT", leftTrigger, corner, textSize);
        drawTrigger(canvas, rightTriggerRect, "RT", rightTrigger, corner, textSize);

        for (Zone zone : zones) {
            boolean pressed = isHeld(zone.key);
            setFill(pressed);
            RectF rect = zone.rect;
            switch (zone.style) {
                case FACE:
                case GUIDE:
                    canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2.0f, fillPaint);
                    canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2.0f, strokePaint);
                    label(canvas, zone.label, rect.centerX(), rect.centerY(),
                            zone.style == DeckZone.FACE ? rect.height() * 0.45f : rect.height() * 0.24f,
                            zone.style == DeckZone.FACE && !pressed ? faceColor(zone.key) : Color.rgb(245, 245, 245));
                    break;
                default:
                    // System buttons are pills with a radius of half their height; bumpers use the
                    // shared corner.
                    float radius = zone.style == DeckZone.SYSTEM ? rect.height() / 2.0f : corner;
                    canvas.drawRoundRect(rect, radius, radius, fillPaint);
                    canvas.drawRoundRect(rect, radius, radius, strokePaint);
                    label(canvas, zone.label, rect.centerX(), rect.centerY(),
                            Math.min(textSize, rect.height() * 0.5f), Color.rgb(245, 245, 245));
                    break;
            }
        }

        drawDpad(canvas);
        drawStick(canvas, leftStickRect, pointerOf(ControlKind.LEFT_STICK), leftX, leftY, isHeld("left_stick"), "L");
        drawStick(canvas, rightStickRect, pointerOf(ControlKind.RIGHT_STICK), rightX, rightY, isHeld("right_stick"), "R");

        setFill(false);
        // The layout switch is drawn as a pill that names the current layout.
        canvas.drawRoundRect(modeRect, modeRect.height() / 2.0f, modeRect.height() / 2.0f, fillPaint);
        canvas.drawRoundRect(modeRect, modeRect.height() / 2.0f, modeRect.height() / 2.0f, strokePaint);
        String modeLabel = mode == ControllerMode.VERTICAL ? "Vertical" : mode == ControllerMode.GYRO ? "Gyro" : "Landscape";
        label(canvas, modeLabel, modeRect.centerX(), modeRect.centerY(), Math.min(textSize, modeRect.height() * 0.45f),
                Color.rgb(216, 213, 214));

        if (!recenterRect.isEmpty()) {
            setFill(false);
            canvas.drawRoundRect(recenterRect, corner, corner, fillPaint);
            canvas.drawRoundRect(recenterRect, corner, corner, strokePaint);
            // The bar shows the steering: its marker sits at the current lock.
            float markerX = recenterRect.centerX() + steering * (recenterRect.width() / 2.0f - corner);
            fillPaint.setColor(Color.rgb(199, 51, 56));
            canvas.drawCircle(markerX, recenterRect.centerY(), recenterRect.height() * 0.18f, fillPaint);
            // The caption is drawn one text size below the bar.
            label(canvas, "Center", recenterRect.centerX(), recenterRect.bottom + textSize, textSize * 0.8f,
                    Color.rgb(138, 135, 138));
        }
    }

    private void drawTrigger(Canvas canvas, RectF rect, String text, float value, float corner, float textSize) {
        if (rect.isEmpty()) {
            return;
        }
        setFill(false);
        canvas.drawRoundRect(rect, corner, corner, fillPaint);
        // The pull fills the rectangle from the bottom up; with the 0 or 1 that flushKeys sets, it
        // is either empty or full.
        if (value > 0.0f) {
            fillPaint.setColor(Color.rgb(141, 23, 27));
            RectF pulled = new RectF(rect.left, rect.bottom - rect.height() * value, rect.right, rect.bottom);
            canvas.drawRoundRect(pulled, corner, corner, fillPaint);
        }
        // The outline is drawn last, in the pressed colours while pulled, over the fill.
        setFill(value > 0.0f);
        canvas.drawRoundRect(rect, corner, corner, strokePaint);
        label(canvas, text, rect.centerX(), rect.centerY(), Math.min(textSize, rect.height() * 0.5f), Color.rgb(245, 245, 245));
    }

    private void drawDpad(Canvas canvas) {
        if (dpadRect.isEmpty()) {
            return;
        }
        float cx = dpadRect.centerX();
        float cy = dpadRect.centerY();
        float arm = dpadRect.width() / 2.0f;
        // Each arm is 0.68 of the radius wide and runs from the edge of the centre square to the
        // rim.
        float half = arm * 0.34f;
        String[] keys = {"dpad_up", "dpad_down", "dpad_left", "dpad_right"};
        RectF[] arms = {
                new RectF(cx - half, cy - arm, cx + half, cy - half),
                new RectF(cx - half, cy + half, cx + half, cy + arm),
                new RectF(cx - arm, cy - half, cx - half, cy + half),
                new RectF(cx + half, cy - half, cx + arm, cy + half),
        };
        setFill(false);
        // The centre square is drawn once and never shows as pressed.
        canvas.drawRect(cx - half, cy - half, cx + half, cy + half, fillPaint);
        for (int i = 0; i < 4; i++) {
            setFill(isHeld(keys[i]));
            canvas.drawRoundRect(arms[i], half * 0.4f, half * 0.4f, fillPaint);
            canvas.drawRoundRect(arms[i], half * 0.4f, half * 0.4f, strokePaint);
        }
    }

    private void drawStick(Canvas canvas, RectF base, PointerAction held, float x, float y, boolean clicked, String text) {
        // Nothing is drawn before the first layout.
        if (base.isEmpty()) {
            return;
        }
        float radius = base.width() / 2.0f;
        // A held stick is drawn where the finger landed, since the stick floats.
        float cx = held != null ? held.originX : base.centerX();
        float cy = held != null ? held.originY : base.centerY();
        setFill(false);
        canvas.drawCircle(cx, cy, radius, fillPaint);
        canvas.drawCircle(cx, cy, radius, strokePaint);
        setFill(held != null || clicked);
        float knob = radius * 0.42f;
        // The knob moves at most radius - knob from the centre, so at full deflection it touches
        // the base's rim; y is negated back to screen direction.
        float kx = cx + x * (radius - knob);
        float ky = cy - y * (radius - knob);
        canvas.drawCircle(kx, ky, knob, fillPaint);
        canvas.drawCircle(kx, ky, knob, strokePaint);
        // A clicked stick's label gains a 3, as in L3 and R3.
        label(canvas, clicked ? text + "3" : text, kx, ky, knob * 0.7f, Color.rgb(245, 245, 245));
    }
}
