/*
 * Starts the service once and checks that valentine.jpg is written, with non-zero length, into
 * WeddingVideoMaker/.assets and that its path is added to AdHelper.themeImagePaths.
 */
package images.tovideo;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import images.tovideo.ads.AdHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveAssetsToInternalTest {

    @Test
    public void startingItCopiesTheThemeImagesAndRegistersValentine() {
        // startCommand runs onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(SaveAssetsToInternal.class).create().startCommand(0, 1);

        File valentine = new File(Environment.getExternalStorageDirectory(), "WeddingVideoMaker/.assets/valentine.jpg");
        assertTrue(valentine.length() > 0);
        assertTrue(AdHelper.themeImagePaths.contains(valentine.getPath()));
    }
}
