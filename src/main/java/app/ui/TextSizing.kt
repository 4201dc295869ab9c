package app.ui

import android.widget.TextView
import animation.DiscoveryProtocol

/**
 * Lets the text shrink from maxSp down to minSp to fit its view, in the same way as the other
 * auto-sized labels.
 */
fun setAdaptiveTextSize(view: TextView, minSp: Int, maxSp: Int) {
    DiscoveryProtocol.applyTextSize(view, minSp, maxSp)
}
