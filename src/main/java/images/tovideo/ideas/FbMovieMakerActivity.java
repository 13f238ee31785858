/*
 * Lets the user log in to Facebook, loads their uploaded photos into a three-column grid and turns
 * the chosen ones into stored media items for SelectImageActivity. onCreate reads the date range
 * and mode extras into AppUtils, then either starts a login or calls fetchPhotos directly; a login
 * result reaches FbLoginCallback through onActivityResult. fetchPhotos issues a Graph request, and
 * FbPhotosCallback filters, sorts and caps the photos, fills AppUtils.clipItems and gives the
 * first sixteen positions. The Next button runs proceedWithSelection, which reads clipItems,
 * writes MediaItems to MediaDatabase and AppUtils.templateItems, and replaces this task with
 * SelectImageActivity.
 */
package images.tovideo.ideas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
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

import images.tovideo.activity.SelectImageActivity;
import images.tovideo.adapter.PhotoGridAdapter;
import images.tovideo.data.MediaItem;
import images.tovideo.response.PhotoResponse;
import images.tovideo.selection.SelectedPhoto;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;
import images.tovideo.view.CustomTextView;
import images.tovideo.view.RevealBackgroundView;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import top.app.moviemaker.weddingvideomaker.R;
import top.images.tovideo.database.MediaDatabase;

public class FbMovieMakerActivity extends FragmentActivity {

    /**
     * Sent as the Graph fields parameter, so the value is "source,picture,likes,created_time,from"
     * and the response carries only the keys PhotoItem maps.
     */
    private static final String PHOTO_FIELDS = TextUtils.join(",", new String[]{"source", "picture", "likes", "created_time", "from"});
    AccessToken accessToken = null;
    AccessTokenTracker accessTokenTracker = null;
    /**
     * Created in onCreate after sdkInitialize; onActivityResult forwards login results to it so
     * that FbLoginCallback runs.
     */
    CallbackManager callbackManager;
    /**
     * Set to this in onCreate and used for dialogs, toasts, the grid layout manager and the
     * adapter.
     */
    Context context;
    View.OnClickListener backListener = new FbBackClickListener();
    ImageButton backButton;
    View.OnClickListener nextListener = new FbNextClickListener();
    ImageButton nextButton;
    PhotoGridAdapter adapter;
    RecyclerView recyclerView;
    RevealBackgroundView revealView;
    ImageLoader imageLoader;
    /**
     * Shared with FbPhotosCallback, which dismisses it once photos are shown, none are found or
     * parsing fails; it stays null until fetchPhotos first runs.
     */
    ProgressDialog progressDialog = null;
    CustomTextView titleView;

    private void setupRecyclerView() {
        this.recyclerView = (RecyclerView) findViewById(R.id.rvAlbumList);
        // Three columns per row.
        this.recyclerView.setLayoutManager(new GridLayoutManager(this.context, 3));
    }

    /**
     * Shows a non-cancelable dialog, then requests photos only when the token grants user_photos.
     * FbPhotosCallback dismisses the dialog; without user_photos it is dismissed here.
     */
    private void fetchPhotos() {
        this.progressDialog = new ProgressDialog(this, R.style.AppDialogTheme);
        this.progressDialog.setMessage("Requesting...");
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        // Re-read on each call because fetchPhotos also runs from FbLoginCallback, right after a
        // login has set a new token.
        this.accessToken = AccessToken.getCurrentAccessToken();
        if (this.accessToken == null) {
            return;
        }
        if (hasUserPhotosPermission()) {
            Bundle parameters = new Bundle();
            parameters.putString("fields", PHOTO_FIELDS);
            // executeAsync returns at once; FbPhotosCallback.onCompleted receives the result and
            // takes over dismissing the dialog from here on.
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/photos/uploaded", parameters, HttpMethod.GET, new FbPhotosCallback()).executeAsync();
            return;
        }
        Toast.makeText(this, "permission not authorized", Toast.LENGTH_SHORT).show();
        this.progressDialog.dismiss();
    }

