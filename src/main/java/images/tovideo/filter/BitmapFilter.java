package images.tovideo.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import top.math.spline.SplineMath;

/**
 * The colour filters of the filter strip, computed on the pixels. The index is the position in
 * FilterPanel's names: 0 Original, 1 Grayscale, 2 Aamro, 3 Solarise, 4 Gradient, 5 Posterise,
 * 6 Rescale, 7 Exposure, 8 Vignette. Alpha is kept, so overlays stay transparent where they were.
 */
public class BitmapFilter {
    // Aamro's tone curves (Catmull-Rom knots, the first and last only steer the ends): lifted
    // shadows and mid tones, warmer red, cooler blue.
    private static final float[] AAMRO_RED = {-0.1f, 0.08f, 0.40f, 0.70f, 0.90f, 1.0f, 1.1f};
    private static final float[] AAMRO_GREEN = {-0.1f, 0.05f, 0.35f, 0.62f, 0.85f, 1.0f, 1.1f};
    private static final float[] AAMRO_BLUE = {-0.1f, 0.0f, 0.25f, 0.52f, 0.77f, 0.94f, 1.0f};

    Bitmap source;

    public BitmapFilter(Context context, Bitmap source) {
        this.source = source;
    }

    /** Returns a filtered bitmap of the source's size; the source itself for 0 (Original). */
    public Bitmap applyFilter(int index, boolean thumb) {
        if (source == null || index <= 0) {
            return source;
        }
        int w = source.getWidth(), h = source.getHeight();
        int[] px = new int[w * h];
        source.getPixels(px, 0, w, 0, 0, w, h);
        int[][] lut = null;
        if (index == 2) {
            lut = new int[][]{curve(AAMRO_RED), curve(AAMRO_GREEN), curve(AAMRO_BLUE)};
        } else if (index == 6) {
            lut = rescaleTable(px);
        }
        float cx = w / 2f, cy = h / 2f, maxD2 = cx * cx + cy * cy;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x, color = px[i];
                int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
                switch (index) {
                    case 1: // Grayscale
                        r = g = b = Math.round(0.299f * r + 0.587f * g + 0.114f * b);
                        break;
                    case 2: // Aamro
                    case 6: // Rescale: each channel stretched to the full 0..255 range
                        r = lut[0][r];
                        g = lut[1][g];
                        b = lut[2][b];
                        break;
                    case 3: // Solarise: tones above the middle are inverted
                        r = r > 127 ? 255 - r : r;
                        g = g > 127 ? 255 - g : g;
                        b = b > 127 ? 255 - b : b;
                        break;
                    case 4: { // Gradient: a warm tint at the top blending into a cool one at the bottom
                        float depth = h > 1 ? y / (float) (h - 1) : 0f;
                        r = mix(r, 255, 0.35f * (1 - depth));
                        g = mix(g, 140, 0.35f);
                        b = mix(b, 255, 0.35f * depth);
                        break;
                    }
                    case 5: // Posterise: four levels per channel
                        r = r / 64 * 85;
                        g = g / 64 * 85;
                        b = b / 64 * 85;
                        break;
                    case 7: // Exposure: one stop brighter
                        r = Math.min(255, r * 2);
                        g = Math.min(255, g * 2);
                        b = Math.min(255, b * 2);
                        break;
                    default: { // Vignette: darker towards the corners
                        float dx = x - cx, dy = y - cy;
                        float factor = 1f - 0.8f * (dx * dx + dy * dy) / maxD2;
                        r = Math.round(r * factor);
                        g = Math.round(g * factor);
                        b = Math.round(b * factor);
                        break;
                    }
                }
                px[i] = Color.argb(Color.alpha(color), r, g, b);
            }
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    private static int mix(int value, int target, float amount) {
        return Math.round(value + (target - value) * amount);
    }

    private static int[] curve(float[] knots) {
        int[] table = new int[256];
        for (int v = 0; v < 256; v++) {
            table[v] = SplineMath.clamp(Math.round(255 * SplineMath.interpolate(v / 255f, knots.length, knots)), 0, 255);
        }
        return table;
    }

    private static int[][] rescaleTable(int[] px) {
        int[] min = {255, 255, 255}, max = {0, 0, 0};
        for (int color : px) {
            int[] channels = {Color.red(color), Color.green(color), Color.blue(color)};
            for (int k = 0; k < 3; k++) {
                min[k] = Math.min(min[k], channels[k]);
                max[k] = Math.max(max[k], channels[k]);
            }
        }
        int[][] table = new int[3][256];
        for (int k = 0; k < 3; k++) {
            for (int v = 0; v < 256; v++) {
                table[k][v] = max[k] > min[k] ? SplineMath.clamp((v - min[k]) * 255 / (max[k] - min[k]), 0, 255) : v;
            }
        }
        return table;
    }
}
