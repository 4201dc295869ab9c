package app.ui;

import android.graphics.Canvas;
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
        float f = getResources().getDisplayMetrics().density;
        this.bitmapPaint = new Paint(3);
        Paint paint = new Paint(1);
        paint.setColor(-16777216);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f * f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        this.outlinePaint = paint;
        Paint paint2 = new Paint(1);
        paint2.setColor(-1);
        paint2.setStyle(Paint.Style.FILL);
        this.fillPaint = paint2;
        Path path = new Path();
        path.moveTo(0.0f, 0.0f);
        path.lineTo(0.0f, 19.0f * f);
        path.lineTo(4.7f * f, 14.6f * f);
        path.lineTo(8.8f * f, 23.0f * f);
        path.lineTo(12.5f * f, 21.2f * f);
        path.lineTo(8.3f * f, 12.7f * f);
        path.lineTo(15.0f * f, 12.7f * f);
        path.close();
        this.arrowPath = path;
    }

    // scales a premultiplied channel back by its alpha, rounded and capped at 255
    public static final int unpremultiply(int alpha, int value) {
        if (alpha == 0) {
            return 0;
        }
        int v = ((value * 255) + (alpha / 2)) / alpha;
        return v > 255 ? 255 : v;
    }

    // big-endian unsigned 16-bit value at offset
    public static final int readUInt16(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        if (this.active) {
            canvas.save();
            canvas.translate((float) (this.cursorX * getWidth()) / 65535.0f, (float) (this.cursorY * getHeight()) / 65535.0f);
            CursorShape cursorShape = this.preview;
            if (cursorShape != null) {
                float frameWidth = (float) getWidth() / cursorShape.frameWidth;
                float frameHeight = (float) getHeight() / cursorShape.frameHeight;
                float f2 = -cursorShape.hotspotX * frameWidth;
                float f3 = -cursorShape.hotspotY * frameHeight;
                canvas.drawBitmap(cursorShape.bitmap, null, new RectF(f2, f3, (((float) cursorShape.bitmap.getWidth()) * frameWidth) + f2, (((float) cursorShape.bitmap.getHeight()) * frameHeight) + f3), this.bitmapPaint);
            } else {
                canvas.drawPath(this.arrowPath, this.fillPaint);
                canvas.drawPath(this.arrowPath, this.outlinePaint);
            }
            canvas.restore();
        }
    }
}
