package app.ui;

/**
 * SecondScreenView's tasks (the edge-sample bitmap, the decoder's release and decode listeners,
 * the Trackpad and Touch tabs, resetSequence) as the view builds them. All of their code is in
 * CanvasTask.
 */
public final class SecondScreenViewTask extends CanvasTask {
    public SecondScreenViewTask(SecondScreenView view, int variant) {
        super(view, variant);
    }
}
