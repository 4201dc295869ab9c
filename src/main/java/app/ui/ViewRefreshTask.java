/*
 * A Runnable for a MediaControlView. Kinds 0 and 1 both rerun applyLayout with the view's current
 * width and height, and any other kind clears the artwork image.
 */
package app.ui;

public final class ViewRefreshTask implements Runnable {

    public final int kind;
    public final MediaControlView view;

    public ViewRefreshTask(MediaControlView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                view.applyLayout(view.getWidth(), view.getHeight(), true);
                break;
            case 1:
                view.applyLayout(view.getWidth(), view.getHeight(), true);
                break;
            default:
                view.artView.setImageDrawable(null);
                break;
        }
    }
}
