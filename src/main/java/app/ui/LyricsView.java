/*
 * Full-screen lyrics display that shows five lines of synced lyrics around the current playback
 * position over dimmed album artwork. bind stores new lyrics and playback state, feeds the
 * position into a ValueRamp clock, and requests artwork when its asset id changes. updateLyrics
 * then either shows a loading panel, fixed fallback text, or a window of lyric lines centred on
 * the line whose start time was last reached, animating when that line changes. A TimedRunnable is
 * posted on the main handler while the view is attached.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvovan.controlpad.model.LyricLine;
import com.ralvovan.controlpad.model.LyricsState;
import com.ralvovan.controlpad.model.MusicState;

import animation.DiscoveryProtocol;
import widget.LyricLineView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

public final class LyricsView extends FrameLayout implements PointerMoveListener {
    public final DesktopClient client;
    public final ImageView artworkView;
    public final View scrim;
    public final TextView titleView;
    public final TextView artistView;
    /**
     * Exactly five LyricLineView slots; updateLyrics places the current lyric in the middle slot
     * and relies on the fallback message list also having five entries.
     */
    public final ArrayList lineViews;
    public final LinearLayout linesContainer;
    public final ProgressBar spinner;
    public final TextView statusView;
    public final MainActionRunner onClose;
    public LyricsState lyrics;
    /**
     * Estimates the playback position between bind calls from the last position, duration and
     * playing flag.
     */
    public final ValueRamp clock;
    public String artworkAssetId;
    /**
     * Title, artist and duration joined with "|"; a change means a new track.
     */
    public String lastTrackKey;
    /**
     * Index of the lyric line shown as current, or -1 when none has been shown for this track; -1
     * suppresses the line-change animation.
     */
    public int currentLine;
    public final Handler handler;
    public final androidx.activity.TimedRunnable refreshTask;

    public LyricsView(Context context, DesktopClient desktopClient, MainActionRunner runner) {
        super(context);
        boolean tablet;
        client = desktopClient;
        onClose = runner;
        artworkView = new ImageView(context);
        scrim = new View(context);
        titleView = new TextView(context);
        artistView = new TextView(context);
        // The five slots are created once and reused; their text and style are rewritten on every
        // updateLyrics.
        ArrayList lines = new ArrayList(5);
        for (int index = 0; index < 5; index++) {
            lines.add(new LyricLineView(context, null));
        }
        lineViews = lines;
        linesContainer = new LinearLayout(context);
        spinner = new ProgressBar(context);
        statusView = new TextView(context);
        lyrics = new LyricsState();
        new MusicState();
        clock = new ValueRamp();
        lastTrackKey = "";
        currentLine = -1;
        handler = new Handler(Looper.getMainLooper());
        refreshTask = new androidx.activity.TimedRunnable(12, this);
        tablet = UiStyle.isTablet(context);
        setBackgroundColor(Color.BLACK);
        artworkView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Artwork is drawn at 34% opacity and the scrim above it adds a further black layer,
        // keeping text readable over bright covers.
        artworkView.setAlpha(0.34f);
        addView(artworkView, new LayoutParams(-1, -1));
        scrim.setBackgroundColor(Color.argb(184, 0, 0, 0));
        addView(scrim, new LayoutParams(-1, -1));
        IconButton closeButton = new IconButton(context, "close", false, "Close lyrics", new g3.LyricsCloseAction(3, this));
        LayoutParams closeParams = new LayoutParams(UiStyle.viewDpToPx(this, tablet ? 52 : 44), UiStyle.viewDpToPx(this, tablet ? 52 : 44), 8388659);
        closeParams.leftMargin = UiStyle.viewDpToPx(this, tablet ? 28 : 18);
        closeParams.topMargin = UiStyle.viewDpToPx(this, tablet ? 20 : 12);
        addView(closeButton, closeParams);

        TextView titleView = this.titleView;
        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(1);
        titleLayout.setGravity(17);
        titleView.setTextSize(tablet ? 22.0f : 16.0f);
        titleView.setTextColor(-1);
        titleView.setTypeface(DiscoveryProtocol.mediumTypeface(context));
        titleView.setGravity(17);
        TextView artistView = this.artistView;
        artistView.setTextSize(tablet ? 15.0f : 11.0f);
        artistView.setTextColor(Color.rgb(168, 171, 173));
        artistView.setTypeface(DiscoveryProtocol.mediumTypeface(context));
        artistView.setGravity(17);
        titleLayout.addView(this.titleView);
        titleLayout.addView(this.artistView);
        LayoutParams titleParams = new LayoutParams(tablet ? UiStyle.viewDpToPx(this, 520) : UiStyle.viewDpToPx(this, 320), -2, 49);
        titleParams.topMargin = UiStyle.viewDpToPx(this, tablet ? 22 : 14);
        addView(titleLayout, titleParams);
        LinearLayout linesContainer = this.linesContainer;
        linesContainer.setOrientation(1);
        linesContainer.setGravity(17);
        Iterator it = lineViews.iterator();
        while (it.hasNext()) {
            LyricLineView line = (LyricLineView) it.next();
            line.setGravity(17);
            line.setMaxLines(2);
            line.setIncludeFontPadding(false);
            line.setLineSpacing(0.0f, 0.94f);
            // Height 0 with weight 1 splits the container into five equal rows, whatever their
            // text length.
            linesContainer.addView(line, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        }
        LayoutParams linesContainerParams = new LayoutParams(-1, -1, 17);
        linesContainerParams.leftMargin = UiStyle.viewDpToPx(this, tablet ? 90 : 42);
        linesContainerParams.rightMargin = UiStyle.viewDpToPx(this, tablet ? 90 : 42);
        linesContainerParams.topMargin = UiStyle.viewDpToPx(this, tablet ? 90 : 64);
        linesContainerParams.bottomMargin = UiStyle.viewDpToPx(this, tablet ? 42 : 24);
        addView(this.linesContainer, linesContainerParams);

        LinearLayout fallbackView = new LinearLayout(context);
        fallbackView.setOrientation(1);
        fallbackView.setGravity(17);
        ProgressBar spinnerChild = this.spinner;
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(UiStyle.viewDpToPx(fallbackView, 36), UiStyle.viewDpToPx(fallbackView, 36));
        fallbackView.addView(spinnerChild, spinnerParams);
        TextView statusView = this.statusView;
        statusView.setTextSize(28.0f);
        statusView.setTextColor(-1);
        statusView.setTypeface(DiscoveryProtocol.mediumTypeface(context));
        statusView.setGravity(17);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-2, -2);
        statusParams.topMargin = UiStyle.viewDpToPx(fallbackView, 14);
        fallbackView.addView(this.statusView, statusParams);
        TextView hintView = new TextView(context);
        hintView.setText("Searching synced lyric sources");
        hintView.setTextSize(16.0f);
        hintView.setTypeface(DiscoveryProtocol.mediumTypeface(context));
        hintView.setTextColor(Color.rgb(168, 171, 173));
        hintView.setGravity(17);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(-2, -2);
        descParams.topMargin = UiStyle.viewDpToPx(fallbackView, 14);
        fallbackView.addView(hintView, descParams);
        // The loading and status panel starts hidden; updateLyrics finds it again through the
        // "lyric-status" tag.
        fallbackView.setVisibility(8);
        fallbackView.setTag("lyric-status");
        addView(fallbackView, new LayoutParams(-2, -2, 17));
    }

    @Override
    public final void onMove(int left, int right, int bottom) {
        // Takes the left, right and bottom insets as padding and always leaves the top at 0.
        setPadding(left, 0, right, bottom);
    }

    /**
     * Picks a minimum and maximum text size in sp from device class and focus. A tablet shorter
     * than 700dp uses the phone sizes, 28/36 focused and 17/25 otherwise, while taller tablets use
     * 32/50 and 22/34.
     */
    public final void applyLineStyle(LyricLineView line, boolean focused) {
        Context context = this.getContext();
        boolean tablet = UiStyle.isTablet(context);
        int screenHeightDp = this.getContext().getResources().getConfiguration().screenHeightDp;
        boolean shortViewport = tablet && screenHeightDp < 700;
        LyricTextSizing sizing;
        if (shortViewport && focused) {
            sizing = new LyricTextSizing(28, 36);
        } else if (shortViewport) {
            sizing = new LyricTextSizing(17, 25);
        } else if (tablet && focused) {
            sizing = new LyricTextSizing(32, 50);
        } else if (tablet) {
            sizing = new LyricTextSizing(22, 34);
        } else if (focused) {
            sizing = new LyricTextSizing(28, 36);
        } else {
            sizing = new LyricTextSizing(17, 25);
        }
        int min = sizing.minimumSp;
        int max = sizing.maximumSp;
        // Packs both sizes into one tag so unchanged lines skip the resize.
        int nextTag = 0x1000000 | (min << 12) | max;
        if (Objects.equals(line.getTag(), Integer.valueOf(nextTag))) {
            return;
        }
        line.setTag(Integer.valueOf(nextTag));
        DiscoveryProtocol.applyTextSize(line, min, max);
    }

    public final void updateLyrics() {
        View statusPanel = this.findViewWithTag("lyric-status");

        boolean available = lyrics.isAvailable();
        // Sets visibility for the available case first; the branches below override it when lyrics
        // are not available.
        statusPanel.setVisibility((available ^ true) ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the line rows in the layout while hidden.
        linesContainer.setVisibility((available ^ true) ? View.INVISIBLE : View.VISIBLE);
        if (!available) {
            // A "loading" status shows the spinner panel; any other unavailable status falls
            // through to the fixed messages.
            if (Objects.equals(lyrics.getStatus(), "loading")) {
                statusPanel.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);
                statusView.setText("Finding lyrics");
                linesContainer.setVisibility(View.INVISIBLE);
                return;
            }
            statusPanel.setVisibility(View.GONE);
            linesContainer.setVisibility(View.VISIBLE);
            // Five messages, one per slot; slots whose text is empty get alpha 0 below.
            List messages = Arrays.asList("Lyrics unavailable", "Add synced .lrc files on desktop", "WingDeck will animate them here", "", "");

            int index = 0;
            for (Object item : lineViews) {
                int nextIndex = index + 1;
                LyricLineView line = (LyricLineView) item;
                line.setText((CharSequence) messages.get(index));
                applyLineStyle(line, index == 0);
                Context context = getContext();
                line.setTypeface(DiscoveryProtocol.mediumTypeface(context));
                // First message is white, the second white at alpha 107, the rest at alpha 56,
                // matching the dimming used for real lyrics.
                line.setTextColor(index == 0 ? -1 : Color.argb(index == 1 ? 107 : 56, 255, 255, 255));
                CharSequence text = line.getText();
                line.setAlpha(text.length() == 0 ? 0.0f : 1.0f);
                index = nextIndex;
            }
            return;
        }

        // Position comes from the clock rather than the last bind, so lines advance between
        // playback updates.
        long elapsed = this.clock.positionAt(SystemClock.elapsedRealtime());
        List lines = lyrics.getLines();
        // Walks backwards from the end and stops at the first line whose start time has been
        // reached; nextIndex() after previous() is that line's own index. A line starting exactly
        // at the position counts as started.
        ListIterator iterator = lines.listIterator(lines.size());
        int lastStarted = -1;
        while (true) {
            if (iterator.hasPrevious()) {
                Object it = iterator.previous();
                if (((LyricLine) it).getStartMs() <= elapsed) {
                    lastStarted = iterator.nextIndex();
                    break;
                }
            } else {
                break;
            }
        }
        int currentIndex = lastStarted;
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        int slot = 0;
        for (Object item : lineViews) {
            int nextSlot = slot + 1;
            LyricLineView line = (LyricLineView) item;
            int lineIndex = (slot + currentIndex) - 2;
            line.setText(lineIndex < 0 || lineIndex >= lyrics.getLines().size() ? "" : ((LyricLine) lyrics.getLines().get(lineIndex)).getText());
            int diff = Math.abs(lineIndex - currentIndex);
            applyLineStyle(line, lineIndex == currentIndex);
            Context context = getContext();
            line.setTypeface(DiscoveryProtocol.mediumTypeface(context));
            // Current line white; lines one away get alpha 107 and lines two away alpha 56.
            line.setTextColor(lineIndex == currentIndex ? -1 : Color.argb(diff == 1 ? 107 : 56, 255, 255, 255));
            CharSequence text = line.getText();
            line.setAlpha(text.length() == 0 ? 0.0f : 1.0f);
            slot = nextSlot;
        }
        // Animates only on a real change after a line was already shown: the container jumps to
        // 0.76 alpha shifted 10dp down when moving forward (up when moving back) and eases back
        // over 260ms. Cancelling first restarts it cleanly on quick changes.
        if (currentIndex != currentLine && currentLine >= 0) {
            linesContainer.animate().cancel();
            linesContainer.setAlpha(0.76f);
            linesContainer.setTranslationY(UiStyle.viewDpToPx(this, currentIndex > currentLine ? 10 : -10));
            linesContainer.animate().alpha(1.0f).translationY(0.0f).setDuration(260L).start();
        }
        currentLine = currentIndex;
    }

    /**
     * A null title shows as "Now Playing" and a null artist as empty text.
     */
    public final void bind(LyricsState state, MusicState playback) {
        lyrics = state;
        String title = playback.getTitle();
        if (title == null) {
            title = "Now Playing";
        }
        titleView.setText(title);
        String artist = playback.getArtist();
        if (artist == null) {
            artist = "";
        }
        artistView.setText(artist);
        // Artwork is requested only when the asset id changes to a non-null value; the stored id
        // is updated even when null, so repeated nulls send nothing.
        if (!Objects.equals(artworkAssetId, playback.getArtworkAssetId())) {
            artworkAssetId = playback.getArtworkAssetId();
            String assetId = playback.getArtworkAssetId();
            if (assetId != null) {
                client.requestAsset(assetId, new AssetCallback(this, 2, assetId));
            }
        }
        // The key uses the raw values, so a missing title or artist appears as "null"; for example
        // "Song|Band|215000".
        StringBuilder sb = new StringBuilder().append(playback.getTitle()).append('|').append(playback.getArtist()).append('|');
        Long durationMs = playback.getDurationMs();
        String key = sb.append(durationMs).toString();
        ValueRamp rampState = clock;
        Long positionMs = playback.getPositionMs();
        Long durationMs2 = playback.getDurationMs();
        boolean isPlaying = playback.isPlaying();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        rampState.update(key, positionMs, durationMs2, isPlaying, elapsedRealtime);
        // A new track resets currentLine so its first line appears without the change animation.
        if (!key.equals(lastTrackKey)) {
            currentLine = -1;
        }
        lastTrackKey = key;
        updateLyrics();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting keeps at most one refresh task queued if the view is attached
        // again.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    @Override
    public final void onDetachedFromWindow() {
        handler.removeCallbacks(refreshTask);
        super.onDetachedFromWindow();
    }
}
