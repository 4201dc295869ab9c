package animation

import a2.s_2
import android.animation.ValueAnimator
import android.view.View
import app.ui.ProgressBarView
import e.o0_2

// One listener class serving two animations, selected by kind.
class AnimationInvalidateListener private constructor(private val kind: Int, private val viewHolder: Any) :
    ValueAnimator.AnimatorUpdateListener {
    constructor(viewHolder: s_2, view: View) :
        this(0, viewHolder)

    constructor(progressBar: ProgressBarView) :
        this(1, progressBar)

    /**
     * Kind 0 only redraws the parent view; kind 1 first copies the animated value into the bar.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (kind) {
            0 -> {
                (((viewHolder as s_2).b_2 as o0_2).x.parent as View).invalidate()
            }
            else -> {
                val progressBarView = viewHolder as ProgressBarView
                // The cast requires a Float animator, such as one from ValueAnimator.ofFloat;
                // other value types throw ClassCastException.
                progressBarView.progress = animation.animatedValue as Float
                progressBarView.invalidate()
            }
        }
    }
}
