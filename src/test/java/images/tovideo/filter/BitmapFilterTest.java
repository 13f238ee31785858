/*
 * Checks BitmapFilter's numbered filters on 20 by 20 bitmaps of one colour, reading pixels back to
 * confirm each filter's arithmetic. apply builds a filter on the application context and runs a
 * single index, and centre reads the middle pixel. Index 0 must return its input object and a null
 * source gives null. The other indexes are checked per channel, by position in the image and for
 * kept alpha.
 */
package images.tovideo.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapFilterTest {

    /**
     * Every test image is 20 by 20, so (10, 10) is the centre and (0, 0) a corner.
     */
    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static Bitmap apply(int index, Bitmap source) {
        return new BitmapFilter(RuntimeEnvironment.getApplication(), source).applyFilter(index, false);
    }

    private static int centre(Bitmap b) {
        return b.getPixel(10, 10);
    }

    @Test
    public void originalLeavesThePixelsAndNothingStaysNothing() {
        Bitmap source = filled(Color.rgb(200, 40, 90));
        // The very same object must come back, not just equal pixels.
        assertSame(source, apply(0, source));
        assertNull(apply(3, null));
    }

    @Test
    public void tonalFiltersChangeEachChannelAsNamed() {
        Bitmap gray = apply(1, filled(Color.rgb(200, 40, 90)));
        int g = centre(gray);
        assertTrue(Color.red(g) == Color.green(g) && Color.green(g) == Color.blue(g));
        // For rgb(200, 40, 90): 0.299*200 + 0.587*40 + 0.114*90 = 93.54, rounded to 94, which all
        // three channels must hold.
        assertEquals(Math.round(0.299f * 200 + 0.587f * 40 + 0.114f * 90), Color.red(g));

        int solar = centre(apply(3, filled(Color.rgb(200, 50, 128))));
        // 200 and 128 become 55 and 127, that is 255 minus the value, while 50 stays; the mask
        // sets alpha to opaque so only the colour is compared.
        assertEquals(Color.rgb(55, 50, 127), solar & 0xFFFFFF | 0xFF000000);

        int poster = centre(apply(5, filled(Color.rgb(30, 100, 250))));
        // 30, 100 and 250 come out as 0, 85 and 255, each the nearest step of 85.
        assertEquals(Color.rgb(0, 85, 255), poster);

        int exposure = centre(apply(7, filled(Color.rgb(60, 100, 200))));
        // Each channel doubles and is clamped: 60 to 120, 100 to 200, 200 to 255.
        assertEquals(Color.rgb(120, 200, 255), exposure);

        // Aamro: brighter, warmer (red lifted more than blue).
        int aamro = centre(apply(2, filled(Color.rgb(128, 128, 128))));
        assertTrue(Color.red(aamro) > 128 && Color.red(aamro) > Color.blue(aamro));
    }

    @Test
    public void rescaleStretchesTheRangeToFull() {
        Bitmap source = filled(Color.rgb(100, 100, 100));
        // One brighter corner makes 100 the minimum and 150 the maximum, which the rescale must
        // map to 0 and 255.
        source.setPixel(0, 0, Color.rgb(150, 150, 150));
        Bitmap out = apply(6, source);
        assertEquals(Color.rgb(0, 0, 0), centre(out));
        assertEquals(Color.rgb(255, 255, 255), out.getPixel(0, 0));
    }

    @Test
    public void spatialFiltersDependOnThePlace() {
        Bitmap gradient = apply(4, filled(Color.rgb(128, 128, 128)));
        // Top and bottom of one column differ, so the gradient varies vertically even on a uniform
        // input.
        assertNotEquals(gradient.getPixel(5, 0), gradient.getPixel(5, 19));

        Bitmap vignette = apply(8, filled(Color.rgb(200, 200, 200)));
        // The corner must be more than 80 darker than the centre, while the centre keeps its 200
        // within one.
        assertTrue(Color.red(vignette.getPixel(0, 0)) < Color.red(vignette.getPixel(10, 10)) - 80);
        assertTrue(Color.red(vignette.getPixel(10, 10)) >= 199);
    }

    @Test
    public void transparencyOfAnOverlayIsKept() {
        Bitmap overlay = filled(Color.TRANSPARENT);
        overlay.setPixel(0, 0, Color.rgb(255, 0, 0));
        // Indexes 1 to 8 must each keep a transparent pixel transparent, an opaque one opaque, and
        // the width.
        for (int i = 1; i <= 8; i++) {
            Bitmap out = apply(i, overlay);
            assertEquals(0, Color.alpha(out.getPixel(5, 5)));
            assertEquals(255, Color.alpha(out.getPixel(0, 0)));
            assertEquals(20, out.getWidth());
        }
    }
}
