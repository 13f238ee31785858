/*
 * Settings screen that shows the linked Facebook, Instagram and Dropbox names from
 * PreferenceManager and stores the background colour and video orientation picked with two radio
 * groups. Tapping the Facebook name logs in if no name is stored and logs out otherwise. A
 * successful login fetches "id,name" through a Graph request, and MeRequestCallback stores the
 * returned name. onActivityResult has to forward to callbackManager for the login result to
 * arrive. Dropbox logout sets needsRefresh, which onResume uses to run one DropboxSyncTask. The
 * keep-screen-on flag is added in onCreate and cleared on back and destroy.
 */
package images.tovideo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;
import images.tovideo.view.CustomTextView;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import top.app.moviemaker.weddingvideomaker.R;
import top.images.tovideo.slider.ImagePagerActivity;

public class SettingsActivity extends Activity {
	
	public static String callbackUrl = "http://yourcallback.com/";
	/**
	 * Joins to "id,name", which is passed as the Graph "fields" parameter so the response holds
	 * only those two values.
	 */
	private static final String USER_FIELDS = TextUtils.join(",", new String[]{"id", "name"});
  
	Context context;
	Toolbar toolbar;
	TextView toolbarTitle, dropboxNameText, instagramNameText, facebookNameText;
	ImageButton backButton, saveButton;
	RadioButton blackButton, whiteButton, regularButton, portraitButton, landscapeButton;
	RadioGroup colorGroup, orientationGroup;
	View.OnClickListener backListener = new BackClickListener();
	View.OnClickListener galleryListener = new GalleryClickListener();
	View.OnClickListener logoutListener = new View.OnClickListener() {
		public void onClick(View v) {
			PreferenceManager.setDropboxLoggedIn(false);
			PreferenceManager.setDropboxAccessToken("");
			PreferenceManager.setDropboxUserName("");
			dropboxNameText.setText(PreferenceManager.getDropboxUserName());
			needsRefresh = true;
			if(!fromLogin && PreferenceManager.isDropboxLoggedIn()) {

			}
		}
	};
		
	View.OnClickListener facebookListener = new FacebookToggleListener();
	View.OnClickListener clearListener = new ClearInstagramListener();
	private boolean fromLogin;	
	AccessToken accessToken = null;
	AccessTokenTracker accessTokenTracker = null;
	/**
	 * initFacebookLogin replaces this with a new manager. onActivityResult reads the field, so
	 * login results go to whichever manager is current.
	 */
	CallbackManager callbackManager = CallbackManager.Factory.create();
	/**
	 * Set by the Dropbox logout tap and read and reset in onResume, so one logout leads to at most
	 * one sync run.
	 */
	boolean needsRefresh = false;
	boolean isActive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
		setContentView(R.layout.activity_settings);
		
		context = this;
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		
		initViews();


		// Any stored colour other than black shows as white.
		if(PreferenceManager.getBackgroundColor() == Color.BLACK) {
			blackButton.setChecked(true);
		} else {
			whiteButton.setChecked(true);
		}
		
