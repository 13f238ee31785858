/*
 * Logs the user in to Facebook when no token exists, then fetches the profile name, the album list
 * and each album's photos through chained asynchronous Graph requests. The results go into the
 * shared AppUtils.facebookItems list, and then the album list screen opens. Each step starts the
 * next one from its callback: login, fetchProfile, ProfileCallback, loadAlbums, AlbumsCallback,
 * then loadAlbumPhotos once per album. A non-cancelable progress dialog spans the chain, and
 * exceptions in the callbacks dismiss it and finish the activity. When the album screen returns,
 * the sum of all albums' selected counts is passed back to the caller.
 */
package images.tovideo.facebook;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import images.tovideo.response.AlbumResponse;
import images.tovideo.response.PhotoResponse;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import top.app.moviemaker.weddingvideomaker.R;

public class FbMainActivity extends FragmentActivity {

    /**
     * Comma-joined field lists for the Graph fields parameter: "id,name" for the profile, and five
     * photo fields for each album's photos.
     */
    private static final String PROFILE_FIELDS = TextUtils.join(",", Arrays.asList("id", "name"));
    private static final String PHOTO_FIELDS = TextUtils.join(",", Arrays.asList("source", "picture",
            "likes", "created_time", "from"));
    /**
     * Created only on the login path; it stays null when onCreate returns early, which is why
     * onActivityResult checks it.
     */
    CallbackManager callbackManager;
    AccessToken accessToken = null;
    AccessTokenTracker accessTokenTracker = null;

    /**
     * Parsed /me/albums result; loadAlbumPhotos and its callback read each album's id and name
     * from it at currentAlbumIndex.
     */
    AlbumResponse albumList;
    /**
     * Position of the album whose photos are being requested; it moves forward by one after each
     * album is stored.
     */
    int currentAlbumIndex = 0;
    /**
     * Passed in by the caller under "instaidx" and handed on unchanged to the album list screen.
     */
    int instaIndex = 0;

    ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instaIndex = getIntent().getIntExtra("instaidx", 0);

        // When AppUtils.isReady is false, nothing is loaded and the activity does not finish
        // itself.
        if(!AppUtils.isReady)
            return;

        // Albums already loaded in this process are reused, so no login or network request is
        // made.
        if(AppUtils.facebookItems.size()>0) {
            openAlbumList();
            return;
        }

        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();

        // The callback is registered before any login starts, so the login result, which arrives
        // through onActivityResult, reaches LoginCallback.
        LoginManager.getInstance().registerCallback(callbackManager, new LoginCallback());

        this.accessToken  = AccessToken.getCurrentAccessToken();
        // With no current token the user is asked to log in; an existing token goes straight to
        // the profile request.
        if(this.accessToken==null) {
            LoginManager.getInstance().logInWithReadPermissions(FbMainActivity.this,
                    Arrays.asList("public_profile", "user_photos", "public_profile", "email"));
        }
        else
            fetchProfile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Success continues the chain with fetchProfile; cancel or error just finishes the activity
     * without setting a result.
     */
    class LoginCallback implements FacebookCallback<LoginResult> {

        @Override
        public void onSuccess(LoginResult loginResult) {

            FbMainActivity.this.fetchProfile();
        }

        @Override
        public void onCancel() {

            FbMainActivity.this.finish();
        }

        @Override
        public void onError(FacebookException e) {

            FbMainActivity.this.finish();
        }

    }

    class ProfileCallback implements GraphRequest.GraphJSONObjectCallback {
        @Override
        public void onCompleted(JSONObject jsonObject, GraphResponse response) {
            try {
                // Stores the account name, then starts the album request; any exception, such as a
                // missing name field, closes the dialog and the activity.
                String fbName = jsonObject.getString("name");
                PreferenceManager.setFacebookUserName(fbName);

                loadAlbums();
            }
            catch (Exception e) {
                e.printStackTrace();
                if (progressDialog!=null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                FbMainActivity.this.finish();
            }
        }
    }

