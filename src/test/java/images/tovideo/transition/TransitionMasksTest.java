/*
 * Checks every TransitionMasks.OverlayFrame on a 40x30 frame across the 30 frames. Each mask must
 * have the requested size, be fully transparent at frame 0, partly covered at the middle frame and
 * fully opaque at the last.
 */
package images.tovideo.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import images.tovideo.transition.TransitionMasks.OverlayFrame;

@RunWith(RobolectricTestRunner.class)
public class TransitionMasksTest {

    /** Share of the mask's pixels that let the next slide through (alpha 0..1 summed). */
    private static float coverage(Bitmap mask) {
        // Pixels are read row by row with the bitmap width as stride, filling the whole array.
        int[] px = new int[mask.getWidth() * mask.getHeight()];
        mask.getPixels(px, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());
        float sum = 0;
        for (int p : px) {
            sum += Color.alpha(p) / 255f;
        }
        // Averaging gives a value from 0 to 1; for example, half the pixels at alpha 255 and half
        // at 0 give 0.5.
        return sum / px.length;
    }

    @Test
    public void everyMaskGoesFromNoneToFullCoverage() {
        assertEquals(30, TransitionMasks.frameCount);
        for (OverlayFrame kind : OverlayFrame.values()) {
            Bitmap first = kind.getMask(40, 30, 0);
            assertEquals(40, first.getWidth());
            assertEquals(30, first.getHeight());
            assertEquals(kind.name(), 0f, coverage(first), 0f);
            // frameCount / 2 is 15 here; its coverage must lie strictly between 0.05 and 0.95.
            float middle = coverage(kind.getMask(40, 30, TransitionMasks.frameCount / 2));
            assertTrue(kind.name() + " " + middle, middle > 0.05f && middle < 0.95f);
            // The last index is 29; a delta of 0 requires every pixel's alpha to be 255.
            assertEquals(kind.name(), 1f, coverage(kind.getMask(40, 30, TransitionMasks.frameCount - 1)), 0f);
        }
    }
}
