package app.ui;

import android.graphics.Bitmap;

import com.ralvovan.controlpad.model.DeckButton;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The bitmap callbacks of icon requests; kind picks what the bitmap is for. Kind 1: a deck cell's
 * app icon, delivered on the main thread by DesktopClient.requestAsset.
 */
public final class IconLoadCallback implements Function1<Bitmap, Unit> {
    public final Object view;
    public final int kind;
    public final Object target;

    public IconLoadCallback(Object view, int kind, Object target) {
        this.view = view;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Unit invoke(Bitmap result) {
        switch (this.kind) {
            case 1: {
                LabeledIconView cell = (LabeledIconView) this.view;
                DeckButton button = (DeckButton) this.target;
                Bitmap bitmap = result;
                // A failed load keeps the glyph. The grid may have been rebuilt while the request
                // was in flight, so only a cell still tagged with this button takes the bitmap.
                if (bitmap != null && Objects.equals(cell.getTag(), button.getId())) {
                    cell.setCustomIcon(bitmap);
                }
                return Unit.INSTANCE;
            }
            default:
                throw new IllegalStateException("IconLoadCallback: unknown kind " + this.kind);
        }
    }
}
