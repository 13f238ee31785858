package images.tovideo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Slide bitmaps for the transition renderer: loaded, fitted into the frame, and set on a
 * blurred fill of themselves so that every slide covers the whole frame.
 */
public class BitmapUtils {

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** The source scaled to fit width x height, its aspect kept. */
    public static Bitmap scaleBitmap(Bitmap src, int width, int height) {
        float ratio = Math.min(width / (float) src.getWidth(), height / (float) src.getHeight());
        return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * ratio)),
                Math.max(1, Math.round(src.getHeight() * ratio)), true);
    }

    /** A new width x height bitmap: the source blurred to fill it, the scaled one centred on top. */
    public static Bitmap combineBitmaps(Bitmap src, Bitmap scaled, int width, int height) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.eraseColor(Color.BLACK);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Blur by shrinking to a few pixels and stretching back over the whole frame.
        Bitmap small = Bitmap.createScaledBitmap(src, Math.max(1, width / 32), Math.max(1, height / 32), true);
        canvas.drawBitmap(small, null, new Rect(0, 0, width, height), paint);
        if (small != src) {
            small.recycle();
        }
        canvas.drawBitmap(scaled, (width - scaled.getWidth()) / 2f, (height - scaled.getHeight()) / 2f, paint);
        return out;
    }
}
