package app.ui;

import android.graphics.Bitmap;

import app.core.PendingAction;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Artwork callbacks of DesktopClient.requestAsset, delivered on the main thread with the bitmap or
 * null. Kind 2 is the lyrics overlay's backdrop, kind 3 the music page's artwork.
 */
public final class AssetCallback implements Function1<Bitmap, Unit> {
    /** A failed artwork load is retried this many times, after 2, 4 and 8 seconds. */
    public static final int MAX_ART_RETRIES = 3;
    public static final long ART_RETRY_BASE_MS = 2000L;

    public final Object view;
    public final int kind;
    public final String assetId;

    public AssetCallback(Object view, int kind, String assetId) {
        this.view = view;
        this.kind = kind;
        this.assetId = assetId;
    }

    @Override
    public final Unit invoke(Bitmap result) {
        Bitmap bitmap = result;
        switch (this.kind) {
            case 2: {
                LyricsView lyricsView = (LyricsView) this.view;
                // An answer for artwork the overlay no longer shows is dropped.
                if (Objects.equals(lyricsView.artworkAssetId, this.assetId)) {
                    lyricsView.artworkView.setImageBitmap(bitmap);
                }
                return Unit.INSTANCE;
            }
            case 3: {
                MediaControlView panel = (MediaControlView) this.view;
                // The track changed while the request was in flight: applyState already reset the
                // panel for the new artwork, so this answer is dropped.
                if (!Objects.equals(panel.artUrl, this.assetId)) {
                    return Unit.INSTANCE;
                }
                // The request is over, so loadArtwork may ask again.
                panel.pendingArtUrl = null;
                if (bitmap != null) {
                    panel.artView.setImageBitmap(bitmap);
                    panel.loadedArtUrl = this.assetId;
                    // artRetryCount counts the failed attempts for the current artwork.
                    panel.artRetryCount = 0;
                    // A cleared artwork faded the view out, so the new one fades back in.
                    panel.artView.animate().cancel();
                    panel.artView.animate().alpha(1.0f).setDuration(180L).start();
                    return Unit.INSTANCE;
                }
                // No bitmap: retry later through pendingLoad, which blocks loadArtwork until the
                // retry is due (PendingAction kind 4).
                if (panel.pendingLoad == null && panel.artRetryCount < MAX_ART_RETRIES) {
                    long delay = ART_RETRY_BASE_MS << panel.artRetryCount;
                    panel.artRetryCount++;
                    PendingAction retry = new PendingAction(panel, 4, this.assetId);
                    panel.pendingLoad = retry;
                    panel.handler.postDelayed(retry, delay);
                }
                return Unit.INSTANCE;
            }
            default:
                throw new IllegalStateException("AssetCallback: unknown kind " + this.kind);
        }
    }
}