    /**
     * Turns every selected clip item (position 0 or more) into a stored MediaItem. SelectImageActivity
     * opens only if at least one item was made.
     */
    private void proceedWithSelection() {
        // A local dialog, separate from the progressDialog field, so it does not replace the one
        // fetchPhotos shows.
        ProgressDialog progressDialog = new ProgressDialog(this.context, R.style.AppDialogTheme);
        progressDialog.setMessage("Preparing...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Declared outside the try so that the later try and its finally can use it; the catch
        // block ends with return, so it is assigned by the time the later try runs.
        MediaDatabase database;
        try {
            database = new MediaDatabase(getApplicationContext());
            database.open();
        } catch (IOException e) {
            e.printStackTrace();
            if (AppUtils.templateItems.size() > 0) {
                AppUtils.templateItems.clear();
            }
            int count = AppUtils.clipItems.size();
            for (int i = 0; i < count; i++) {
                int position = AppUtils.clipItems.get(i).position;
                if (position >= 0) {
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.id = PreferenceManager.getMediaCounter();
                    PreferenceManager.setMediaCounter(mediaItem.id + 1);
                    mediaItem.folderId = -1;
                    mediaItem.path = AppUtils.clipItems.get(i).sourceUrl.toString();
                    mediaItem.type = -1;
                    mediaItem.fromFacebook = true;
                    mediaItem.position = position;
                    mediaItem.selectionIndex = position;
                    mediaItem.selected = false;
                    ((MediaDatabase) null).addMedia(mediaItem);
                    AppUtils.templateItems.add(mediaItem);
                }
            }
            if (AppUtils.templateItems.size() > 0) {
                progressDialog.dismiss();
                Toast.makeText(this.context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
            }
            if (AppUtils.clipItems.size() > 0) {
                AppUtils.clipItems.clear();
            }
            Collections.sort(AppUtils.templateItems, new FbPhotoOrderComparator());
            progressDialog.dismiss();
            Intent intent = new Intent(this, SelectImageActivity.class);
            intent.putExtra("instaidx", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        try {
            // Cleared first so that pressing Next again rebuilds the list instead of appending
            // duplicates.
            if (AppUtils.templateItems.size() > 0) {
                AppUtils.templateItems.clear();
            }
            int count = AppUtils.clipItems.size();
            for (int i = 0; i < count; i++) {
                int position = AppUtils.clipItems.get(i).position;
                // Only selected photos become media items. The callback sets -1 for every photo
                // after the first sixteen.
                if (position >= 0) {
                    MediaItem mediaItem = new MediaItem();
                    // Ids come from the shared media counter, advanced once per item: with the
                    // counter at 7 and three selected photos the ids are 7, 8 and 9, and the
                    // counter ends at 10.
                    mediaItem.id = PreferenceManager.getMediaCounter();
                    PreferenceManager.setMediaCounter(mediaItem.id + 1);
                    mediaItem.folderId = -1;
                    mediaItem.path = AppUtils.clipItems.get(i).sourceUrl.toString();
                    mediaItem.type = -1;
                    mediaItem.fromFacebook = true;
                    mediaItem.position = position;
                    // position and selectionIndex both take the clip position, which is 1 to 16
                    // for the photos the callback preselected.
                    mediaItem.selectionIndex = position;
                    mediaItem.selected = false;
                    database.addMedia(mediaItem);
                    AppUtils.templateItems.add(mediaItem);
                }
            }
        } catch (ArrayIndexOutOfBoundsException unused) {
        } finally {
            database.close();
        }

        if (AppUtils.templateItems.size() > 0) {
            // clipItems is cleared only when moving on, so an empty selection leaves the grid's
            // data in place for another try.
            if (AppUtils.clipItems.size() > 0) {
                AppUtils.clipItems.clear();
            }
            // Sorted in ascending getSortKey before the next screen reads templateItems.
            Collections.sort(AppUtils.templateItems, new FbPhotoOrderComparator());
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Intent intent = new Intent(this, SelectImageActivity.class);
            // instaidx 1 tags this screen as the source; the Instagram screen sends 2.
            intent.putExtra("instaidx", 1);
            // NEW_TASK with CLEAR_TASK clears the current task, so back from SelectImageActivity
            // does not return to this screen or the ones before it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Reached when no clip item had a position of 0 or more, including when clipItems is
        // empty.
        Toast.makeText(this.context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
    }

    /**
     * Orders media items by getSortKey, ascending. Equal keys compare as 0.
     */
    class FbPhotoOrderComparator implements Comparator<MediaItem> {
        @Override
        public int compare(MediaItem first, MediaItem second) {
            return compareBySortKey(first, second);
        }

        public int compareBySortKey(MediaItem first, MediaItem second) {
            // Integer.compareTo returns a negative, zero or positive result without the overflow
            // that subtracting two large keys could produce.
            return Integer.valueOf(first.getSortKey()).compareTo(Integer.valueOf(second.getSortKey()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity lives; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        // Long.parseLong throws unless sdate and edate are decimal strings. recordTime gets sdate
        // and startTime gets edate, and FbPhotosCallback keeps photos whose Date.getTime()
        // milliseconds lie between them, inclusive.
        AppUtils.recordTime = Long.parseLong(intent.getStringExtra("sdate"));
        AppUtils.startTime = Long.parseLong(intent.getStringExtra("edate"));
        // type must not be null, because the photo callback calls equals on it; the value "all"
        // turns off the date filter.
        AppUtils.currentLabel = intent.getStringExtra("type");
        // The SDK is initialized before the callback manager is created and before LoginManager is
        // used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        this.callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_album_list);
        this.context = this;
        initImageLoader();
        this.revealView = (RevealBackgroundView) findViewById(R.id.vRevealBackground);
        this.revealView.setVisibility(View.GONE);
        this.titleView = (CustomTextView) findViewById(R.id.toolbar_title);
        this.titleView.setText("Facebook Photos");
        this.backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        this.backButton.setOnClickListener(this.backListener);
        this.nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        this.nextButton.setOnClickListener(this.nextListener);
        setupRecyclerView();
        // Registered before any login starts, so the result of logInWithReadPermissions has a
        // handler.
        LoginManager.getInstance().registerCallback(this.callbackManager, new FbLoginCallback());
        this.accessToken = AccessToken.getCurrentAccessToken();
        if (this.accessToken == null) {
            try {
                // user_photos is requested because fetchPhotos sends the photo request only when
                // the token holds that permission; the result comes back through onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_photos", "email"));
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // An existing token skips the login and loads the photos straight away.
        fetchPhotos();
    }

    /**
     * Handles the login outcome: cancel or error closes the screen, and success loads the photos
     * with the new token.
     */
    class FbLoginCallback implements FacebookCallback<LoginResult> {

        @Override
        public void onCancel() {
            FbMovieMakerActivity.this.finish();
        }

        @Override
        public void onError(FacebookException facebookException) {
            FbMovieMakerActivity.this.finish();
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            fetchPhotos();
        }

    }

    /**
     * Parses the Graph response into PhotoResponse and keeps photos inside the date range unless
     * the label is "all". It sorts them oldest first, copies at most 51 into AppUtils.clipItems
     * with positions 1 to 16 on the first sixteen, and shows the grid. Any exception closes the
     * screen.
     */
    class FbPhotosCallback implements GraphRequest.Callback {

        @Override
        public void onCompleted(GraphResponse graphResponse) {
            try {
                // Subclassing TypeToken lets getType report PhotoResponse for Gson to build.
                Type type = new FbPhotoListType().getType();
                PhotoResponse photos = new Gson().fromJson(graphResponse.getRawResponse().toString(), type);
                int size = photos.data.size();
                // Earlier clip items are dropped, so each response replaces the grid's data.
                if (AppUtils.clipItems.size() > 0) {
                    AppUtils.clipItems.clear();
                }
                ImageEntryList responseImages = new ImageEntryList();
                responseImages.entries = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    Date createdDate = null;
                    try {
                        // In SimpleDateFormat, Z reads a numeric zone offset such as +0000 after
                        // the seconds; if parsing fails, createdDate stays null.
                        createdDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(photos.data.get(i).createdTime + "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Outside "all" mode only photos inside the requested date range are kept
                    if (!AppUtils.currentLabel.equals("all")
                            && (createdDate.getTime() < AppUtils.recordTime || createdDate.getTime() > AppUtils.startTime)) {
                        continue;
                    }
                    ImageEntry entry = new ImageEntry();
                    entry.source = photos.data.get(i).source;
                    entry.createdTime = photos.data.get(i).createdTime;
                    entry.picture = photos.data.get(i).picture;
                    // likeCount stays 0 when the response has no likes object; otherwise it is the
                    // number of entries in likes.data.
                    if (photos.data.get(i).likes != null) {
                        entry.likeCount = photos.data.get(i).likes.data.size();
                    }
                    responseImages.entries.add(entry);
                }
                // size now counts only the photos that passed the filter.
                size = responseImages.entries.size();
                if (size > 0) {
                    // Ascending getSortOrder puts the oldest photo first, so the sixteen oldest
                    // get the preselected positions.
                    Collections.sort(responseImages.entries, new FbImageOrderComparator());
                    int added = 0;
                    // added is incremented before the check, so at most 51 photos are taken. With
                    // 80 entries, i runs from 0 to 50 and the 52nd check fails.
                    for (int i = 0; i < size && ++added <= 51; i++) {
                        SelectedPhoto photo = new SelectedPhoto();
                        photo.pictureUrl = responseImages.entries.get(i).picture;
                        photo.sourceUrl = responseImages.entries.get(i).source;
                        // i values 0 to 15 get positions 1 to 16, and every later photo gets -1.
                        if (i <= 15) {
                            photo.position = i + 1;
                        } else {
                            photo.position = -1;
                        }
                        AppUtils.clipItems.add(photo);
                    }
                    // Set to 16 whatever the photo count, which matches the most positions the
                    // loop can hand out.
                    PreferenceManager.setSelectionCounter(16);
                    // Created only after clipItems has been filled for this response.
                    adapter = new PhotoGridAdapter(context, imageLoader);
                    recyclerView.setAdapter(adapter);
                    // The dialog is dismissed only if it exists and is still showing.
                    if (progressDialog == null || !progressDialog.isShowing()) {
                        return;
                    }
                    progressDialog.dismiss();
                    return;
                }
                // Reached when the response held no photos or the date filter removed every one.
                Toast.makeText(context, "No images", Toast.LENGTH_SHORT).show();
                if (progressDialog == null || !progressDialog.isShowing()) {
                    return;
                }
                progressDialog.dismiss();
            } catch (Exception e) {
                // Any failure above, such as unparseable JSON or a missing raw response, dismisses
                // the dialog if showing and closes the screen.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                finish();
            }
        }

        class FbImageOrderComparator implements Comparator<ImageEntry> {

            @Override
            public int compare(ImageEntry first, ImageEntry second) {
                return compareByTimestamp(first, second);
            }

            public int compareByTimestamp(ImageEntry first, ImageEntry second) {
                // Compares creation times in seconds; entries whose date fails to parse get 0 and
                // sort first.
                return Integer.valueOf(first.getSortOrder()).compareTo(Integer.valueOf(second.getSortOrder()));
            }

        }

        class FbPhotoListType extends TypeToken<PhotoResponse> {
            FbPhotoListType() {
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Clears the keep-screen-on flag added in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result to callbackManager is what delivers the login outcome to
        // FbLoginCallback; without it onSuccess never runs.
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Configures the shared ImageLoader singleton with a weak-reference memory cache, memory and
     * disk caching, RGB_565 bitmaps at 2 bytes per pixel instead of 4, and a 400 ms fade-in.
     * onCreate runs it before any adapter is given imageLoader.
     */
    private void initImageLoader() {
        // Create global configuration and initialize ImageLoader with this config
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(400))
                        .build()).build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

    }

    /**
     * Makes the toolbar back button act like the system back key.
     */
    class FbBackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    }

    /**
     * Makes the toolbar next button start the hand-off in proceedWithSelection.
     */
    class FbNextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            proceedWithSelection();
        }
    }

    /**
     * return true if the current access token grants the user_photos permission
     */
    private boolean hasUserPhotosPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("user_photos");
    }

    /**
     * Holds the photos that passed the date filter until they are sorted and copied into
     * clipItems.
     */
    static class ImageEntryList {
        ArrayList<ImageEntry> entries;
    }

    /**
     * One filtered photo. createdTime keeps the raw Graph string and is parsed again on every
     * getSortOrder call, so each comparison during the sort parses twice.
     */
    static class ImageEntry {
        String source;
        String createdTime;
        String picture;
        int likeCount;

        /** The creation time in seconds, so that the oldest photo comes first. */
        int getSortOrder() {
            try {
                // Dividing milliseconds by 1000 gives epoch seconds, which fit an int up to 2^31 −
                // 1; a null or malformed createdTime returns 0.
                return (int) (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(createdTime).getTime() / 1000);
            } catch (Exception e) {
                return 0;
            }
        }
    }

}
