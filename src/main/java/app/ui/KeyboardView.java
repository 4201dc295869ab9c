/*
 * Draws an on-screen keyboard as a ViewGroup of KeyView children and turns key presses on them
 * into key events for a host. buildKeys turns rows of ButtonSpec into KeyView children and stores
 * them in rows. onMeasure and onLayout then size and place each child from computeKeyBounds, which
 * must return one bounds array per key in the same row and key order. press and release share the
 * downKeys, pressedKeys and pressedCounts state and report through the onKeyEvent, onKey,
 * onActivity and onReset callbacks. refreshLabels repaints labels and highlights from that state,
 * and setPlatform clears the state with releaseAll before swapping the layout.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;

import animation.DiscoveryProtocol;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Layout depends on two pieces of state, platform and osDetected, and buildKeys must run again
 * whenever either changes, because the key rows are built once and then only relabelled.
 */
public final class KeyboardView extends ViewGroup {

    /**
     * Named actions that auto-repeat while held, checked by isRepeatable against the action's own
     * value. A NamedAction outside this set, such as escape, the F-keys or system_lock_screen,
     * fires once per press.
     */
    public static final Set<String> NAMED_KEYS = SetsKt.setOf(new String[]{
            "backspace",
            "delete",
            "left",
            "right",
            "up",
            "down",
            "space",
            "tab",
            "enter"});

    /**
     * Host callbacks; each one is null-checked before use, so any of them may be left unset.
     * onKeyEvent receives a key name, a down flag and a third flag that every call here passes as
     * FALSE.
     */
    public Function1 onText;
    /**
     * Receives a system action name and the ordered modifier list from activeModifiers when a
     * ComboAction is pressed without fn.
     */
    public Function2 onKey;
    public Function3 onKeyEvent;
    /**
     * Invoked by releaseAll only when some key or modifier state was actually cleared.
     */
    public Function0 onReset;
    /**
     * Invoked once for every press that is accepted, before any key event is sent.
     */
    public Function0 onActivity;

    /**
     * Replaced wholesale by buildKeys; row and key order here is the order computeKeyBounds,
     * onMeasure and onLayout index by.
     */
    public List<List<KeyView>> rows = (List) EmptyList.INSTANCE;
    /**
     * Modifier name to the number of views currently holding it, so the two shift keys can
     * overlap. Entries are removed when they reach zero, so the values left are normally above
     * zero.
     */
    public final LinkedHashMap<String, Integer> pressedCounts = new LinkedHashMap<>();
    /**
     * Views currently down. Adding to or removing from this set is what guards press and release
     * against duplicate calls.
     */
    public final LinkedHashSet<KeyView> downKeys = new LinkedHashSet<>();
    /**
     * View to the key name to report as released, recorded at press time so the release matches
     * the name that was sent as down, even if fn was let go in between.
     */
    public final LinkedHashMap<KeyView, String> pressedKeys = new LinkedHashMap<>();
    /**
     * Toggled on each caps key press and reset only by releaseAll; it affects labels on the
     * default layout and the caps key highlight.
     */
    public boolean capsLock;
    /**
     * False until setPlatform runs; it selects which layout buildKeys builds and tunes gap and
     * text sizes in computeKeyBounds.
     */
    public boolean osDetected;
    public String platform = "macos";

    /**
     * The constructor builds the default layout right away, so rows is filled before the first
     * measure pass.
     */
    public KeyboardView(Context context) {
        super(context);
        // Opaque black, given as an ARGB int.
        setBackgroundColor(0xff000000);
        setClipToPadding(false);
        // Lets separate pointers go to different children, so several keys can be held down at
        // once.
        setMotionEventSplittingEnabled(true);
        buildKeys();
    }

    /**
     * Normalizes the platform name and rebuilds the layout. Unknown or null values become "macos",
     * and "ubuntu" and "win32" are folded into "linux" and "windows".
     */
    public final void setPlatform(String value) {
        // Lower-casing with Locale.ROOT keeps the match independent of the device language.
        String normalized = switch (value == null ? "" : value.toLowerCase(java.util.Locale.ROOT)) {
            case "macos" -> "macos";
            case "linux", "ubuntu" -> "linux";
            case "windows", "win32" -> "windows";
            default -> "macos";
        };
        // The early return needs both conditions, so the first call always rebuilds, even with
        // "macos", which is already the field's default, because it switches to the detected
        // layout.
        if (platform.equals(normalized) && osDetected) {
            return;
        }
        platform = normalized;
        osDetected = true;
        // Held state is cleared first because it holds the old KeyView objects, which buildKeys is
        // about to remove.
        releaseAll();
        buildKeys();
    }

