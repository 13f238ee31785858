package images.tovideo.transition;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Masks for the transition from one slide to the next. Only the alpha of a mask counts: where it
 * is opaque the next slide shows. Coverage grows from none at frame 0 to full at frame
 * frameCount - 1, so one transition ends on the whole next slide and the next one starts there.
 */
public class TransitionMasks {

    /** Frames per transition; ffmpeg reads 30 list entries per slide time. */
    public static int frameCount = 30;

    public enum OverlayFrame {
        FADE, WIPE_RIGHT, WIPE_DOWN, CIRCLE, DIAGONAL;

        public Bitmap getMask(int width, int height, int frame) {
            Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            float coverage = frame / (float) (frameCount - 1);
            if (coverage <= 0f) {
                return mask;
            }
            if (coverage >= 1f) {
                mask.eraseColor(Color.BLACK);
                return mask;
            }
            Canvas canvas = new Canvas(mask);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            switch (this) {
                case FADE:
                    mask.eraseColor(Color.argb(Math.round(255 * coverage), 0, 0, 0));
                    break;
                case WIPE_RIGHT:
                    canvas.drawRect(0, 0, width * coverage, height, paint);
                    break;
                case WIPE_DOWN:
                    canvas.drawRect(0, 0, width, height * coverage, paint);
                    break;
                case CIRCLE:
                    canvas.drawCircle(width / 2f, height / 2f, coverage * (float) Math.hypot(width, height) / 2f, paint);
                    break;
                default:
                    // A triangle from the top left corner whose edge sweeps to the bottom right.
                    float side = 2 * coverage * Math.max(width, height);
                    Path path = new Path();
                    path.moveTo(0, 0);
                    path.lineTo(side, 0);
                    path.lineTo(0, side);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
            }
            return mask;
        }
    }
}
