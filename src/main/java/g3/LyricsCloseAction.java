package g3;

import app.ui.LyricsView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A group of no-argument actions; kind picks the action. Kind 3 is the lyrics overlay's
 * close button: it runs the overlay's onClose, the MainActionRunner that fades the overlay out
 * and removes it.
 */
public final class LyricsCloseAction implements Function0<Unit> {
    public final int kind;
    public final Object owner;

    public LyricsCloseAction(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Unit invoke() {
        switch (this.kind) {
            case 3:
                ((LyricsView) this.owner).onClose.invoke();
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("LyricsCloseAction: unknown kind " + this.kind);
        }
    }
}
