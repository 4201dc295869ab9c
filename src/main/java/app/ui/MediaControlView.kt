/*
 * Builds a now-playing screen with two halves. Cropped artwork under a shade sits on one side. The
 * other side holds a centred column with artist and title, a progress bar with elapsed and
 * remaining times, previous/play/next buttons and a volume panel. A lyrics button sits over the
 * top-right corner. init creates the views once. applyLayout then resizes and restyles them when
 * the size or insets change, and onLayout shifts the column vertically to keep it inside the
 * usable height. While attached, progressTick is posted on the main-thread handler and an artwork
 * request is started; detaching removes both.
 */
package app.ui

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.core.PendingAction
import animation.DiscoveryProtocol.monoTypeface as fontMono
import animation.DiscoveryProtocol.regularTypeface as fontRegular
import app.util.styleText
import app.ui.UiStyle.accentGreen
import app.ui.UiStyle.isTablet
import app.ui.UiStyle.viewDpToPx
import com.ralvovan.controlpad.MainActivity

/**
 * The artwork fills the left half and the controls column the right half. Sizes come from the view
 * size and the rightInset/bottomInset given to onMove.
 */
class MediaControlView(
    activity: MainActivity,
    @JvmField
    val client: DesktopClient,
    @JvmField
    val openLyrics: MainActionRunner,
    @JvmField
    val commandHandler: ControlCallbacks,
) : FrameLayout(activity), PointerMoveListener {
    /**
     * updateProgress samples this at SystemClock.elapsedRealtime, so its positions are read
     * against that clock.
     */
    @JvmField
    val progressClock = ValueRamp()
    /**
     * Bound to the main looper; it runs progressTick and holds pendingLoad until detach removes
     * them.
     */
    @JvmField
    val handler = Handler(Looper.getMainLooper())
    /**
     * Set only by onMove; both insets feed the layout key, the column and lyrics margins, and
     * controlsBottom.
     */
    var rightInset = 0
    var bottomInset = 0

    val artContainer = FrameLayout(activity)
    val controlsContainer = FrameLayout(activity)
    @JvmField
    val artView = ImageView(activity)
    @JvmField
    val titleView = TextView(activity)
    @JvmField
    val artistView = TextView(activity)
    val elapsedView = TextView(activity)
    val remainingView = TextView(activity)
    val progressBar = ProgressBarView(accentGreen, activity)
    @JvmField
    val volumeBar = ProgressBarView(Color.WHITE, activity)
    @JvmField
    val volumeLabel = TextView(activity)
    val progressRow = LinearLayout(activity)
    val volumeControls = FrameLayout(activity)
    val controlsColumn = LinearLayout(activity)

    /**
     * Each button passes this view and an index to MediaKeyAction: 0 previous, 1 play/pause, 2
     * next, 3 volume down, 4 mute, 5 volume up, 6 lyrics.
     */
    @JvmField
    val playButton = IconButton(activity, "play", true, "Play or pause", MediaKeyAction(this, 1))
    val prevButton = IconButton(activity, "previous", false, "Previous track", MediaKeyAction(this, 0))
    val nextButton = IconButton(activity, "next", false, "Next track", MediaKeyAction(this, 2))
    val volumeDownButton = IconButton(activity, "volume-down", false, "Volume down", MediaKeyAction(this, 3))
    val muteButton = IconButton(activity, "volume-mute", false, "Mute", MediaKeyAction(this, 4))
    val volumeUpButton = IconButton(activity, "volume-up", false, "Volume up", MediaKeyAction(this, 5))
    val lyricsButton = IconButton(activity, "lyrics", false, "Lyrics", MediaKeyAction(this, 6))
    /**
     * The preferred vertical shift chosen by applyLayout; onLayout uses it only when the column
     * still fits.
     */
    var translationOffset = 0
    @JvmField
    var durationMs = 0L
    /**
     * artUrl is the wanted image, loadedArtUrl the one shown, and pendingArtUrl the one requested
     * but not yet delivered; loadArtwork compares all three.
     */
    @JvmField
    var artUrl: String? = null
    @JvmField
    var loadedArtUrl: String? = null
    @JvmField
    var pendingArtUrl: String? = null
    @JvmField
    var pendingLoad: PendingAction? = null
    @JvmField
    var artRetryCount = 0
    /**
     * Height kept clear at the bottom, computed in applyLayout and used by onLayout as the lower
     * limit for the column.
     */
    var controlsBottom = 0
    /**
     * Reset to MIN_VALUE so the next applyLayout recomputes. Positive sizes and non-negative
     * insets XOR to a non-negative key, so they never equal this value.
     */
    var lastLayoutKey = Long.MIN_VALUE
    val progressTick = LayoutRunnable(14, this)

    init {
        setBackgroundColor(Color.BLACK)
        artContainer.setBackgroundColor(Color.BLACK)
        artView.scaleType = ImageView.ScaleType.CENTER_CROP
        artContainer.addView(artView, LayoutParams(-1, -1))
        // Added after artView, so the shade is drawn over the artwork.
        artContainer.addView(ShadeView(activity), LayoutParams(-1, -1))
        addView(artContainer)
        controlsContainer.setBackgroundColor(Color.BLACK)
        addView(controlsContainer)

        artistView.setTextColor(Color.rgb(199, 204, 205))
        artistView.setTypeface(fontRegular(activity))
        artistView.maxLines = 1
        artistView.ellipsize = TextUtils.TruncateAt.END
        artistView.gravity = Gravity.CENTER
        artistView.setHorizontallyScrolling(false)
        artistView.text = "Unknown artist"

        titleView.setTextColor(Color.WHITE)
        titleView.setTypeface(fontRegular(activity))
        titleView.maxLines = 2
        titleView.ellipsize = TextUtils.TruncateAt.END
        titleView.gravity = Gravity.CENTER
        titleView.setHorizontallyScrolling(false)
        titleView.text = "No track"

        val header = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(artistView, LinearLayout.LayoutParams(-1, -2))
            addView(
                titleView,
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = viewDpToPx(this@MediaControlView, 5) },
            )
        }

        val timeRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            elapsedView.setTextColor(Color.rgb(141, 147, 148))
            elapsedView.setTextSize(10f)
            elapsedView.setTypeface(fontMono(activity))
            remainingView.setTextColor(Color.rgb(141, 147, 148))
            remainingView.setTextSize(10f)
            remainingView.setTypeface(fontMono(activity))
            remainingView.gravity = Gravity.END
            // Weight 1 with zero width splits the row evenly between elapsed (left) and remaining
            // (right-aligned).
            addView(elapsedView, LinearLayout.LayoutParams(0, viewDpToPx(this@MediaControlView, 16), 1f))
            addView(remainingView, LinearLayout.LayoutParams(0, viewDpToPx(this@MediaControlView, 16), 1f))
        }

        progressRow.orientation = LinearLayout.VERTICAL
        progressRow.addView(progressBar, LinearLayout.LayoutParams(-1, viewDpToPx(this@MediaControlView, 4)))
        progressRow.addView(
            timeRow,
            LinearLayout.LayoutParams(-1, viewDpToPx(this@MediaControlView, 16)).apply {
                topMargin = viewDpToPx(this@MediaControlView, 9)
            },
        )

        val pad = FrameLayout(activity).apply {
            addView(prevButton)
            addView(playButton)
            addView(nextButton)
        }

        val volumeHeader = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(
                TextView(activity).apply {
                    text = "VOLUME"
                    textSize = 11f
                    setTextColor(Color.rgb(141, 147, 148))
                    typeface = fontRegular(activity)
                },
                LinearLayout.LayoutParams(0, viewDpToPx(this@MediaControlView, 16), 1f),
            )
            volumeLabel.text = "--%"
            volumeLabel.textSize = 11f
            volumeLabel.setTextColor(Color.rgb(217, 221, 221))
            volumeLabel.typeface = fontMono(activity)
            volumeLabel.gravity = Gravity.END
            addView(volumeLabel, LinearLayout.LayoutParams(0, viewDpToPx(this@MediaControlView, 16), 1f))
        }

        volumeControls.addView(volumeDownButton)
        volumeControls.addView(muteButton)
        volumeControls.addView(volumeUpButton)

        val volumePanel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(volumeHeader, LinearLayout.LayoutParams(-1, viewDpToPx(this@MediaControlView, 16)))
            addView(
                volumeBar,
                LinearLayout.LayoutParams(-1, viewDpToPx(this@MediaControlView, 7)).apply {
                    topMargin = viewDpToPx(this@MediaControlView, 7)
                },
            )
            addView(
                volumeControls,
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = viewDpToPx(this@MediaControlView, 7) },
            )
        }

        controlsColumn.orientation = LinearLayout.VERTICAL
        controlsColumn.gravity = Gravity.CENTER_HORIZONTAL
        // Order matters: applyLayout sets the gap as topMargin on children from index 1, so the
        // header gets no gap above it.
        val sections = listOf(header, progressRow, pad, volumePanel)
        sections.forEach { section ->
            controlsColumn.addView(section, LinearLayout.LayoutParams(-1, -2))
        }
        controlsContainer.addView(controlsColumn)
        // Added straight to this view and last, so the lyrics button floats over both halves and
        // is positioned by its own margins.
        addView(lyricsButton)
    }

    /**
     * Invalidating the layout key makes the next applyLayout run even if the size is unchanged,
     * since the new insets must reach the margins.
     */
    override fun onMove(left: Int, right: Int, bottom: Int) {
        rightInset = right
        bottomInset = bottom
        lastLayoutKey = Long.MIN_VALUE
        requestLayout()
        post(ViewRefreshTask(this, 0))
    }

    /**
     * Returns early when there is no URL, when that URL is already shown with a drawable, when it
     * is already requested, or while a pendingLoad exists. Otherwise it marks the URL as pending
     * before the request, so repeated calls do not send duplicate requests.
     */
    fun loadArtwork() {
        val current = artUrl ?: return
        if ((loadedArtUrl == current && artView.drawable != null) || pendingArtUrl == current || pendingLoad != null) return
        pendingArtUrl = current
        client.requestAsset(current, AssetCallback(this, 3, current))
    }

    /**
     * For example, elapsed 90000 ms and duration 240000 ms give 0.375, "1:30" and "2:30". A
     * duration of 0 or less shows progress 0 and "--:--".
     */
    fun updateProgress() {
        val elapsed = progressClock.positionAt(SystemClock.elapsedRealtime())
        val progress = if (durationMs > 0L) elapsed.toFloat() / durationMs.toFloat() else 0f
        progressBar.animateTo(progress, false)
        elapsedView.text = formatTime(elapsed)
        remainingView.text = if (durationMs > 0L) formatTime(durationMs - elapsed) else "--:--"
    }

    fun applyLayout(width: Int, height: Int, force: Boolean) {
        if (width <= 0 || height <= 0) return
        // Skip the relayout when size and insets are unchanged
        val layoutKey = width.toLong().shl(32) xor height.toLong() xor rightInset.toLong().shl(16) xor bottomInset.toLong()
        if (!force && layoutKey == lastLayoutKey) return
        lastLayoutKey = layoutKey

        // tabletShort is a tablet under 480 dp tall and gets smaller gaps and buttons than other
        // tablets.
        val tablet = isTablet(context)
        val tabletShort = tablet && height < viewDpToPx(this, 480)
        // Integer halving gives any odd pixel to the controls, so 1001 px becomes 500 px of art
        // and 501 px of controls.
        val artWidth = width / 2
        artContainer.layoutParams = LayoutParams(artWidth, LayoutParams.MATCH_PARENT, Gravity.START)
        controlsContainer.layoutParams = LayoutParams(width - artWidth, LayoutParams.MATCH_PARENT, Gravity.END)
        val density = resources.displayMetrics.density
        // Phones are compact at 420 dp height or less and tight at 375 dp or less, so tight
        // implies compact. For example, 800 px at density 2 is 400 dp: compact but not tight.
        // Tablets are neither.
        val details = if (tablet) {
            MusicLayoutMode(false, false)
        } else {
            val heightDp = height / (if (density > 0f) density else 1f)
            MusicLayoutMode(heightDp <= 420f, heightDp <= 375f)
        }
        val compact = details.compact
        val tight = details.tight
        // Cases are tried in order, so tabletShort wins over tablet and tight over compact.
        val gapDp = when {
            tabletShort -> 12
            tablet -> 22
            tight -> 5
            compact -> 9
            else -> 16
        }
        val gap = viewDpToPx(this, gapDp)
        // Rewrites the gap on every call, so it follows mode changes.
        for (index in 1 until controlsColumn.childCount) {
            (controlsColumn.getChildAt(index).layoutParams as LinearLayout.LayoutParams).topMargin = gap
        }

        // Every size table checks tablet, then tight, then compact, then the default, so one mode
        // wins per value.
        val titleHeight = if (tablet) 31 else if (tight) 18 else if (compact) 20 else 23
        val artistHeight = if (tablet) 21 else if (tight) 12 else if (compact) 14 else 15
        val titleSize = if (tablet) 20 else if (tight) 13 else if (compact) 14 else 17
        val artistSize = if (tablet) 15 else if (tight) 9 else if (compact) 11 else 12
        styleText(titleView, titleSize, titleHeight)
        styleText(artistView, artistSize, artistHeight)
        artistView.minimumHeight = viewDpToPx(this, if (tablet) 28 else if (tight) 18 else 22)
        titleView.minimumHeight = viewDpToPx(this, if (tablet) 72 else if (tight) 40 else 50)

        val columnMargin = viewDpToPx(this, if (tablet) 48 else 24)
        // For example, a 1000 px phone at density 1 with rightInset 0 gives 1000 - 500 - 24 - 24 =
        // 452 px. The result never drops below 220 dp.
        val columnWidth = (width - artWidth - columnMargin - rightInset - columnMargin)
            .coerceAtLeast(viewDpToPx(this, 220))

        // In each mode the play button is larger than previous and next, e.g. 78 dp against 72 dp
        // by default.
        val primarySize = viewDpToPx(
            this,
            when {
                tabletShort -> 76
                tablet -> 88
                tight -> 52
                compact -> 64
                else -> 72
            },
        )
        val playSize = viewDpToPx(
            this,
            when {
                tabletShort -> 84
                tablet -> 96
                tight -> 58
                compact -> 68
                else -> 78
            },
        )
        prevButton.layoutParams = FrameLayout.LayoutParams(primarySize, primarySize, Gravity.START or Gravity.CENTER_VERTICAL)
        playButton.layoutParams = FrameLayout.LayoutParams(playSize, playSize, Gravity.CENTER)
        nextButton.layoutParams = FrameLayout.LayoutParams(primarySize, primarySize, Gravity.END or Gravity.CENTER_VERTICAL)
        val volumeSize = viewDpToPx(
            this,
            when {
                tabletShort -> 60
                tablet -> 70
                tight -> 44
                compact -> 48
                else -> 58
            },
        )
        volumeDownButton.layoutParams = FrameLayout.LayoutParams(volumeSize, volumeSize, Gravity.START or Gravity.CENTER_VERTICAL)
        muteButton.layoutParams = FrameLayout.LayoutParams(volumeSize, volumeSize, Gravity.CENTER)
        volumeUpButton.layoutParams = FrameLayout.LayoutParams(volumeSize, volumeSize, Gravity.END or Gravity.CENTER_VERTICAL)

        (progressRow.getChildAt(1).layoutParams as LinearLayout.LayoutParams).topMargin = viewDpToPx(this, 9)
        (volumeControls.layoutParams as LinearLayout.LayoutParams).topMargin = viewDpToPx(this, 7)
        // Tablets stay centred, compact phones shift up 2 dp, and other phones shift down 8 dp.
        translationOffset = when {
            tablet -> 0
            compact -> -viewDpToPx(this, 2)
            else -> viewDpToPx(this, 8)
        }
        // Space reserved below the column, which grows with bottomInset.
        controlsBottom = bottomInset + viewDpToPx(
            this,
            if (tablet) 54 else if (tight) 34 else if (compact) 40 else 26,
        )
        // Gravity.CENTER centres the column in the controls half; the unequal margins move it left
        // by rightInset.
        controlsColumn.layoutParams = FrameLayout.LayoutParams(columnWidth, LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
            leftMargin = columnMargin
            // rightInset widens only the right margin, so the column stays clear of that offset.
            rightMargin = columnMargin + rightInset
        }
        lyricsButton.layoutParams = FrameLayout.LayoutParams(viewDpToPx(this, 44), viewDpToPx(this, 44), Gravity.TOP or Gravity.END).apply {
            topMargin = viewDpToPx(this@MediaControlView, 12)
            // The lyrics button also moves inward by rightInset.
            rightMargin = rightInset + viewDpToPx(this@MediaControlView, 18)
        }
        // Needed because the new layout params are only applied on the next layout pass.
        requestLayout()
    }

    /**
     * Re-posts the tick and retries artwork on every attach, since detach removes both.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing before posting keeps at most one pending progressTick across repeated attaches.
        handler.removeCallbacks(progressTick)
        handler.post(progressTick)
        loadArtwork()
        post(ViewRefreshTask(this, 1))
    }

    /**
     * Clearing pendingLoad here lets loadArtwork make a new request after the view is attached
     * again.
     */
    override fun onDetachedFromWindow() {
        handler.removeCallbacks(progressTick)
        pendingLoad?.let(handler::removeCallbacks)
        pendingLoad = null
        super.onDetachedFromWindow()
    }

    /**
     * The cases are checked in order. A column taller than the usable band is pinned 12 dp from
     * the top. One that would rise above that line is held at it, one that would pass the bottom
     * limit is lifted, and otherwise translationOffset applies. For example, height 600 and
     * controlsBottom 40 at density 1 give a band from 12 to 560; a column at 100..400 with offset
     * 8 moves down 8.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val topMargin = viewDpToPx(this, 12)
        val bottom = (height - controlsBottom).toFloat()
        controlsColumn.translationY = when {
            controlsColumn.height > bottom - topMargin -> (topMargin - controlsColumn.top).toFloat()
            controlsColumn.top + translationOffset < topMargin -> (topMargin - controlsColumn.top).toFloat()
            controlsColumn.bottom + translationOffset > bottom -> (bottom - controlsColumn.bottom).toFloat()
            else -> translationOffset.toFloat()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Non-forced, so a size change matching the last key does nothing.
        applyLayout(w, h, false)
    }

    companion object {
        /**
         * Minutes are not wrapped into hours: 3725000 ms gives "62:05".
         */
        @JvmStatic
        fun formatTime(milliseconds: Long): String = "%d:%02d".format(milliseconds / 60000L, milliseconds / 1000L % 60L)
    }
}
