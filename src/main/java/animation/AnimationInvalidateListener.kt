package animation

import android.animation.ValueAnimator
import android.view.View
import app.ui.ProgressBarView

// The update listener of ProgressBarView's animation (kind 1).
class AnimationInvalidateListener private constructor(private val kind: Int, private val progressBar: Any) :
    ValueAnimator.AnimatorUpdateListener {
    constructor(progressBar: ProgressBarView) :
        this(1, progressBar)

    /**
     * Kind 1 copies the animated value into the bar and redraws it.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (kind) {
            else -> {
                val progressBarView = progressBar as ProgressBarView
                // The cast requires a Float animator, such as one from ValueAnimator.ofFloat;
                // other value types throw ClassCastException.
                progressBarView.progress = animation.animatedValue as Float
                progressBarView.invalidate()
            }
        }
    }
}
