package app.ui;

/**
 * The app's posted view ticks; kind picks the view. Kind 14 is the music page's progress tick: the
 * position is extrapolated by the page's ValueRamp, so the bar and the elapsed time advance
 * between state updates. onAttachedToWindow posts it and onDetachedFromWindow removes it.
 */
public final class LayoutRunnable implements Runnable {
    public static final long PROGRESS_TICK_MS = 250L;

    public final int kind;
    public final Object owner;

    public LayoutRunnable(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 14: {
                MediaControlView view = (MediaControlView) this.owner;
                view.updateProgress();
                // Removed before posting, so at most one tick is pending.
                view.handler.removeCallbacks(this);
                view.handler.postDelayed(this, PROGRESS_TICK_MS);
                return;
            }
            default:
                throw new IllegalStateException("LayoutRunnable: unknown kind " + this.kind);
        }
    }
}
