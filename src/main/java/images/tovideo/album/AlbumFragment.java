/*
 * Lists the draft albums kept as subfolders of the app folder on external storage and, when one is
 * chosen, turns it back into an editing session. onCreateView sets up the RecyclerView and then
 * calls loadAlbums, which fills the static albumFolders list and attaches a DraftVideoAdapter that
 * receives this fragment. startLoading runs LoadAlbumTask in three steps. A progress dialog shows
 * on the UI thread. extractFrames then copies frames into tmp in the background and records them
 * in AppUtils.templateItems, the media database and the PreferenceManager frame counter. Finally
 * the album is deleted and SelectImageActivity starts in a fresh task. A native banner ad is
 * loaded with each view and destroyed with it.
 */
package images.tovideo.album;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;

import images.tovideo.activity.SelectImageActivity;
import images.tovideo.adapter.DraftVideoAdapter;
import images.tovideo.data.MediaItem;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import top.app.moviemaker.weddingvideomaker.R;
import top.images.tovideo.database.MediaDatabase;

/**
 * The Context and ImageLoader come in through a constructor rather than fragment arguments, which
 * the ValidFragment lint check would otherwise flag.
 */
@SuppressLint({"ValidFragment"})
public class AlbumFragment extends Fragment {
    // Static and shared, so it outlives any one fragment; it is null until the first loadAlbums
    // call and is replaced by a new list on each later call.
    public static ArrayList<String> albumFolders = null;
    DraftVideoAdapter albumAdapter;
    Context context;

    ImageLoader imageLoader;
    // Created in onPreExecute and dismissed in onPostExecute, so it spans the whole background
    // extraction.
    ProgressDialog progressDialog = null;
    RecyclerView recyclerView;
    private NativeBannerAd nativeBannerAd;

