/*
 * Builds one grid page per item for a paged RecyclerView of deck buttons. onCreateViewHolder makes
 * a FrameLayout host holding a vertically centered GridLayout. onBindViewHolder clears that grid
 * and refills it with one LabeledIconView per DeckButton on the page. It sizes rows, gaps and
 * cells from pageWidth, pageHeight, cols and whether owner is a tablet. Each cell's icon name
 * comes from the button's iconAssetId or, failing that, from keywords in its label.
 */
package app.ui

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import androidx.recyclerview.widget.RecyclerView
import com.ralvovan.controlpad.model.DeckButton
import kotlin.math.ceil

/** The deck page's dp sizes go through UiStyle, like every other view. */
private fun DeckPageView.viewDpToPx(dp: Int): Int = UiStyle.viewDpToPx(this, dp)

class DeckPageAdapter(
    val owner: DeckPageView,
    pageId:        String,
    val pages: List<List<DeckButton>>,
    val cols:  Int,
    val pageWidth: Int,
    val pageHeight:  Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // One item per page; a page with no buttons still gets a one-row grid.
    override fun getItemCount(): Int = pages.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds only for holders made by onCreateViewHolder, and every bind rebuilds the
        // whole grid rather than reusing cells.
        val grid = (holder as GridContainer).grid
        val buttons = pages[position]
        // Rows round up, and an empty page counts as one button, so rows is at least 1 and the
        // row-height division never divides by zero: 7 buttons in 3 columns give ceil(7 / 3.0) = 3
        // rows.
        val rows = ceil(buttons.size.coerceAtLeast(1) / cols.toFloat()).toInt()
        grid.removeAllViews()
        grid.columnCount = cols
        grid.rowCount = rows
        val tabletProfile = owner.isTablet
        val compact = pageHeight < owner.viewDpToPx(if (tabletProfile) 440 else 220)
        val rawGap = owner.viewDpToPx(if (tabletProfile) if (compact) 14 else 18 else if (compact) 10 else 14)
        // The vertical gap exists only between rows. It is a share of the page height (5.5% on
        // tablets, 8% on phones), raised to at least rawGap and capped at 28 or 24 dp. For a 500
        // px phone page where rawGap is 14 px and the cap is 24 px, 500 * 0.08 = 40, so vGap is
        // 24.
        val vGap = if (rows > 1) {
            minOf(
                owner.viewDpToPx(if (tabletProfile) 28 else 24),
                maxOf(rawGap, (pageHeight * if (tabletProfile) 0.055f else 0.08f).toInt())
            )
        } else 0
        val verticalSpace = pageHeight - vGap * (rows - 1)
        // Continuing that example with 3 rows, (500 - 48) / 3 = 150 px per row; coerceAtLeast
        // keeps the height positive when the gaps exceed the page.
        val calculatedHeight = (verticalSpace / rows).coerceAtLeast(1)
        // On phones the preferred height starts at 122 dp, grows with every dp the page has beyond
        // 360 dp, and is capped at 190 dp; tablets always prefer 190 dp.
        val compactGridHeight = owner.viewDpToPx(122) +
            (pageHeight - owner.viewDpToPx(360)).coerceAtLeast(0)
        val preferredButtonHeight = if (tabletProfile) {
            owner.viewDpToPx(190)
        } else {
            minOf(owner.viewDpToPx(190), compactGridHeight)
        }
        // Buttons take the smaller of the preferred and fitted heights, so they never overflow the
        // page but stay moderate on tall pages.
        val buttonHeight = minOf(preferredButtonHeight, calculatedHeight)
        (grid.layoutParams as FrameLayout.LayoutParams).apply {
            // The grid's height is set to exactly the rows plus the gaps, so the CENTER_VERTICAL
            // gravity from onCreateViewHolder centers the block; reassigning layoutParams applies
            // the change.
            height = buttonHeight * rows + vGap * (rows - 1)
            grid.layoutParams = this
        }
        buttons.forEachIndexed { index, button ->
            val fallbackColor = Color.DKGRAY
            // A colour string that Color.parseColor rejects falls back to dark gray instead of
            // failing the bind.
            val color = runCatching { Color.parseColor(button.color) }.getOrDefault(fallbackColor)
            // Only app icons that are neither custom nor photo ones are flagged as built-in for
            // LabeledIconView.
            val builtInIcon = button.iconAssetId?.startsWith("app-icon-") == true &&
                !button.iconAssetId.startsWith("app-icon-custom-") &&
                !button.iconAssetId.startsWith("app-icon-photo-")
            // A "builtin:" prefix is stripped; a missing or blank id leaves preferredIcon null.
            val preferredIcon = button.iconAssetId?.removePrefix("builtin:")?.takeIf(String::isNotBlank)
            val lowerButtonLabel = button.label.lowercase()
            // Order matters. App-icon ids always show "app", and a pointer icon on a label
            // containing "close" becomes "close". A known icon name is used as is. Otherwise the
            // first keyword in list order found in the lowercased label wins, and "pointer" is the
            // last resort. An empty keyword matches only when IconResolver.labelRegex finds a
            // match. For example, "Copy & Paste" with no id gives "copy", because "copy" comes
            // before "paste".
            val icon = when {
                button.iconAssetId?.startsWith("app-icon-") == true -> "app"
                preferredIcon == "pointer" && "close" in lowerButtonLabel -> "close"
                // Only a non-null preferredIcon can be in this set, so the !! below cannot throw.
                preferredIcon in setOf(
                    "pointer", "move", "hand", "frame", "square", "circle", "type", "",
                    "brush", "crop", "eraser", "stamp", "palette", "magic", "layers", "group", "select", "scissors", "copy", "paste", "undo", "redo", "save", "new", "search", "settings", "sliders", "zoom-in", "zoom-out", "play", "pause", "previous", "next", "volume-mute", "volume-down", "volume-up", "back", "forward", "app", "web", "monitor", "fullscreen", "expand", "comment", "video", "stream", "", "lyrics", "close", "gamepad"
                ) -> preferredIcon!!
                else -> listOf(
                    "open app" to "app", "open url" to "web", "open link" to "web",
                    "undo" to "undo", "redo" to "redo", "copy" to "copy", "paste" to "paste",
                    "save" to "save", "close" to "close", "find" to "search", "search" to "search",
                    "play" to "play", "pause" to "pause", "previous" to "previous", "next" to "next",
                    "mute" to "volume-mute", "volume down" to "volume-down", "volume up" to "volume-up",
                    "record" to "video", "move" to "move", "frame" to "frame", "text" to "type", "type" to "type", "" to "", "brush" to "brush", "crop" to "crop", "eraser" to "eraser",
                    "stamp" to "stamp", "rectangle" to "square", "ellipse" to "circle", "hand" to "hand", "comment" to "comment", "layer" to "layers", "group" to "group", "select" to "select", "zoom in" to "zoom-in",
                    "zoom out" to "zoom-out", "zoom" to "zoom-in", "color" to "palette", "gradient" to "palette", "full screen" to "fullscreen",
                    "setting" to "settings", "stream" to "stream", "" to "", "browser" to "web", "website" to "web", "lyrics" to "lyrics"
                ).firstOrNull { (keyword, _) ->
                    if (keyword.isEmpty()) IconResolver.labelRegex.containsMatchIn(lowerButtonLabel) else
                    keyword in lowerButtonLabel
                }?.second ?: "pointer"
            }
            val cell = LabeledIconView(owner.context, icon, button.label, color, builtInIcon)
            // The tag carries the button id, so a cell can be found by its button.
            cell.tag = button.id
            cell.isClickable = true
            cell.isFocusable = true
            cell.setOnTouchListener(PressFeedbackListener(1))
            cell.setOnClickListener(ClickHandler(owner, button, 1))
            // Only app-icon ids ask owner.client for their asset; the callback is handed this cell
            // and button.
            if (button.iconAssetId?.startsWith("app-icon-") == true) {
                owner.client.requestAsset(button.iconAssetId, IconLoadCallback(cell, 1, button))
            }
            val internalInset = owner.viewDpToPx(if (tabletProfile) 9 else 5)
            val safeHorizontalMargin = owner.viewDpToPx(if (tabletProfile) 64 else 36)
            // When pageWidth is not larger than the side margin, the screen width is used instead.
            // Example: pageWidth 1000 px, a 36 px margin, 4 columns and 5 px insets give 964 / 4 -
            // 10 = 231 px per cell; results under 36 dp are raised to 36 dp.
            val availableWidth = (if (pageWidth > safeHorizontalMargin) pageWidth else owner.resources.displayMetrics.widthPixels) -
                safeHorizontalMargin
            val calculatedCellWidth = (availableWidth / cols) - internalInset * 2
            val elegantMinimumCellWidth = owner.viewDpToPx(36)
            val cellWidth = if (calculatedCellWidth < elegantMinimumCellWidth) elegantMinimumCellWidth else calculatedCellWidth
            // Cells fill rows left to right: index 5 in 3 columns lands at row 1, column 2.
            val row = index / cols
            grid.addView(cell, GridLayout.LayoutParams(GridLayout.spec(row, 1), GridLayout.spec(index % cols, 1)).apply {
                width = cellWidth; height = buttonHeight
                // Half a gap above every row but the first and below every row but the last add up
                // to one vGap between rows, matching the grid height set above.
                setMargins(internalInset, if (row > 0) vGap / 2 else 0, internalInset, if (row < rows - 1) vGap / 2 else 0)
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // -1 is MATCH_PARENT, so each page fills the RecyclerView.
        val host = FrameLayout(parent.context).apply { layoutParams = RecyclerView.LayoutParams(-1, -1) }
        val grid = GridLayout(parent.context).apply { columnCount = cols }
        host.addView(grid, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_VERTICAL
        ).apply {
            // These two edges (32 or 18 dp each) add up to the 64 or 36 dp safe margin that
            // onBindViewHolder subtracts from the page width; the WRAP_CONTENT height is replaced
            // there by an exact one.
            val edge = owner.viewDpToPx(if (owner.isTablet) 32 else 18)
            leftMargin = edge
            rightMargin = edge
        })
        return GridContainer(host, grid)
    }
}
