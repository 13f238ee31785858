/*
 * Crops a bitmap to its centred square and can round the corners. It paints the source through a
 * shader instead of copying pixel rows, and null input gives null.
 */
package images.tovideo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class ImageUtils {

    /**
     * The centre square of src, with corners rounded by radius pixels (0 keeps them square).
     */
    public static Bitmap toThumbBitmap(Bitmap src, int radius) {
        if (src == null) {
            return null;
        }
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // CLAMP only decides what lies outside the source. After the translation below, the source
        // covers the whole square, so no clamped edge shows.
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // This places the source's centre on the square's centre. For a 400x300 source, size is
        // 300 and the offset is (-50, 0), so source columns 50 to 349 fill the square.
        matrix.setTranslate((size - src.getWidth()) / 2f, (size - src.getHeight()) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(thumb).drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
        return thumb;
    }
}