    private void fetchProfile() {
        // The dialog stays up until openAlbumList or a failure path dismisses it; it cannot be
        // canceled, and only onBackPressed closes it otherwise.
        progressDialog = new ProgressDialog(this, R.style.AppDialogTheme);
        progressDialog.setMessage("Requesting...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Read again because a login that just succeeded sets a new current token.
        this.accessToken  = AccessToken.getCurrentAccessToken();
        if(this.accessToken!=null) {
            GraphRequest request = GraphRequest.newMeRequest(
                    this.accessToken
                    , new ProfileCallback());

            Bundle parameters = new Bundle();
            parameters.putString("fields", PROFILE_FIELDS);
            request.setParameters(parameters);
            // Sends the single request asynchronously; ProfileCallback receives the result.
            GraphRequest.executeBatchAsync(request);
        }
    }

    private void openAlbumList(){
        if (progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Intent intent = new Intent(FbMainActivity.this, FbAlbumListActivity.class);
        intent.putExtra("instaidx", instaIndex);
        // Request code 99 is what onActivityResult checks to return the selection total once the
        // album list closes.
        startActivityForResult(intent, 99);
    }

    class AlbumsCallback implements GraphRequest.Callback {
        @Override
        public void onCompleted(GraphResponse response) {
            try {
                Type type = new TypeToken<AlbumResponse>(){}.getType();
                // Gson maps the raw JSON body onto AlbumResponse; a body that cannot be read or
                // parsed throws into the catch below.
                albumList = new Gson().fromJson(
                        response.getRawResponse().toString(),
                        type);

                // If data is empty, count is 0 and the first get(0) in loadAlbumPhotos throws,
                // which this catch handles by closing the activity.
                int count = albumList.data.size();

                // Cleared so that a fresh load does not append to albums from an earlier one.
                if(AppUtils.facebookItems.size()>0)
                    AppUtils.facebookItems.clear();
                currentAlbumIndex = 0;
                loadAlbumPhotos(count);

            } catch (Exception e) {
                if (progressDialog!=null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                FbMainActivity.this.finish();
            }
        }
    }

    // Loads the photos of one album after another, then opens the album list.
    private void loadAlbumPhotos(int count) {

        // Read on each call, so the chain requests the albums in order 0, 1, 2 and so on.
        String albumId = albumList.data.get(currentAlbumIndex).id;

        if(hasPhotoPermission()) {
            Bundle photoParam = new Bundle();
            photoParam.putString("fields", PHOTO_FIELDS);
            // Requests this album's photos with the photo fields; the callback below runs when the
            // response arrives.
            GraphRequest photoRequest = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/" + albumId + "/photos",
                    photoParam,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {

                            try {
                                Type type = new TypeToken<PhotoResponse>(){}.getType();
                                PhotoResponse photoList = new Gson()
                                        .fromJson(
                                        response.getRawResponse().toString(),
                                        type);

                                // Built from the album at currentAlbumIndex, which has not moved
                                // since this request was sent, because only this callback advances
                                // it.
                                AlbumInfo album = new AlbumInfo();
                                album.albumId =  albumList.data.get(currentAlbumIndex).id;
                                album.albumName =  albumList.data.get(currentAlbumIndex).name;
                                album.selectedCount = 0;
                                album.photos = new ArrayList<PhotoItem>();

                                int photoCount = photoList.data.size();

                                // Once the shared list already holds count albums, the index jumps
                                // to count, so the chain stops without adding a duplicate.
                                if(AppUtils.facebookItems.size()==count) {
                                    currentAlbumIndex = count;
                                } else {
                                    if (photoCount > 0) {
                                        // Only the two URLs are copied from each photo, and -1
                                        // marks each photo as unselected.
                                        for (int index = 0; index < photoCount; index++) {
                                            PhotoItem item = new PhotoItem();
                                            item.sourceUrl = photoList.data.get(index).source;
                                            item.pictureUrl = photoList.data.get(index).picture;
                                            item.selectionIndex = -1;
                                            album.photos.add(item);
                                        }
                                    }

                                    // The album is stored even when it has no photos.
                                    AppUtils.facebookItems.add(album);
                                    currentAlbumIndex = currentAlbumIndex + 1;
                                }

                                // Each callback sends the next request, so one request is in
                                // flight at a time. With count 3 the chain stores albums 0, 1 and
                                // 2, the index reaches 3, and the album list opens.
                                if (currentAlbumIndex < count) {
                                    loadAlbumPhotos(count);
                                } else {
                                    openAlbumList();
                                }

                            } catch (Exception e) {
                                if (progressDialog!=null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                FbMainActivity.this.finish();
                            }
                        }
                    }
            );
            photoRequest.executeAsync();
        }
    }

    private void loadAlbums(){

        // Albums are fetched only when user_photos is granted; otherwise the user is told and the
        // activity closes.
        if(hasPhotoPermission()) {
            GraphRequest albumsRequest = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/albums",
                    null,
                    HttpMethod.GET,
                    new AlbumsCallback()
            );
            albumsRequest.executeAsync();
        }else{
            Toast.makeText(FbMainActivity.this, "Photo permission not granted", Toast.LENGTH_SHORT).show();
            if (progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            FbMainActivity.this.finish();
        }
    }

    private boolean hasPhotoPermission() {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        // Checks the current token on each call, so a token changed by a login is seen; a missing
        // token counts as no permission.
        return (token != null) && token.getPermissions().contains("user_photos");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (callbackManager != null) {
            // Forwarded for every request code so the Facebook SDK can deliver a login result to
            // its registered callback.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if(requestCode == 99) {
            int selectedCount = 0;
            // Sums selectedCount over all stored albums; with albums at 2, 0 and 3 the caller
            // receives count 5.
            for(int index = 0; index< AppUtils.facebookItems.size(); index++) {
                AlbumInfo item = AppUtils.facebookItems.get(index);
                selectedCount += item.selectedCount;
            }
            Intent returnIntent = new Intent();
            returnIntent.putExtra("count", selectedCount);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes any open dialog and returns RESULT_OK with no count extra.
        if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.dismiss();
        setResult(RESULT_OK);
        finish();
    }
}
