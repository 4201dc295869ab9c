package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Each variant sends its command string unchanged, so the receiver must accept exactly these
 * names. The default variant calls openLyrics instead.
 */
public final class MediaKeyAction implements Function0 {
    // Selects which media command invoke() sends.
    public final int variant;
    public final MediaControlView view;

    public MediaKeyAction(MediaControlView view, int variant) {
        this.variant = variant;
        this.view = view;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                this.view.commandHandler.invoke("previous");
                return Unit.INSTANCE;
            case 1:
                this.view.commandHandler.invoke("play_pause");
                return Unit.INSTANCE;
            case 2:
                this.view.commandHandler.invoke("next");
                return Unit.INSTANCE;
            case 3:
                this.view.commandHandler.invoke("volume_down");
                return Unit.INSTANCE;
            case 4:
                this.view.commandHandler.invoke("mute");
                return Unit.INSTANCE;
            case 5:
                this.view.commandHandler.invoke("volume_up");
                return Unit.INSTANCE;
            default:
                this.view.openLyrics.invoke();
                return Unit.INSTANCE;
        }
    }
}
