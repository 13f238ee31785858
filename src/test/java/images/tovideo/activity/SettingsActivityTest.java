/*
 * Checks SettingsActivity end to end. Radio choices for video orientation and colour are saved
 * through PreferenceManager, shown again on reopening, and read by AdHelper, whose size follows
 * the orientation after reset. Account rows sign in on the first click and clear on the next, and
 * the gallery row starts ImagePagerActivity. A profile request that answers with no object, and a
 * login result delivered to a recreated screen, must leave the screen open.
 */
package images.tovideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import images.tovideo.ads.AdHelper;
import images.tovideo.utils.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import top.app.moviemaker.weddingvideomaker.R;
import top.images.tovideo.slider.ImagePagerActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The current token and the system property are process-wide, so both are cleared after every
     * test.
     */
    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
        System.clearProperty("facebook.user.name");
    }

    @Test
    public void choicesAreSavedShownAgainAndReadByTheOtherScreens() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // On a first open, the Regular and Black buttons are checked.
        assertTrue(((RadioButton) settings.findViewById(R.id.radiobtnRegular)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.radiobtnBlack)).isChecked());

        settings.findViewById(R.id.radiobtnPortait).performClick();
        settings.findViewById(R.id.radiobtnWhite).performClick();
        // Back finishes the screen, and the reopened screen below shows that both clicked choices
        // were already saved.
        settings.findViewById(R.id.ivBtnBack).performClick();
        assertTrue(settings.isFinishing());

        SettingsActivity reopened = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(((RadioButton) reopened.findViewById(R.id.radiobtnPortait)).isChecked());
        assertTrue(((RadioButton) reopened.findViewById(R.id.radiobtnWhite)).isChecked());
        assertEquals("portrait", PreferenceManager.getVideoOrientation());
        // reset re-reads the orientation, so portrait makes AdHelper.width the short side and
        // AdHelper.height the long side.
        AdHelper.getInstance().reset();
        assertEquals(PreferenceManager.getShortSide(), AdHelper.width);
        assertEquals(PreferenceManager.getLongSide(), AdHelper.height);
        assertTrue(AdHelper.width < AdHelper.height);

        // Choosing landscape on the open screen takes effect without leaving it: after reset,
        // width exceeds height.
        reopened.findViewById(R.id.radiobtnLandscape).performClick();
        AdHelper.getInstance().reset();
        assertTrue(AdHelper.width > AdHelper.height);
    }

    @Test
    public void accountRowsSignInOutAndClearAndTheGalleryRowOpensThePager() {
        // The name this property supplies is the one the sign-in below must show and store.
        System.setProperty("facebook.user.name", "Ann Lee");
        PreferenceManager.setInstagramUserName("ann.insta");
        PreferenceManager.setDropboxUserName("ann.box");
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        TextView facebookName = settings.findViewById(R.id.tvFbUserName);

        // The profile answer arrives through the main looper, so the looper is idled before the
        // name is read.
        facebookName.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann Lee", facebookName.getText().toString());
        assertEquals("Ann Lee", PreferenceManager.getFacebookUserName());

        // A second click on a signed-in row signs out, setting both the shown and the stored name
        // to an empty string.
        facebookName.performClick();
        assertEquals("", facebookName.getText().toString());
        assertEquals("", PreferenceManager.getFacebookUserName());

        // Each of the other two account rows clears its stored name when clicked.
        settings.findViewById(R.id.tvInstaUserName).performClick();
        assertEquals("", PreferenceManager.getInstagramUserName());
        settings.findViewById(R.id.tvDropboxUserName).performClick();
        assertEquals("", PreferenceManager.getDropboxUserName());
        assertEquals("", ((TextView) settings.findViewById(R.id.tvDropboxUserName)).getText().toString());

        settings.findViewById(R.id.tvGallery).performClick();
        assertEquals(ImagePagerActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedProfileRequestAndALoginResultAfterARecreationKeepTheScreen() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();

        // A profile request that fails (here for want of a token) answers with no object.
        GraphRequest.newMeRequest(null, settings.new MeRequestCallback()).executeAsync();
        // Idling the looper delivers the callback, which must leave the stored and shown name
        // empty rather than fail.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", PreferenceManager.getFacebookUserName());
        assertEquals("", ((TextView) settings.findViewById(R.id.tvFbUserName)).getText().toString());

        // The screen is recreated while the login screen shows, then the login result returns.
        settings = controller.recreate().get();
        // The result reaches the new instance created by recreate, which must not finish.
        settings.onActivityResult(64206, Activity.RESULT_OK, new Intent());
        assertFalse(settings.isFinishing());
    }
}
