/*
 * Shows a round or square coloured badge above a one-line white label. The badge holds a glyph
 * view until setCustomIcon swaps in a bitmap. The constructor builds the fixed parts: colours,
 * elevation, typeface and initial sizes. onMeasure then recomputes the badge, inner icon and label
 * sizes from the available space before letting FrameLayout measure. All dimensions come in two
 * sets, chosen by UiStyle.isTablet.
 */
package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import animation.DiscoveryProtocol
import app.ui.UiStyle.viewDpToPx

class LabeledIconView(
    context: Context,
    iconName: String,
    label: String,
    color: Int,
    @JvmField
    val square: Boolean
) : FrameLayout(context) {

    /**
     * Selects the larger text sizes, label heights and badge sizes used throughout.
     */
    val largeInterface = UiStyle.isTablet(context)
    val circle = FrameLayout(context)
    val labelView = TextView(context)
    /**
     * Hidden until setCustomIcon supplies a bitmap.
     */
    val iconView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        visibility = GONE
    }
    val glyphView = LabelView(context, iconName)

    init {
        isClickable = false
        // Outline clipping exists only on API 21 and later. Here it is switched on only for
        // non-square tiles.
        if (Build.VERSION.SDK_INT >= 21) {
            iconView.clipToOutline = !square
            iconView.outlineProvider = RoundedOutlineProvider()
        }
        // The border is the base colour blended 24% toward dark gray, and the glow is blended 30%
        // toward black.
        val borderColor = ColorUtils.blendARGB(
            color,
            android.graphics.Color.rgb(40, 40, 44),
            0.24f,
        )
        val glowColor = ColorUtils.blendARGB(color, 0xFF000000.toInt(), 0.30f)
        circle.background = ButtonDrawable(this, borderColor, glowColor, color)
        if (Build.VERSION.SDK_INT >= 21) {
            circle.elevation = viewDpToPx(this, 5).toFloat()
        }
        circle.addView(glyphView)
        circle.addView(iconView)
        // The initial 64 dp size is replaced on every onMeasure.
        addView(circle, LayoutParams(
            viewDpToPx(this, 64),
            viewDpToPx(this, 64),
            Gravity.TOP or Gravity.CENTER_HORIZONTAL
        ))

        labelView.text = label
        labelView.setTextColor(Color.WHITE)
        labelView.gravity = Gravity.CENTER
        labelView.maxLines = 1
        labelView.ellipsize = TextUtils.TruncateAt.END
        labelView.typeface = DiscoveryProtocol.appTypeface(context)
        setAdaptiveTextSize(labelView, if (largeInterface) 12 else 10, if (largeInterface) 17 else 13)
        // A width of -1 is MATCH_PARENT, so the label spans the tile minus 4 dp on each side.
        addView(labelView, LayoutParams(
            -1,
            viewDpToPx(this, if (largeInterface) 34 else 27),
            Gravity.BOTTOM
        ).apply {
            leftMargin = viewDpToPx(this@LabeledIconView, 4)
            rightMargin = viewDpToPx(this@LabeledIconView, 4)
        })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        val compactHeight = viewDpToPx(this, if (largeInterface) 118 else 76)
        // A tile counts as compact when its height is below 118 dp on large interfaces or 76 dp
        // otherwise. Compact tiles get a shorter label and a smaller gap.
        val compactVertical = availableHeight < compactHeight
        val labelHeightDp = if (largeInterface) {
            if (compactVertical) 27 else 34
        } else if (compactVertical) {
            21
        } else {
            27
        }
        val labelHeight = viewDpToPx(this, labelHeightDp)
        labelView.layoutParams.height = labelHeight
        val topMargin = viewDpToPx(this, if (compactVertical) 1 else 3)
        val reservedHeight = labelHeight + viewDpToPx(this, when {
            largeInterface && compactVertical -> 8
            largeInterface -> 10
            compactVertical -> 6
            else -> 7
        })
        // On phones the badge grows with any height beyond 122 dp. A height of 150 dp gives 76 +
        // 28 = 104 dp.
        val preferredSize = if (largeInterface) {
            viewDpToPx(this, 132)
        } else {
            viewDpToPx(this, 76) +
                (availableHeight - viewDpToPx(this, 122)).coerceAtLeast(0)
        }
        val horizontalReserve = viewDpToPx(this, if (largeInterface) 22 else 16)
        // Clamped to the width minus a side reserve and the height minus label and gap, never
        // below 1 px. On a phone tile 90 dp wide and 150 dp tall, the limits are 104, 74 and 116,
        // so the badge is 74 dp.
        val containerSize = preferredSize
            .coerceAtMost((availableWidth - horizontalReserve).coerceAtLeast(1))
            .coerceAtMost((availableHeight - reservedHeight).coerceAtLeast(1))

        val params = circle.layoutParams as LayoutParams
        params.width = containerSize
        params.height = containerSize
        params.topMargin = topMargin

        // Round badges are inset 8% per side. A 200 px badge gives an inset of 16, an inner size
        // of 168 and a glyph of 104 px.
        val inset = if (square) 0 else (containerSize * 0.08f).toInt()
        val innerSize = (containerSize - inset * 2).coerceAtLeast(1)
        val iconSize = (innerSize * 0.62f).toInt()
        (glyphView.layoutParams as LayoutParams).apply {
            width = iconSize
            height = iconSize
            gravity = Gravity.CENTER
        }
        (iconView.layoutParams as LayoutParams).apply {
            width = innerSize
            height = innerSize
            gravity = Gravity.CENTER
        }
        // The children's layout params are changed before measuring, so this same pass already
        // uses the new sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Nothing here switches back to the glyph once a bitmap is set.
     */
    fun setCustomIcon(bitmap: Bitmap) {
        iconView.setImageBitmap(bitmap)
        iconView.visibility = VISIBLE
        glyphView.visibility = GONE
    }
}