		// Checking a button fires the group's listener, which writes the same value back to the
		// preferences. Any orientation other than "square" or "portrait" shows as landscape.
		if(PreferenceManager.getOrientation().equals("square")) {
			regularButton.setChecked(true);
		} else if(PreferenceManager.getOrientation().equals("portrait")) {
			portraitButton.setChecked(true);
		} else {
			landscapeButton.setChecked(true);
		}
		
	}

	@SuppressLint("WrongConstant")
	private void initViews() {
		toolbarTitle = (TextView)findViewById(R.id.toolbar_title);
		toolbarTitle.setText(getResources().getString(R.string.action_settings));
		
		backButton = (ImageButton)findViewById(R.id.ivBtnBack);
		backButton.setOnClickListener(backListener);
		
		saveButton = (ImageButton)findViewById(R.id.ivBtnNextforsave);
		saveButton.setVisibility(View.GONE);
		
		facebookNameText = (CustomTextView)findViewById(R.id.tvFbUserName);
		facebookNameText.setText(PreferenceManager.getFacebookUserName());
		
		instagramNameText = (CustomTextView)findViewById(R.id.tvInstaUserName);
		instagramNameText.setText(PreferenceManager.getInstagramUserName());
		
		dropboxNameText = (CustomTextView)findViewById(R.id.tvDropboxUserName);
		dropboxNameText.setText(PreferenceManager.getDropboxUserName());
		facebookNameText.setOnClickListener(facebookListener);
		instagramNameText.setOnClickListener(clearListener);
		dropboxNameText.setOnClickListener(logoutListener);
		findViewById(R.id.tvGallery).setOnClickListener(galleryListener);
		
		blackButton = (RadioButton)findViewById(R.id.radiobtnBlack);
		whiteButton = (RadioButton)findViewById(R.id.radiobtnWhite);
		colorGroup = (RadioGroup)findViewById(R.id.radiobgColor);
		colorGroup.setOnCheckedChangeListener(new ColorListener());
		
		regularButton = (RadioButton)findViewById(R.id.radiobtnRegular);
		portraitButton = (RadioButton)findViewById(R.id.radiobtnPortait);
		landscapeButton = (RadioButton)findViewById(R.id.radiobtnLandscape);
		orientationGroup = (RadioGroup)findViewById(R.id.radioOrientation);
		orientationGroup.setOnCheckedChangeListener(new OrientationListener());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// needsRefresh is cleared after the check whether or not the task started, so a failed
		// start is not retried on the next resume.
		if(needsRefresh) {
			try {
				PreferenceManager.setDropboxLoggedIn(true);
				new DropboxSyncTask().execute();
			} catch (IllegalStateException e) {
				Toast.makeText(this, "Authentication Error", Toast.LENGTH_SHORT).show();
			}
		}
		
		needsRefresh = false;
	}
	
	class DropboxSyncTask extends AsyncTask<Void, Void, Boolean> {
		
		String accountName = "";		

		@Override
		protected Boolean doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			
			// Writes accountName to the preferences first and then reads it back for the label, so
			// the label shows the stored value.
			PreferenceManager.setDropboxUserName(accountName);
			dropboxNameText.setText(PreferenceManager.getDropboxUserName());
		}
		
	}
	
	private void initFacebookLogin() {
		// The SDK is initialised here, before LoginManager is used, rather than when the screen is
		// created.
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		
		callbackManager = CallbackManager.Factory.create();
		// The callback is registered on the new manager, and onActivityResult forwards results to
		// that same field.
		LoginManager.getInstance().registerCallback(callbackManager, new LoginCallback());
		
		accessToken = AccessToken.getCurrentAccessToken();
		// With no current token this starts the read-permission login, and LoginCallback continues
		// the flow. With a token it goes straight to fetching the user's name.
		if(accessToken == null) {
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_photos", "public_profile", "email"));
		} else {
			requestUserInfo();
		}
	}
	
	private void requestUserInfo() {
		// The token is read again because after a fresh login it differs from the one seen in
		// initFacebookLogin. With no token, no request is sent.
		accessToken = AccessToken.getCurrentAccessToken();
		
		if(accessToken != null) {
			GraphRequest request = GraphRequest.newMeRequest(accessToken, new MeRequestCallback());
			
			Bundle parameters = new Bundle();
			parameters.putString("fields", USER_FIELDS);
			request.setParameters(parameters);
			
			// Runs asynchronously; the name arrives later in MeRequestCallback.
			GraphRequest.executeBatchAsync(request);
		}
	}
	
	private void logOutFacebook() {
		try {
			// Without a current token nothing is cleared, so the stored name and label stay as
			// they are.
			if(AccessToken.getCurrentAccessToken() != null) {
				LoginManager.getInstance().logOut();
				PreferenceManager.setFacebookUserName("");
				facebookNameText.setText("");
			}
		} catch (Exception ignored) {
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Without this forward, the Facebook login result never reaches LoginCallback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		super.onDestroy();

	}
	
	class BackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
		
	}
	
	class FacebookToggleListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			try {
				// An empty stored name means not logged in, so the tap logs in; any other value
				// means it logs out. Any exception, including from a null stored name, is only
				// printed.
				if(PreferenceManager.getFacebookUserName().equals("")) {
					initFacebookLogin();
				} else {
					logOutFacebook();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	class ClearInstagramListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Only the stored name is cleared; the on-screen label keeps its text until the screen
			// is created again.
			PreferenceManager.setInstagramUserName("");
		}

	}
	
	class ColorListener implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int selectedColor;
			
			switch (checkedId) {
				case R.id.radiobtnBlack:
					selectedColor = Color.BLACK;
					break;
				case R.id.radiobtnWhite:
					selectedColor = Color.WHITE;
					break;
				// Ids outside the two buttons, such as -1 when the group is cleared, leave the
				// stored colour unchanged.
				default:
					return;
			}
			
			PreferenceManager.setBackgroundColor(selectedColor);
		}
		
	}
	
	class OrientationListener implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			String orientation;
			
			switch (checkedId) {
				case R.id.radiobtnRegular:
					// These three strings are the values onCreate and ThemeTabActivity compare
					// against, so any new option must use matching text.
					orientation = "square";
					break;
				case R.id.radiobtnPortait:
					orientation = "portrait";
					break;
				case R.id.radiobtnLandscape:
					orientation = "landscape";
					break;
				default:
					return;
			}
			
			PreferenceManager.setOrientation(orientation);
		}
		
	}
		
	class LoginCallback implements FacebookCallback<LoginResult> {

		@Override
		public void onSuccess(LoginResult loginResult) {
			requestUserInfo();
		}

		@Override
		public void onCancel() {
			// Cancelling or failing the login closes the whole settings screen, not just the login
			// flow.
			finish();
		}

		@Override
		public void onError(FacebookException e) {
			finish();
		}
		
	}
	
	/**
	 * If the request fails (no object) or the response has no "name", the stored name and label
	 * are left unchanged.
	 */
	class MeRequestCallback implements GraphRequest.GraphJSONObjectCallback {

		@Override
		public void onCompleted(JSONObject object, GraphResponse response) {
			if(object == null) {
				return;
			}
			try {
				String name = object.getString("name");
				PreferenceManager.setFacebookUserName(name);

				// The name is read from the response a second time for the label; it is the same
				// value just stored.
				facebookNameText.setText(object.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
	}
		
	class GalleryClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The gallery screen opens only when AppUtils reports a network connection; otherwise
			// a toast is shown and nothing opens.
			if(AppUtils.isNetworkAvailable(SettingsActivity.this)) {
				Intent intent = new Intent(SettingsActivity.this, ImagePagerActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(), "Please Connect to Internet...", Toast.LENGTH_SHORT).show();
			}
		}

	}
	
}
