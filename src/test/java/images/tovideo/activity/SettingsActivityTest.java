package images.tovideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.AccessToken;

import images.tovideo.ads.AdHelper;
import images.tovideo.utils.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import top.app.moviemaker.weddingvideomaker.R;
import top.images.tovideo.slider.ImagePagerActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
        System.clearProperty("facebook.user.name");
    }

    @Test
    public void choicesAreSavedShownAgainAndReadByTheOtherScreens() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(((RadioButton) settings.findViewById(R.id.radiobtnRegular)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.radiobtnBlack)).isChecked());

        settings.findViewById(R.id.radiobtnPortait).performClick();
        settings.findViewById(R.id.radiobtnWhite).performClick();
        settings.findViewById(R.id.ivBtnBack).performClick();
        assertTrue(settings.isFinishing());

        SettingsActivity reopened = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(((RadioButton) reopened.findViewById(R.id.radiobtnPortait)).isChecked());
        assertTrue(((RadioButton) reopened.findViewById(R.id.radiobtnWhite)).isChecked());
        assertEquals("portrait", PreferenceManager.getVideoOrientation());
        AdHelper.getInstance().reset();
        assertEquals(PreferenceManager.getShortSide(), AdHelper.width);
        assertEquals(PreferenceManager.getLongSide(), AdHelper.height);
        assertTrue(AdHelper.width < AdHelper.height);

        reopened.findViewById(R.id.radiobtnLandscape).performClick();
        AdHelper.getInstance().reset();
        assertTrue(AdHelper.width > AdHelper.height);
    }

    @Test
    public void accountRowsSignInOutAndClearAndTheGalleryRowOpensThePager() {
        System.setProperty("facebook.user.name", "Ann Lee");
        PreferenceManager.setInstagramUserName("ann.insta");
        PreferenceManager.setDropboxUserName("ann.box");
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        TextView facebookName = settings.findViewById(R.id.tvFbUserName);

        facebookName.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann Lee", facebookName.getText().toString());
        assertEquals("Ann Lee", PreferenceManager.getFacebookUserName());

        facebookName.performClick();
        assertEquals("", facebookName.getText().toString());
        assertEquals("", PreferenceManager.getFacebookUserName());

        settings.findViewById(R.id.tvInstaUserName).performClick();
        assertEquals("", PreferenceManager.getInstagramUserName());
        settings.findViewById(R.id.tvDropboxUserName).performClick();
        assertEquals("", PreferenceManager.getDropboxUserName());
        assertEquals("", ((TextView) settings.findViewById(R.id.tvDropboxUserName)).getText().toString());

        settings.findViewById(R.id.tvGallery).performClick();
        assertEquals(ImagePagerActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