    /**
     * Returns the names of modifiers whose count is above zero, in the order they were first
     * inserted into pressedCounts. The returned set is a view over a fresh map, so later presses
     * do not change it.
     */
    public final Set<String> getHeldKeys() {
        LinkedHashMap<String, Integer> active = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : pressedCounts.entrySet()) {
            if (entry.getValue() > 0) active.put(entry.getKey(), entry.getValue());
        }
        return active.keySet();
    }

    public final Function0 getOnActivity() { return onActivity; }
    public final Function2 getOnKey() { return onKey; }
    public final Function3 getOnKeyEvent() { return onKeyEvent; }
    public final Function0 getOnReset() { return onReset; }
    public final Function1 getOnText() { return onText; }

    public final void setOnActivity(Function0 onActivity) { this.onActivity = onActivity; }
    public final void setOnKey(Function2 onKey) { this.onKey = onKey; }
    public final void setOnKeyEvent(Function3 onKeyEvent) { this.onKeyEvent = onKeyEvent; }
    public final void setOnReset(Function0 onReset) { this.onReset = onReset; }
    public final void setOnText(Function1 onText) { this.onText = onText; }

    /**
     * Returns, for each row and key, an int array of left, top, width and height in this view's
     * coordinates. One layout unit is the width of a weight-1.0 key. Rows are centred horizontally
     * and the block of rows vertically.
     */
    public final ArrayList<List<int[]>> computeKeyBounds(int w, int h) {
        float maxUnits = 0f;
        for (List<KeyView> row : rows) {
            maxUnits = Math.max(maxUnits, totalWidth(row));
        }
        // Guards the division below when rows are empty or all weights are zero.
        if (maxUnits < 1) maxUnits = 1;
        // Padding is the larger of a fixed DensityUtils.dp value and a share of the size. For
        // example, w=1000 gives (int)(0.012*1000)=12, and h=300 gives (int)(0.022*300)=6.
        int padX = Math.max(DensityUtils.dp(this, 5), (int) (0.012f * w));
        int padY = Math.max(DensityUtils.dp(this, 5), (int) (0.022f * h));
        float minUnit = DensityUtils.dp(this, 18);
        int rowCount = rows.size();
        // The unit is the smaller of the width-limited and height-limited sizes, but never below
        // minUnit. For w=1000, h=300, five rows and a widest row of 15 units, with the dp minimums
        // smaller than the shares, that is min(976/15≈65.07, 288/5=57.6)=57.6.
        float unit = Math.max(minUnit,
                Math.min((w - padX * 2) / maxUnits, (float) (h - padY * 2) / (rowCount < 1 ? 1 : rowCount)));
        // The gap scales with the unit and is wider on the detected layout. With unit 57.6 on the
        // default layout, 0.075*57.6≈4.32, unless the dp minimum is larger.
        float gap = Math.max(DensityUtils.dp(this, 2),
                (osDetected ? 0.095f : 0.075f) * unit);
        // Each key is drawn one gap smaller than its slot, split as half a gap on each side. With
        // unit 57.6 and gap 4.32, renderHeight is (int)53.28=53.
        int renderHeight = (int) (unit - gap);
        if (renderHeight < 1) renderHeight = 1;
        float usedHeight = rows.size() * unit;
        // Rows are stacked unit apart and centred vertically. With h=300, five rows use 288, so
        // startTop is 6 and the first top is (int)(6+2.16)=8.
        float startTop = (h - usedHeight) / 2f;
        float halfGap = gap / 2f;
        // top is an int and advances by (int)unit per row, so fractional units are dropped on each
        // row.
        int top = (int) (startTop + halfGap);

        ArrayList<List<int[]>> all = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(rows, 10));
        for (List<KeyView> row : rows) {
            // Each row is centred on its own width, so shorter rows are inset evenly on both
            // sides.
            float rowWidth = totalWidth(row) * unit;
            float startLeft = (w - rowWidth) / 2f;
            float left = startLeft + halfGap;

            // Up and down arrows share one key slot, each taking half of its height.
            Float arrowLeft = null;
            ArrayList<int[]> rowBounds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(row, 10));
            for (KeyView key : row) {
                ButtonSpec spec = key.spec;
                // The key width is its weight times the unit, minus the gap, clamped to at least
                // one pixel.
                int renderWidth = (int) (spec.weight * unit - gap);
                if (renderWidth < 1) renderWidth = 1;
                int[] bounds;

                switch (spec.layoutRole) {
                    case ARROW_TOP:
                        // ARROW_TOP takes the upper half of the slot, less a small split gap. With
                        // renderHeight 53 and a split of 1, the top half is (53-1)/2=26.
                        int arrowGap = Math.max(DensityUtils.dp(this, 1), (int) (gap * 0.45f));
                        int topHalfHeight = (renderHeight - arrowGap) / 2;
                        if (topHalfHeight < 1) topHalfHeight = 1;
                        // Remembers where the up arrow started, so the following down arrow lands
                        // in the same column.
                        arrowLeft = left;
                        bounds = new int[]{(int) left, top, renderWidth, topHalfHeight};
                        // Only ARROW_TOP advances left, and totalWidth skips ARROW_BOTTOM, so the
                        // arrow pair fills one slot.
                        left += spec.weight * unit;
                        break;

                    case ARROW_BOTTOM:
                        int bottomHeightGap = Math.max(DensityUtils.dp(this, 1), (int) (gap * 0.45f));
                        int bottomHalfHeight = (renderHeight - bottomHeightGap) / 2;
                        if (bottomHalfHeight < 1) bottomHalfHeight = 1;
                        // The down arrow sits below the up arrow's half plus the split gap, so
                        // with a top half of 26 and a split of 1 it starts 27 below the row top.
                        // Without a preceding ARROW_TOP it falls back to one slot back from the
                        // current left.
                        bounds = new int[]{
                                (int) (arrowLeft != null ? arrowLeft : left - spec.weight * unit),
                                top + bottomHalfHeight + bottomHeightGap,
                                renderWidth,
                                bottomHalfHeight
                        };
                        break;

                    default:
                        bounds = new int[]{(int) left, top, renderWidth, renderHeight};
                        left += spec.weight * unit;
                        break;
                }

                // Text size is derived from the key's own height, so half-height arrow keys get
                // smaller text.
                int labelHeight = bounds[3];
                int textLength = spec.title.length();

                // Shorter titles get a larger share of the height. For example, a 53 px key titled
                // "tab" (length 3) gets 0.22*53≈11.66, which truncates to 11 before clamping.
                // Function-row keys use a fixed 0.24.
                float ratio;
                if (spec.layoutRole == KeyKind.FUNCTION) {
                    ratio = 0.24f;
                } else if (textLength > 4) {
                    ratio = 0.18f;
                } else if (textLength > 2) {
                    ratio = 0.22f;
                } else {
                    ratio = 0.29f;
                }

                // The ceiling depends on the key role and the layout, and the floor is a fixed
                // DensityUtils.dp value. The computed size is clamped between them in pixels.
                int maxTextSize = DensityUtils.dp(this,
                        spec.layoutRole == KeyKind.FUNCTION ? 13 : osDetected ? 18 : 15);
                int minTextSize = DensityUtils.dp(this, 8);

                // Text size and typeface are set here as a side effect, so every measure and
                // layout pass also restyles the keys.
                key.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        Math.min(maxTextSize, Math.max(minTextSize, (int) (ratio * labelHeight)))
                );
                key.setTypeface(DiscoveryProtocol.mediumTypeface(getContext()));

                // Keys flagged edgeAligned get asymmetric padding that grows with height. All
                // other keys have padding reset to zero, so a reused view does not keep old
                // insets.
                if (spec.edgeAligned) {
                    int horizontalPadding = Math.max(DensityUtils.dp(this, 7), (int) (0.11f * labelHeight));
                    int bottomPadding = Math.max(DensityUtils.dp(this, 7), (int) (labelHeight * 0.10f));
                    key.setPadding(
                            horizontalPadding,
                            DensityUtils.dp(this, 4),
                            DensityUtils.dp(this, 5),
                            bottomPadding
                    );
                } else {
                    key.setPadding(0, 0, 0, 0);
                }

                rowBounds.add(bounds);
            }
            // Rows advance by the full unit, gap included, matching the unit spacing used to
            // centre the block.
            top += (int) unit;
            all.add(rowBounds);
        }
        return all;
    }

    /**
     * Builds a weight-1.0 character key for the default layout. Its title is the unshifted text,
     * and refreshLabels swaps in the shifted text as needed.
     */
    public static ButtonSpec key(String normal, String shifted) {
        return new ButtonSpec(
                normal,
                new CharAction(normal, shifted),
                1.0f,
                null,
                null,
                null,
                null,
                248
        );
    }

    /**
     * Rebuilds every KeyView from scratch for the current osDetected and platform. The default
     * layout has five rows. The detected layout adds a function row on top for six. The rows,
     * labels and layout are refreshed at the end.
     */
    public final void buildKeys() {
        // Old children are dropped first. Any state in downKeys or pressedKeys that still points
        // at them stays unless releaseAll ran, as setPlatform does.
        removeAllViews();

        List<ButtonSpec> numberRow = new ArrayList<>();
        List<ButtonSpec> topRow = new ArrayList<>();
        List<ButtonSpec> homeRow = new ArrayList<>();
        List<ButtonSpec> bottomRow = new ArrayList<>();
        List<ButtonSpec> modifierRow = new ArrayList<>();
        List<List<ButtonSpec>> specRows = new ArrayList<>();

        // The two branches differ in titles, weights and the trailing ButtonSpec argument, and
        // only the detected branch builds a function row.
        if (!osDetected) {
            // Default layout, used until the host platform has been set.
            numberRow.add(specialKey("esc", "escape", 0.82f));
            numberRow.add(key("`", "~")); numberRow.add(key("1", "!")); numberRow.add(key("2", "@")); numberRow.add(key("3", "#"));
            numberRow.add(key("4", "$")); numberRow.add(key("5", "%")); numberRow.add(key("6", "^")); numberRow.add(key("7", "&"));
            numberRow.add(key("8", "*")); numberRow.add(key("9", "(")); numberRow.add(key("0", ")")); numberRow.add(key("-", "_"));
            numberRow.add(key("=", "+")); numberRow.add(specialKey("⌫", "backspace", 1.55f));
            topRow.add(specialKey("tab", "tab", 1.35f));
            topRow.add(key("q", "Q")); topRow.add(key("w", "W")); topRow.add(key("e", "E")); topRow.add(key("r", "R"));
            topRow.add(key("t", "T")); topRow.add(key("y", "Y")); topRow.add(key("u", "U")); topRow.add(key("i", "I"));
            topRow.add(key("o", "O")); topRow.add(key("p", "P")); topRow.add(key("[", "{")); topRow.add(key("]", "}"));
            topRow.add(new ButtonSpec("\\", new CharAction("\\", "|"), 1.2f, null, null, null, null, 248));
            homeRow.add(new ButtonSpec("caps", CapsLockAction.instance, 1.55f, null, null, null, null, 248));
            homeRow.add(key("a", "A")); homeRow.add(key("s", "S")); homeRow.add(key("d", "D")); homeRow.add(key("f", "F"));
            homeRow.add(key("g", "G")); homeRow.add(key("h", "H")); homeRow.add(key("j", "J")); homeRow.add(key("k", "K"));
            homeRow.add(key("l", "L")); homeRow.add(key(";", ":"));
            homeRow.add(key("'", "\""));
            homeRow.add(specialKey("return", "enter", 1.8f));
            bottomRow.add(new ButtonSpec("⇧", new ModifierAction("shift"), 2.0f, null, null, null, null, 248));
            bottomRow.add(key("z", "Z")); bottomRow.add(key("x", "X")); bottomRow.add(key("c", "C")); bottomRow.add(key("v", "V"));
            bottomRow.add(key("b", "B")); bottomRow.add(key("n", "N")); bottomRow.add(key("m", "M"));
            bottomRow.add(key(",", "<")); bottomRow.add(key(".", ">")); bottomRow.add(key("/", "?"));
            bottomRow.add(new ButtonSpec("⇧", new ModifierAction("shift"), 2.0f, null, null, null, null, 248));

            // Non-macOS layouts label the meta key "Super" on linux and "Win" otherwise. The same
            // meta action is sent either way.
            String modifierKey = Intrinsics.areEqual(platform, "linux") ? "Super" : "Win";
            if (Intrinsics.areEqual(platform, "macos")) {
                modifierRow.add(new ButtonSpec("control", new ModifierAction("ctrl"), 1.25f, null, null, null, null, 248));
                modifierRow.add(new ButtonSpec("option ⌥", new ModifierAction("alt"), 1.25f, null, null, null, null, 248));
                modifierRow.add(new ButtonSpec("command ⌘", new ModifierAction("primary"), 1.5f, null, null, null, null, 248));
                modifierRow.add(
                        specialKey("space", "space", osDetected ? 5.0f : 4.6f));
                modifierRow.add(new ButtonSpec("command ⌘", new ModifierAction("primary"), 1.5f, null, null, null, null, 248));
                modifierRow.add(new ButtonSpec("option ⌥", new ModifierAction("alt"), 1.25f, null, null, null, null, 248));
                modifierRow.add(specialKey("←", "left", 1f));
                modifierRow.add(new ButtonSpec("↑", new NamedAction("up"), 0f, KeyKind.ARROW_TOP, null, null, null, 244));
                modifierRow.add(new ButtonSpec("↓", new NamedAction("down"), 0f, KeyKind.ARROW_BOTTOM, null, null, null, 244));
                modifierRow.add(specialKey("→", "right", 1f));
            } else {
                modifierRow.add(new ButtonSpec("Ctrl", new ModifierAction("ctrl"), 1.25f, null, null, null, null, 248));
                modifierRow.add(new ButtonSpec(modifierKey, new ModifierAction("meta"), 1.25f, null, null, null, null, 248));
                modifierRow.add(new ButtonSpec("Alt", new ModifierAction("alt"), 1.25f, null, null, null, null, 248));
                modifierRow.add(
                        specialKey("space", "space", osDetected ? 4.5f : 5.2f));
                modifierRow.add(new ButtonSpec("Alt", new ModifierAction("alt"), 1.25f, null, null, null, null, 248));
                modifierRow.add(new ButtonSpec(modifierKey, new ModifierAction("meta"), 1.25f, null, null, null, null, 248));
                modifierRow.add(new ButtonSpec("Ctrl", new ModifierAction("ctrl"), 1.25f, null, null, null, null, 248));
                modifierRow.add(specialKey("←", "left", 1f));
                modifierRow.add(new ButtonSpec("↑", new NamedAction("up"), 0f, KeyKind.ARROW_TOP, null, null, null, 244));
                modifierRow.add(new ButtonSpec("↓", new NamedAction("down"), 0f, KeyKind.ARROW_BOTTOM, null, null, null, 244));
                modifierRow.add(specialKey("→", "right", 1f));
            }
            // Row order here becomes the top-to-bottom order on screen.
            specRows.add(numberRow); specRows.add(topRow); specRows.add(homeRow); specRows.add(bottomRow); specRows.add(modifierRow);
        } else {
            // System actions of the macOS function row, each with the F-key it stands for.
            Iterable systemKeys = CollectionsKt.listOf(new Triple[]{
                    new Triple(SpecialKey.BRIGHTNESS_DOWN, new Pair("system_brightness_down", "f1"), "Display brightness down"),
                    new Triple(SpecialKey.BRIGHTNESS_UP, new Pair("system_brightness_up", "f2"), "Display brightness up"),
                    new Triple(SpecialKey.MISSION_CONTROL, new Pair("system_mission_control", "f3"), "Mission Control"),
                    new Triple(SpecialKey.SPOTLIGHT, new Pair("system_spotlight", "f4"), "Spotlight"),
                    new Triple(SpecialKey.DICTATION, new Pair("system_dictation", "f5"), "Dictation"),
                    new Triple(SpecialKey.FOCUS, new Pair("system_focus", "f6"), "Focus"),
                    new Triple(SpecialKey.PREVIOUS, new Pair("system_media_previous", "f7"), "Previous track"),
                    new Triple(SpecialKey.PLAY_PAUSE, new Pair("system_media_play_pause", "f8"), "Play or pause"),
                    new Triple(SpecialKey.NEXT, new Pair("system_media_next", "f9"), "Next track"),
                    new Triple(SpecialKey.MUTE, new Pair("system_volume_mute", "f10"), "Mute"),
                    new Triple(SpecialKey.VOLUME_DOWN, new Pair("system_volume_down", "f11"), "Volume down"),
                    new Triple(SpecialKey.VOLUME_UP, new Pair("system_volume_up", "f12"), "Volume up")
            });
            // Both platforms give the function row 14 keys: esc, twelve keys, then del or lock
            // screen.
            List<ButtonSpec> functionRow = CollectionsKt.createListBuilder(10);
            functionRow.add(new ButtonSpec("esc", new NamedAction("escape"), 1.50f, KeyKind.FUNCTION, null, null, null, 224));
            // On macOS the row carries system actions with icons instead of plain F-keys. Any
            // other platform gets F1 to F12 named actions.
            if (!Intrinsics.areEqual(platform, "macos")) {
                for (int n = 1; n <= 12; n++) {
                    functionRow.add(new ButtonSpec(
                            "F" + n,
                            new NamedAction("f" + n),
                            0f,
                            KeyKind.FUNCTION,
                            null,
                            null,
                            null,
                            244
                    ));
                }
                functionRow.add(new ButtonSpec("del", new NamedAction("delete"), 0f, KeyKind.FUNCTION, null, null, null, 244));
            } else {
                // Each entry becomes an untitled key with its icon, the upper-cased F-key name,
                // and the description. Its ComboAction sends the system action normally and the
                // F-key when fn is held.
                for (Triple binding : (Iterable<Triple>) systemKeys) {
                    SpecialKey icon = (SpecialKey) binding.getFirst();
                    Pair shortcut = (Pair) binding.getSecond();
                    String description = (String) binding.getThird();
                    String systemKey = (String) shortcut.getFirst();
                    String standardKey = (String) shortcut.getSecond();
                    functionRow.add(new ButtonSpec(
                            "",
                            new ComboAction(systemKey, standardKey),
                            0f,
                            KeyKind.FUNCTION,
                            icon,
                            standardKey.toUpperCase(java.util.Locale.ROOT),
                            description,
                            20
                    ));
                }
                // Lock screen is a plain named action, so fn has no effect on it.
                functionRow.add(new ButtonSpec("", new NamedAction("system_lock_screen"), 0f, KeyKind.FUNCTION, SpecialKey.LOCK, null, "Lock screen", 84));
            }
            // Finish the row builder; an empty one is replaced by the shared empty instance.
            functionRow = CollectionsKt.build(functionRow);

            // letterKey titles show the shifted symbol above the normal one for non-letters, so
            // refreshLabels leaves these titles unchanged on this layout.
            numberRow.add(letterKey("`", "~")); numberRow.add(letterKey("1", "!")); numberRow.add(letterKey("2", "@")); numberRow.add(letterKey("3", "#"));
            numberRow.add(letterKey("4", "$")); numberRow.add(letterKey("5", "%")); numberRow.add(letterKey("6", "^")); numberRow.add(letterKey("7", "&"));
            numberRow.add(letterKey("8", "*")); numberRow.add(letterKey("9", "(")); numberRow.add(letterKey("0", ")")); numberRow.add(letterKey("-", "_"));
            numberRow.add(letterKey("=", "+"));
            // Labelled "delete" but sends backspace. With fn held, press maps it to delete.
            numberRow.add(new ButtonSpec("delete", new NamedAction("backspace"), 1.5f, null, null, null, null, 232));
            topRow.add(new ButtonSpec("tab", new NamedAction("tab"), 1.5f, null, null, null, null, 232));
            topRow.add(letterKey("q", "Q")); topRow.add(letterKey("w", "W")); topRow.add(letterKey("e", "E")); topRow.add(letterKey("r", "R"));
            topRow.add(letterKey("t", "T")); topRow.add(letterKey("y", "Y")); topRow.add(letterKey("u", "U")); topRow.add(letterKey("i", "I"));
            topRow.add(letterKey("o", "O")); topRow.add(letterKey("p", "P")); topRow.add(letterKey("[", "{")); topRow.add(letterKey("]", "}"));
            topRow.add(letterKey("\\", "|"));
            homeRow.add(new ButtonSpec("caps lock", CapsLockAction.instance, 1.75f, null, null, null, null, 232));
            homeRow.add(letterKey("a", "A")); homeRow.add(letterKey("s", "S")); homeRow.add(letterKey("d", "D")); homeRow.add(letterKey("f", "F")); homeRow.add(letterKey("g", "G"));
            homeRow.add(letterKey("h", "H")); homeRow.add(letterKey("j", "J")); homeRow.add(letterKey("k", "K")); homeRow.add(letterKey("l", "L"));
            homeRow.add(letterKey(";", ":"));
            homeRow.add(letterKey("'", "\""));
            homeRow.add(new ButtonSpec("return", new NamedAction("enter"), 1.75f, null, null, null, null, 232));
            bottomRow.add(new ButtonSpec("shift", new ModifierAction("shift"), 2.25f, null, null, null, null, 232));
            bottomRow.add(letterKey("z", "Z")); bottomRow.add(letterKey("x", "X")); bottomRow.add(letterKey("c", "C")); bottomRow.add(letterKey("v", "V"));
            bottomRow.add(letterKey("b", "B")); bottomRow.add(letterKey("n", "N")); bottomRow.add(letterKey("m", "M"));
            bottomRow.add(letterKey(",", "<")); bottomRow.add(letterKey(".", ">")); bottomRow.add(letterKey("/", "?"));
            bottomRow.add(new ButtonSpec("shift", new ModifierAction("shift"), 2.25f, null, null, null, null, 232));

            String modifierKey = Intrinsics.areEqual(platform, "linux") ? "Super" : "Win";
            if (Intrinsics.areEqual(platform, "macos")) {
                // fn is a modifier that press counts but never reports as a key event; it only
                // changes how other keys map.
                modifierRow.add(new ButtonSpec("fn", new ModifierAction("fn"), 0f, null, null, null, "Function", 124));
                modifierRow.add(new ButtonSpec("⌃\ncontrol", new ModifierAction("ctrl"), 0f, null, null, null, null, 236));
                modifierRow.add(new ButtonSpec("⌥\noption", new ModifierAction("alt"), 0f, null, null, null, null, 236));
                modifierRow.add(new ButtonSpec("⌘\ncommand", new ModifierAction("primary"), 1.25f, null, null, null, null, 232));
                modifierRow.add(new ButtonSpec("", new NamedAction("space"), 5.0f, null, null, null, null, 248));
                modifierRow.add(new ButtonSpec("⌘\ncommand", new ModifierAction("primary"), 1.25f, null, null, null, null, 232));
                modifierRow.add(new ButtonSpec("⌥\noption", new ModifierAction("alt"), 0f, null, null, null, null, 236));
                modifierRow.add(specialKey("←", "left", 1f));
                modifierRow.add(new ButtonSpec("↑", new NamedAction("up"), 0f, KeyKind.ARROW_TOP, null, null, null, 244));
                modifierRow.add(new ButtonSpec("↓", new NamedAction("down"), 0f, KeyKind.ARROW_BOTTOM, null, null, null, 244));
                modifierRow.add(specialKey("→", "right", 1f));
            } else {
                modifierRow.add(new ButtonSpec("Ctrl", new ModifierAction("ctrl"), 0f, null, null, null, null, 236));
                modifierRow.add(new ButtonSpec(modifierKey, new ModifierAction("meta"), 0f, null, null, null, null, 236));
                modifierRow.add(new ButtonSpec("Alt", new ModifierAction("alt"), 0f, null, null, null, null, 236));
                modifierRow.add(new ButtonSpec("", new NamedAction("space"), 5.5f, null, null, null, null, 248));
                modifierRow.add(new ButtonSpec("Alt", new ModifierAction("alt"), 0f, null, null, null, null, 236));
                modifierRow.add(new ButtonSpec(modifierKey, new ModifierAction("meta"), 0f, null, null, null, null, 236));
                modifierRow.add(new ButtonSpec("Ctrl", new ModifierAction("ctrl"), 0f, null, null, null, null, 236));
                modifierRow.add(specialKey("←", "left", 1f));
                modifierRow.add(new ButtonSpec("↑", new NamedAction("up"), 0f, KeyKind.ARROW_TOP, null, null, null, 244));
                modifierRow.add(new ButtonSpec("↓", new NamedAction("down"), 0f, KeyKind.ARROW_BOTTOM, null, null, null, 244));
                modifierRow.add(specialKey("→", "right", 1f));
            }
            // The function row goes first, so it is drawn at the top.
            specRows.add(functionRow);
            specRows.add(numberRow); specRows.add(topRow); specRows.add(homeRow); specRows.add(bottomRow); specRows.add(modifierRow);
        }

        // Children are added in row order, so the child order follows rows.
        ArrayList<List<KeyView>> keyRows = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(specRows, 10));
        for (List<ButtonSpec> rowSpecs : specRows) {
            ArrayList<KeyView> keyRow = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(rowSpecs, 10));
            for (ButtonSpec spec : rowSpecs) {
                KeyView key = new KeyView(this, spec);
                addView(key);
                keyRow.add(key);
            }
            keyRows.add(keyRow);
        }
        // rows must be replaced before refreshLabels and the next measure pass, since both walk
        // it.
        rows = keyRows;
        refreshLabels();
        requestLayout();
    }

    /**
     * For a single letter the title is its capital, so "a" gives "A". Otherwise it is the shifted
     * text over the normal one, so "1" and "!" give "!\n1". The action keeps both values.
     */
    public static ButtonSpec letterKey(String normal, String shifted) {
        String title = normal.length() == 1 && Character.isLetter(normal.charAt(0))
                ? normal.toUpperCase(java.util.Locale.ROOT)
                : shifted + "\n" + normal;
        return new ButtonSpec(
                title,
                new CharAction(normal, shifted),
                1.0f,
                null,
                null,
                null,
                null,
                248
        );
    }

    /**
     * Builds a named-action key whose title and sent key name differ, with a caller-chosen weight.
     */
    public static final ButtonSpec specialKey(String title, String action, float weight) {
        return new ButtonSpec(
                title,
                new NamedAction(action),
                weight,
                null,
                null,
                null,
                null,
                248
        );
    }

    /**
     * Places every child from computeKeyBounds, converting width and height into right and bottom
     * edges. The bounds are recomputed here rather than cached from onMeasure.
     */
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ArrayList<List<int[]>> bounds = computeKeyBounds(right - left, bottom - top);
        int rowIndex = 0;
        for (List<KeyView> row : rows) {
            int keyIndex = 0;
            for (KeyView key : row) {
                // Relies on bounds having the same row and key order as rows, which holds because
                // computeKeyBounds iterates rows in that order.
                int[] b = bounds.get(rowIndex).get(keyIndex++);
                key.layout(b[0], b[1], b[0] + b[2], b[1] + b[3]);
            }
            rowIndex++;
        }
    }

    /**
     * Takes whatever size the parent offers without checking the measure mode, then measures each
     * key exactly to its computed size.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        // Must be called before returning from onMeasure. The size is set before the key bounds
        // are computed from the same width and height.
        setMeasuredDimension(w, h);
        ArrayList<List<int[]>> bounds = computeKeyBounds(w, h);
        int rowIndex = 0;
        for (List<KeyView> row : rows) {
            int keyIndex = 0;
            for (KeyView key : row) {
                int[] b = bounds.get(rowIndex).get(keyIndex++);
                key.measure(
                        View.MeasureSpec.makeMeasureSpec(b[2], View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(b[3], View.MeasureSpec.EXACTLY)
                );
            }
            rowIndex++;
        }
    }

    /**
     * Handles a key going down. A key already in downKeys is ignored, so a repeated down for
     * the same view sends nothing twice.
     */
    public static final void press(KeyboardView keyboard, KeyView key) {
        // Set.add returns false for a key already down, so a duplicate press is dropped before any
        // callback or haptic fires.
        if (!keyboard.downKeys.add(key)) return;
        if (keyboard.onActivity != null) keyboard.onActivity.invoke();
        key.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
        DiscoveryProtocol action = key.spec.action;

        // A modifier only changes counts and highlights. Its down event is sent only on the first
        // of overlapping presses: left shift then right shift sends one shift down, and the count
        // becomes 2.
        if (action instanceof ModifierAction) {
            String value = ((ModifierAction) action).value;
            int count = 0;
            Integer heldCount = keyboard.pressedCounts.get(value);
            if (heldCount != null) {
                count = heldCount.intValue();
            }
            // fn is never reported to the host; it is only tracked in pressedCounts.
            if (count == 0 && !value.equals("fn") && keyboard.onKeyEvent != null) {
                keyboard.onKeyEvent.invoke(value, Boolean.TRUE, Boolean.FALSE);
            }

            Integer currentCount = keyboard.pressedCounts.get(value);
            keyboard.pressedCounts.put(value, (currentCount != null ? currentCount.intValue() : 0) + 1);
            // Modifier changes can change labels, such as shift on the default layout, and
            // highlights, so the keys are relabelled at once.
            keyboard.refreshLabels();
            return;
        }

        // Caps lock toggles on every press and always sends a capslock down. Its release is
        // recorded in pressedKeys, so a matching up follows.
        if (Intrinsics.areEqual(action, CapsLockAction.instance)) {
            keyboard.capsLock = !keyboard.capsLock;
            String value = "capslock";
            keyboard.pressedKeys.put(key, value);
            if (keyboard.onKeyEvent != null) keyboard.onKeyEvent.invoke(value, Boolean.TRUE, Boolean.FALSE);
            keyboard.refreshLabels();
            return;
        }

        // A snapshot of held modifiers taken after the modifier and caps branches have returned,
        // so it reflects earlier presses only.
        Set<String> held = keyboard.getHeldKeys();
        String releaseValue = null;

        // The unshifted character is sent even when shift or caps is active.
        if (action instanceof CharAction) {
            String normal = ((CharAction) action).normal;
            if (keyboard.onKeyEvent != null) keyboard.onKeyEvent.invoke(normal, Boolean.TRUE, Boolean.FALSE);
            releaseValue = normal;

        } else if (action instanceof NamedAction) {
            // The pair's second element carries the held set, minus fn when a mapping applied.
            // Only the first element, the key name, is used below.
            Pair mappedPair;
            String actionValue = ((NamedAction) action).value;

            // With fn held, navigation keys map to paging/line keys and fn leaves the held set.
            if (held.contains("fn")) {
                String fnKey = null;
                switch (actionValue) {
                    case "up":
                        fnKey = "pageup";
                        break;
                    case "down":
                        fnKey = "pagedown";
                        break;
                    case "left":
                        fnKey = "home";
                        break;
                    case "right":
                        fnKey = "end";
                        break;
                    case "backspace":
                        fnKey = "delete";
                        break;
                }

                // fn+up gives pageup, fn+down gives pagedown, fn+left gives home, fn+right gives
                // end, and fn+backspace gives delete. Other named keys pass through unchanged even
                // with fn held.
                if (fnKey != null) {
                    // Copies the held set without its first "fn" entry, keeping the insertion
                    // order of the rest.
                    LinkedHashSet<String> filteredHeld = new LinkedHashSet<>(MapsKt.mapCapacity(held.size()));
                    boolean removed = false;

                    for (String item : held) {
                        boolean keep = true;
                        if (!removed && Intrinsics.areEqual(item, "fn")) {
                            removed = true;
                            keep = false;
                        }
                        if (keep) {
                            filteredHeld.add(item);
                        }
                    }
                    mappedPair = new Pair(fnKey, filteredHeld);
                } else {
                    mappedPair = new Pair(actionValue, held);
                }
            } else {
                mappedPair = new Pair(actionValue, held);
            }

            // The mapped name is both sent now and stored for release, so fn+up sends pageup down
            // and later pageup up.
            Object mapped = mappedPair.getFirst();
            if (keyboard.onKeyEvent != null) keyboard.onKeyEvent.invoke(mapped, Boolean.TRUE, Boolean.FALSE);
            releaseValue = (String) mapped;

        } else if (action instanceof ComboAction) {
            // With fn held a combo key acts as its F-key and gets a matching release. Without fn
            // it fires onKey once and records no release, so release sends nothing.
            if (held.contains("fn")) {
                if (keyboard.onKeyEvent != null) keyboard.onKeyEvent.invoke(((ComboAction) action).standardKey, Boolean.TRUE, Boolean.FALSE);
                releaseValue = ((ComboAction) action).standardKey;
            } else if (keyboard.onKey != null) {
                // Modifiers are passed in the fixed order produced by activeModifiers, not in
                // press order.
                keyboard.onKey.invoke(((ComboAction) action).systemKey, activeModifiers(held));
            }
        } else if (!(action instanceof ModifierAction) &&
                !Intrinsics.areEqual(action, CapsLockAction.instance)) {
            throw new androidx.fragment.app.UnreachableBranchException(2);
        }

        // Only keys with a recorded name produce an up event on release.
        if (releaseValue != null) {
            keyboard.pressedKeys.put(key, releaseValue);
        }

        // Repeat is decided on the action's own value, so fn+up (sent as pageup) still repeats
        // because "up" is in NAMED_KEYS. The first repeat is scheduled 420 ms after the press.
        if (isRepeatable(action)) {
            key.postDelayed(key.repeatRunnable, 420L);
        }
    }

    /**
     * Handles a key going up. Keys not in downKeys are ignored, which covers a release after
     * releaseAll has already cleared them.
     */
    public static final void release(KeyboardView keyboard, KeyView key) {
        // Releases of keys never pressed, or already cleared by releaseAll, are ignored here.
        if (!keyboard.downKeys.remove(key)) return;
        // Cancels any pending repeat for this key before anything else, so a quick tap never
        // repeats.
        key.removeCallbacks(key.repeatRunnable);
        DiscoveryProtocol action = key.spec.action;

        if (action instanceof ModifierAction) {
            String value = ((ModifierAction) action).value;
            // The count is lowered but never below zero. Only the last release of a modifier sends
            // its up event and removes the entry, so overlapping shifts send one shift up.
            int current = keyboard.pressedCounts.containsKey(value) ? keyboard.pressedCounts.get(value) : 0;
            current = Math.max(0, current - 1);

            if (current == 0) {
                keyboard.pressedCounts.remove(value);
                if (!value.equals("fn") && keyboard.onKeyEvent != null) {
                    keyboard.onKeyEvent.invoke(value, Boolean.FALSE, Boolean.FALSE);
                }
            } else {
                keyboard.pressedCounts.put(value, current);
            }
            keyboard.refreshLabels();
            return;
        }

        // Removing the mapping and sending its stored name keeps the up event the same as the down
        // that was sent, even if modifiers changed meanwhile.
        String mapped = keyboard.pressedKeys.remove(key);
        if (mapped != null && keyboard.onKeyEvent != null) {
            keyboard.onKeyEvent.invoke(mapped, Boolean.FALSE, Boolean.FALSE);
        }
    }

    /**
     * Drops all pressed state without sending any up events for keys that are still down; onReset
     * is the host's only signal.
     */
    public final void releaseAll() {
        // Caps lock alone does not count. With caps on and nothing held, onReset is not called,
        // although capsLock is still cleared below.
        boolean hadVisibleState = !downKeys.isEmpty() || !pressedCounts.isEmpty() || !pressedKeys.isEmpty();
        if (hadVisibleState && onReset != null) {
            onReset.invoke();
        }
        // Iterates over a copy so the repeat cancellation is not tied to downKeys, which is
        // cleared right after.
        for (KeyView key : CollectionsKt.toList(downKeys)) key.removeCallbacks(key.repeatRunnable);
        downKeys.clear();
        pressedKeys.clear();
        pressedCounts.clear();
        // Caps lock is cleared along with the rest, so the caps key highlight turns off in the
        // refresh below.
        capsLock = false;
        refreshLabels();
    }

    /**
     * Walks every key and sets its highlight and, for character keys on the default layout, its
     * visible text from the held modifiers and capsLock.
     */
    public final void refreshLabels() {
        Set<String> held = getHeldKeys();
        // Shift is read from pressedCounts, so either shift key being held counts.
        boolean shiftHeld = held.contains("shift");

        ArrayList<KeyView> allKeys = new ArrayList<>();
        for (List<KeyView> row : rows) {
            CollectionsKt.addAll(allKeys, row);
        }

        for (KeyView key : allKeys) {
            DiscoveryProtocol action = key.spec.action;

            // Modifier keys are highlighted while their name is held, so both shift keys light up
            // together.
            if (action instanceof ModifierAction) {
                key.updateBackground(held.contains(((ModifierAction) action).value));
            } else if (Intrinsics.areEqual(action, CapsLockAction.instance)) {
                key.updateBackground(capsLock);
            } else if (action instanceof CharAction) {
                // Detected-layout titles already show both symbols, so they never change.
                if (osDetected) {
                    key.setText(key.spec.title);
                } else {
                    String normal = ((CharAction) action).normal;
                    boolean isLetter = normal.length() == 1 && Character.isLetter(normal.charAt(0));
                    boolean isUpperCase = capsLock && isLetter;

                    // Shift and caps cancel out for letters only. Caps on with shift shows "a".
                    // Caps alone shows "A". Caps on a digit key still shows "1" unless shift is
                    // held.
                    if (shiftHeld ^ isUpperCase) {
                        key.setText(((CharAction) action).shifted);
                    } else {
                        key.setText(key.spec.title);
                    }
                }
                key.updateBackground(false);
            } else {
                key.updateBackground(false);
            }
        }
    }

    /**
     * Sums key weights in layout units. ARROW_BOTTOM is left out because it shares the up arrow's
     * slot, so an arrow pair costs one weight.
     */
    public static final float totalWidth(List<KeyView> row) {
        double total = 0.0;
        for (KeyView key : row) {
            total += key.spec.layoutRole == KeyKind.ARROW_BOTTOM ?
                    0.0 :
                    key.spec.weight;
        }
        return (float) total;
    }

    /**
     * Character keys and the named keys in NAMED_KEYS repeat. Combo, modifier and caps lock
     * actions do not.
     */
    public static boolean isRepeatable(DiscoveryProtocol action) {
        if (action instanceof CharAction) {
            return true;
        }
        if (action instanceof NamedAction) {
            String value = ((NamedAction) action).value;
            Set<String> set = NAMED_KEYS;
            return set.contains(value);
        }
        if (action instanceof ComboAction) {
            return false;
        }
        if (action instanceof ModifierAction) {
            return false;
        }
        if (Intrinsics.areEqual(action, CapsLockAction.instance)) {
            return false;
        }
        throw new androidx.fragment.app.UnreachableBranchException(2);
    }

    /**
     * Filters the held set into a fixed order, so held {shift, ctrl} gives [ctrl, shift]. Held
     * names outside the six listed are dropped.
     */
    public static ArrayList<String> activeModifiers(Set<String> held) {
        ArrayList<String> values = new ArrayList<>();
        String[] orderedValues = new String[]{"fn", "ctrl", "alt", "shift", "primary", "meta"};

        for (String value : (List<String>) CollectionsKt.listOf(orderedValues)) {
            if (held.contains(value)) {
                values.add(value);
            }
        }

        return values;
    }

    // KeyView draws its icons through these names.
    public static void drawCircle(Paint paint, Canvas canvas, RectF bounds, float x, float y, float radius, boolean fill) {
        // Forwards unchanged, so these names and the relative versions draw the same way.
        drawRelativeCircle(paint, canvas, bounds, x, y, radius, fill);
    }

    public static void drawRoundRect(Paint paint, Canvas canvas, RectF bounds, float x, float y, float width, float height,
            float radius, boolean fill) {
        drawRelativeRoundRect(paint, canvas, bounds, x, y, width, height, radius, fill);
    }

    // Coordinates and sizes below are fractions of the given bounds.
    public static final void drawRelativeCircle(Paint paint, Canvas canvas, RectF bounds, float x, float y,
            float radius, boolean fill) {
        // Style is set on the shared Paint each call, so callers never see a style left over from
        // a previous shape.
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawCircle(
                androidx.fragment.app.SharedSteps.xAtFraction(bounds, x, bounds.left),
                androidx.fragment.app.SharedSteps.yAtFraction(bounds, y, bounds.top),
                bounds.width() * radius,
                paint
        );
    }

    /**
     * Draws a polyline through points given as fractions of bounds and returns early when there
     * are none. With bounds at (10, 20), sized 100 by 40, the point (0.5, 0.25) maps to (60, 30).
     */
    public static final void drawPath(Path path, Paint paint, Canvas canvas, RectF bounds, Pair[] points,
            boolean close, boolean fill) {
        if (points.length == 0) {
            return;
        }
        // The passed Path is reset, so whatever it held before is discarded.
        path.reset();
        // Each point's first value is the x fraction of the width and its second value is the y
        // fraction of the height, offset by the bounds' left and top.
        float startX = bounds.width() * ((Number) points[0].getFirst()).floatValue() + bounds.left;
        float startY = ((Number) points[0].getSecond()).floatValue();
        path.moveTo(startX, bounds.height() * startY + bounds.top);
        // count is every point after the first. With three points it is 2, and the loop below
        // takes indices 1 and 2.
        int count = Math.max(points.length - 1, 0);
        if (count < 0) {
            String message = androidx.fragment.app.SharedSteps.concat("Requested element count ", count, " is less than zero.");
            throw new IllegalArgumentException(message.toString());
        }

        // Every point after the first one, taken from the end of the array.
        Iterable<Pair> rest;
        // A single point yields an empty tail, so only the moveTo is recorded.
        if (count == 0) {
            rest = (Iterable) EmptyList.INSTANCE;
        } else if (count >= points.length) {
            rest = ArraysKt.toList(points);
        } else if (count == 1) {
            rest = CollectionsKt.listOf(points[points.length - 1]);
        } else {
            ArrayList<Pair> tail = new ArrayList<>(count);
            for (int index = points.length - count; index < points.length; index++) {
                tail.add(points[index]);
            }
            rest = tail;
        }
        for (Pair point : rest) {
            float x = bounds.width() * ((Number) point.getFirst()).floatValue() + bounds.left;
            float y = ((Number) point.getSecond()).floatValue();
            path.lineTo(x, bounds.height() * y + bounds.top);
        }
        // Closing adds a segment back to the first point, which matters for stroked outlines.
        if (close) {
            path.close();
        }
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }

    /**
     * Draws a rounded rectangle whose corners are fractions of bounds, with both corner radii
     * scaled by the width. For bounds 100 wide, radius 0.1 gives 10-pixel corners.
     */
    public static final void drawRelativeRoundRect(Paint paint, Canvas canvas, RectF bounds, float x, float y,
            float width, float height, float radius, boolean fill) {
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawRoundRect(
                new RectF(
                        androidx.fragment.app.SharedSteps.xAtFraction(bounds, x, bounds.left),
                        androidx.fragment.app.SharedSteps.yAtFraction(bounds, y, bounds.top),
                        androidx.fragment.app.SharedSteps.xAtFraction(bounds, x + width, bounds.left),
                        androidx.fragment.app.SharedSteps.yAtFraction(bounds, y + height, bounds.top)
                ),
                bounds.width() * radius,
                bounds.width() * radius,
                paint
        );
    }
}