    // The context is used for dialogs, resources and starting activities. onPostExecute casts it
    // to Activity, so a successful load needs an Activity here.
    public AlbumFragment(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    // Rebuilds albumFolders from scratch on every call. A subfolder counts as an album only if it
    // holds frame_00001.jpg, and one without it is deleted. Folders named music, Themes, tmp,
    // FrontCover, BackCover, MyFbImage, Square, Portrait, Landscape and QyzxcTmp are never listed or deleted
    // here.
    private void loadAlbums() {
        albumFolders = new ArrayList<>();
        // Resolves to <external storage>/<app_folder_name>; each direct subfolder is an album
        // candidate.
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name));
        if (dir.exists() && dir.list() != null) {
            for (String folder : dir.list()) {
                File folderFile = new File(dir.getAbsolutePath() + "/" + folder);
                if (folderFile.isDirectory() && !folderFile.getName().equals("music")) {
                    if (!folderFile.getName().equals("Themes")) {
                        if ((!folderFile.getName().equals("tmp")) && (!folderFile.getName().equals("FrontCover")) && (!folderFile.getName().equals("BackCover")) && (!folderFile.getName().equals("MyFbImage")) && (!folderFile.getName().equals("Square")) && (!folderFile.getName().equals("Portrait")) && (!folderFile.getName().equals("Landscape")) && (!folderFile.getName().equals("QyzxcTmp"))) {
                            if (new File(folderFile, "frame_00001.jpg").exists()) {
                                albumFolders.add(folder);
                            } else {
                                // Deletion happens while listing, so opening this screen also
                                // clears out incomplete album folders.
                                deleteRecursively(folderFile);
                            }
                        }
                    }
                }
            }
        }
        // Uses recyclerView, so setupRecyclerView must have run first; onCreateView keeps that
        // order.
        albumAdapter = new DraftVideoAdapter(context, imageLoader, this);
        recyclerView.setAdapter(albumAdapter);
    }

    private void setupRecyclerView(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvAlubmPhotos);
        recyclerView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Asks the layout manager to lay out 300 extra pixels beyond the visible area, so
                // rows just off screen are prepared before scrolling reaches them.
                return 300;
            }
        });
    }

    // Copies an album's frames into tmp off the UI thread, then opens SelectImageActivity. The
    // album folder is deleted afterwards only if extraction succeeded.
    class LoadAlbumTask extends AsyncTask<Void, Void, Boolean> {
        String folderName = "";

        public LoadAlbumTask(String folderName) {
            this.folderName = folderName;
        }

        /**
         * Runs on a worker thread; extractFrames does file and database I/O there rather than on
         * the UI thread.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Any exception during extraction becomes false, so onPostExecute keeps the album
            // and stays on this screen.
            try {
                extractFrames(this.folderName);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The frames already sit in tmp by now, so removing the album folder does not take
            // away the copies SelectImageActivity will read.
            if (result) {
                deleteAlbum(this.folderName);
            }
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            if (result) {
                Intent intent = new Intent(context, SelectImageActivity.class);
                // Carries the album name even though that folder has just been deleted.
                intent.putExtra("foldername", "" + this.folderName);
                // NEW_TASK together with CLEAR_TASK drops the existing back stack, so the new
                // activity starts alone in a fresh task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Started and finished through context, which stays set after the fragment
                // is detached.
                context.startActivity(intent);
                ((Activity) context).finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground; setCancelable(false) keeps the back key
            // from dismissing the dialog mid-copy.
            progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
            progressDialog.setMessage("Preparing data...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


    }

    // Deletes children before their parent, since File.delete fails on a non-empty directory. It
    // stops at the first child that cannot be deleted and returns false, leaving the rest in
    // place. The callers in this file ignore the result.
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (String name : file.list()) {
                if (!deleteRecursively(new File(file, name))) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    // Only .jpg and .png files directly inside tmp are removed; .nomedia, other files and
    // subdirectories stay.
    private void clearTempFolder() {
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/tmp");
        if (dir.exists()) {
            File[] listFile = dir.listFiles();
            if (listFile != null) {
                for (File imageFile : listFile) {
                    if (imageFile.getName().endsWith(".jpg") || imageFile.getName().endsWith(".png")) {
                        imageFile.delete();
                    }
                }
            }
        }
    }

    // Copies the album's frame_00*.jpg files into tmp and records each one as a MediaItem in
    // AppUtils.templateItems and in the media database. Other frame_ files, frame_00000.jpg
    // included, are deleted from the album. Files not starting with frame_ are left alone. A frame
    // that cannot be read or copied ends the extraction with its IOException.
    private void extractFrames(String folderName) throws IOException {
        // Reused for every frame and reassigned before each copy.
        FileChannel src = null;
        // Cleared first so that templateItems ends up holding only this album's frames.
        if (AppUtils.templateItems.size() > 0) {
            AppUtils.templateItems.clear();
        }
        // The database is opened before tmp is touched; an open failure is rethrown, so the task
        // reports false and the album is kept.
        MediaDatabase mediaDatabase =null;
        try {
            mediaDatabase = new MediaDatabase(this.context);
            mediaDatabase.open();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        try {
            String tmpPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/tmp";
            File tmpDir = new File(tmpPath);
            // An existing tmp is emptied of old images. A new one gets a .nomedia file so media
            // scanners skip it. A failure to create that file is only logged.
            if (tmpDir.exists()) {
                clearTempFolder();
            } else {
                tmpDir.mkdirs();
                try {
                    new File(tmpDir, ".nomedia").createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/" + folderName);
            // If the album folder is missing, nothing is copied and the method still returns
            // normally, so LoadAlbumTask counts it as success.
            if (dir.exists()) {
                File[] listFile = dir.listFiles();
                if (listFile != null) {
                    // Sorted, so that the items follow the frame numbers.
                    java.util.Arrays.sort(listFile);
                    // File ordering compares path names as text, so frame_00002.jpg comes before
                    // frame_00010.jpg because the numbers are zero-padded to the same width.
                    for (File frameFile : listFile) {
                        if (frameFile.getName().startsWith("frame_")) {
                            if (frameFile.getName().equals("frame_00000.jpg")) {
                                frameFile.delete();
                            } else if (frameFile.getName().startsWith("frame_00") && frameFile.getName().endsWith(".jpg")) {
                                MediaItem mediaItem = new MediaItem();
                                mediaItem.position = -1;
                                File destination = new File(tmpDir, frameFile.getName());
                                try {
                                    src = new FileInputStream(frameFile).getChannel();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    throw e;
                                }
                                FileChannel dst = null;
                                try {
                                    dst = new FileOutputStream(destination).getChannel();
                                    dst.transferFrom(src, 0, src.size());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    throw e;
                                } finally {
                                    if (dst != null) {
                                        dst.close();
                                    }
                                    src.close();
                                }

                                // Points at the tmp copy, not the album file, which LoadAlbumTask
                                // deletes afterwards.
                                mediaItem.path = tmpPath + "/" + frameFile.getName();
                                mediaItem.id = -1;
                                mediaItem.selected = false;
                                mediaItem.isLocal = true;
                                // The index comes from a persistent counter that is never reset
                                // here. For example, with the counter at 5, three frames get 5, 6
                                // and 7, and the counter is left at 8.
                                mediaItem.selectionIndex = PreferenceManager.getFrameCount();
                                PreferenceManager.setFrameCount(mediaItem.selectionIndex + 1);
                                AppUtils.templateItems.add(mediaItem);
                                mediaDatabase.addMedia(mediaItem);
                            } else {
                                frameFile.delete();
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs on success and on any IOException thrown while copying.
            if (mediaDatabase != null) {
                mediaDatabase.close();
            }
        }
    }

    // Entry point for opening an album; returns at once while the task runs.
    public void startLoading(String folderName) {
        new LoadAlbumTask(folderName).execute(new Void[0]);
    }

    // Uses the context's resources rather than the fragment's, so it can run from onPostExecute
    // without relying on the fragment's own resource lookup.
    public void deleteAlbum(String folderName) {
        deleteRecursively(new File(Environment.getExternalStorageDirectory().getPath() + "/" + context.getResources().getString(R.string.app_folder_name) + "/" + folderName));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.view_album_photos, container, false);
        // Must precede loadAlbums, which sets its adapter on recyclerView.
        setupRecyclerView(rootView);
        loadAlbums();

        // test device ID
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        // A new ad is created for each view, using the ad unit id held in a string resource.
        nativeBannerAd = new NativeBannerAd(getContext(), getResources().getString(R.string.fb_native_banner3));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The ad may finish loading after the fragment is detached; then getContext is
                // null and nothing is added.
                if (getContext() != null) {
                    NativeAdViewAttributes viewAttributes = new NativeAdViewAttributes()
                            .setBackgroundColor(Color.BLACK)
                            .setTitleTextColor(Color.WHITE)
                            .setDescriptionTextColor(Color.LTGRAY)
                            .setButtonColor(Color.WHITE)
                            .setButtonTextColor(Color.BLACK);
                    View adView = NativeBannerAdView.render(getContext(), nativeBannerAd, NativeBannerAdView.Type.HEIGHT_100, viewAttributes);
                    ((RelativeLayout) rootView.findViewById(R.id.native_bannerdrafet)).addView(adView);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        // Loading is asynchronous; the banner is only added in onAdLoaded.
        nativeBannerAd.loadAd();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The banner made with the view goes with it; the next view makes its own.
        nativeBannerAd.destroy();
        super.onDestroyView();
    }

}
