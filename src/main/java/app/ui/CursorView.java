/*
 * Draws a remote mouse cursor over other content: cursorX and cursorY are positions on a 0 to
 * 65535 scale mapped to this view's size, and active switches drawing on or off. When preview
 * holds a CursorShape, its bitmap is scaled from the shape's frame size to the view with its
 * hotspot on the cursor point; otherwise a built-in white arrow with a black outline is drawn. The
 * position fields are volatile so writes from other threads are seen by onDraw.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.ralvovan.controlpad.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class CursorView extends View {
    public final Path arrowPath;
    public final Paint bitmapPaint;
    public volatile boolean active;
    public volatile int cursorX;
    public volatile int cursorY;
    public final Paint fillPaint;
    public final Paint outlinePaint;
    public CursorShape preview;

    public CursorView(MainActivity activity) {
        super(activity);
        float density = getResources().getDisplayMetrics().density;
        this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f * density);
        paint.setStrokeJoin(Paint.Join.ROUND);
        this.outlinePaint = paint;
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setColor(Color.WHITE);
        paint2.setStyle(Paint.Style.FILL);
        this.fillPaint = paint2;
        // Arrow outline in dp scaled by density, with its tip at the origin so the translate in
        // onDraw puts the tip on the cursor point.
        Path path = new Path();
        path.moveTo(0.0f, 0.0f);
        path.lineTo(0.0f, 19.0f * density);
        path.lineTo(4.7f * density, 14.6f * density);
        path.lineTo(8.8f * density, 23.0f * density);
        path.lineTo(12.5f * density, 21.2f * density);
        path.lineTo(8.3f * density, 12.7f * density);
        path.lineTo(15.0f * density, 12.7f * density);
        path.close();
        this.arrowPath = path;
    }

    // scales a premultiplied channel back by its alpha, rounded and capped at 255
    public static final int unpremultiply(int alpha, int value) {
        if (alpha == 0) {
            return 0;
        }
        // Adding alpha/2 rounds to nearest: alpha 128 and value 64 give (16320 + 64) / 128 = 128.
        int v = ((value * 255) + (alpha / 2)) / alpha;
        return v > 255 ? 255 : v;
    }

    // big-endian unsigned 16-bit value at offset
    public static final int readUInt16(byte[] bytes, int offset) {
        // For bytes 0x01, 0x02 this gives 258; the masks stop negative bytes from sign-extending.
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        if (this.active) {
            canvas.save();
            // Maps the 0..65535 range to pixels: cursorX 32768 on a 1080-wide view lands near x =
            // 540.
            canvas.translate((float) (this.cursorX * getWidth()) / 65535.0f, (float) (this.cursorY * getHeight()) / 65535.0f);
            CursorShape cursorShape = this.preview;
            if (cursorShape != null) {
                // Scale converts shape frame units to view pixels, and the negative hotspot offset
                // puts the hotspot, not the bitmap corner, on the cursor point.
                float scaleX = (float) getWidth() / cursorShape.frameWidth;
                float scaleY = (float) getHeight() / cursorShape.frameHeight;
                float left = -cursorShape.hotspotX * scaleX;
                float top = -cursorShape.hotspotY * scaleY;
                canvas.drawBitmap(cursorShape.bitmap, null, new RectF(left, top, (((float) cursorShape.bitmap.getWidth()) * scaleX) + left, (((float) cursorShape.bitmap.getHeight()) * scaleY) + top), this.bitmapPaint);
            } else {
                // Fill first, then outline, so the black stroke stays visible on top of the white
                // body.
                canvas.drawPath(this.arrowPath, this.fillPaint);
                canvas.drawPath(this.arrowPath, this.outlinePaint);
            }
            canvas.restore();
        }
    }
}
