/*
 * Shows the videos the app has saved, taken from the platform media store and filtered to paths
 * inside the app folder, newest taken first. onCreateView builds the list. When a network is
 * available, flagged copies of some videos are added at intervals, with the intervals recorded in
 * the shared AppUtils.selectedIds. The list goes to a VideoListAdapter, and either the list or an
 * empty view with a create button is shown. deleteVideo removes a video's entries from that same
 * list and refreshes the adapter. The create button calls openAlbum on the host, and a native
 * banner ad lives and dies with the view.
 */
package images.tovideo.album;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;

import images.tovideo.adapter.VideoListAdapter;
import images.tovideo.data.VideoItem;
import images.tovideo.imagealbumselection.mycreation;
import images.tovideo.utils.AppUtils;

import java.util.ArrayList;

import top.app.moviemaker.weddingvideomaker.R;

/**
 * The Context and ImageLoader come in through a constructor, which the ValidFragment lint check
 * would otherwise flag.
 */
@SuppressLint({"ValidFragment"})
public class VideoListFragment extends Fragment {


    Context context;
    RecyclerView recyclerView;
    ImageLoader imageLoader;
    ImageButton createButton;

    LinearLayout emptyView;

    // Holds plain entries and flagged copies (last VideoItem argument true) together; deleteVideo
    // positions index into this combined list.
    ArrayList<VideoItem> videos = new ArrayList<>();
    VideoListAdapter videoAdapter;

    private NativeBannerAd nativeBannerAd;

    // With this constructor, context and imageLoader stay null. onCreateView then skips the media
    // query, and the create button does nothing.
    public VideoListFragment() {
    }

    public VideoListFragment(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    private String getVideoId(Cursor cursor) {
        // The numeric row id as text, appended to the content URI to address the video.
        return "" + cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    private String readColumn(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent from the
        // projection.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private void setupRecyclerView(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvAlubmPhotos);
        // Vertical and not reversed, so the first entry, the newest video, is at the top.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        });
    }

    // The position counts flagged copies too. Later entries are scanned backwards so a removal
    // never shifts an index not yet visited. For example, [A, A*, B] with position 0 removes A,
    // then A*, leaving [B].
    public void deleteVideo(int position) {
        // The dialog is shown and dismissed within this same UI-thread call.
        ProgressDialog progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
        progressDialog.setMessage("Deleting Video....");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The flagged copy of the same video goes with it.
        String deletedPath = videos.remove(position).path;
        for (int i = videos.size() - 1; i >= 0; i--) {
            if (videos.get(i).path.equals(deletedPath)) {
                videos.remove(i);
            }
        }
        videoAdapter.setVideos(videos);
        videoAdapter.refresh();
        // Both paths are needed, because the list may become empty after a deletion.
        if (videos.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        if (context != null) {
            Toast.makeText(context, "Video Deleted Successfully", Toast.LENGTH_SHORT).show();

        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_video_list, container, false);

        emptyView = (LinearLayout) rootView.findViewById(R.id.llCreateStroy);
        createButton = (ImageButton) rootView.findViewById(R.id.ivBtnCreate);
        createButton.setOnClickListener(new CreateButtonListener());

        setupRecyclerView(rootView);
        if (context != null) {
            // The LIKE pattern %/<app folder>/% matches any path containing that folder as a whole
            // segment, at any depth; datetaken DESC puts the newest video first.
            Cursor videoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "_display_name", "_size", "duration", "date_added"}, "_data like ? ", new String[]{"%/" + getResources().getString(R.string.app_folder_name) + "/%"}, "datetaken DESC");

            try {
                // positions after which an extra ad entry is inserted
                AppUtils.selectedIds.clear();
                // Adds multiples of 10 until one exceeds the row count. For example, 25 rows give
                // 0, 10, 20 and then 30, which breaks the loop. 30 rows give 0 through 40, since
                // 30 is not above 30.
                for (int i = 0; i < videoCursor.getCount(); i++) {
                    int adPosition = i * 10;
                    AppUtils.selectedIds.add(adPosition);
                    if (adPosition > videoCursor.getCount()) {
                        break;
                    }
                }

                // The fragment outlives its view, so a view made again starts from an empty list.
                videos.clear();
                // Entered only when the cursor has rows and can move to the first one.
                if (videoCursor.getCount() > 0 && videoCursor.moveToFirst()) {
                    int videoIndex = 0;
                    do {
                        // Builds the item URI from the media store base URI and the row id.
                        Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, getVideoId(videoCursor));
                        String path = readColumn(videoCursor, "_data");
                        String displayName = readColumn(videoCursor, "_display_name");
                        videos.add(new VideoItem(displayName, path, uri, false));
                        // With a network, a video whose cursor index is in selectedIds gets a
                        // flagged copy right after it. For example, 25 videos yield 28 entries, with
                        // extras after videos 0, 10 and 20.
                        if (AppUtils.isNetworkAvailable(getActivity())) {
                            if (AppUtils.selectedIds.contains(videoIndex)) {
                                videos.add(new VideoItem(displayName, path, uri, true));
                            }
                        }

                        // Counts cursor rows, not list entries, so selectedIds is matched against
                        // video order regardless of copies already added.
                        videoIndex++;
                    } while (videoCursor.moveToNext());
                    // The adapter also receives this fragment along with the combined list.
                    videoAdapter = new VideoListAdapter(this.context, this.imageLoader, this);
                    recyclerView.setAdapter(videoAdapter);
                    videoAdapter.setVideos(videos);
                    videoAdapter.refresh();
                    if (videoCursor.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                } else {
                    // Reached when the cursor is empty or cannot move to its first row; the
                    // adapter then gets an empty list and, with zero rows, the empty view is
                    // shown.
                    videoAdapter = new VideoListAdapter(this.context, this.imageLoader, this);
                    recyclerView.setAdapter(videoAdapter);
                    videoAdapter.setVideos(videos);
                    videoAdapter.refresh();
                    if (videoCursor.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading a row throws.
                videoCursor.close();
            }
        }

        // test device ID
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        // Uses a different ad unit string resource from the album screen; a new ad is made for
        // each view.
        nativeBannerAd = new NativeBannerAd(getContext(), getResources().getString(R.string.fb_native_banner2));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The ad can arrive after the fragment is detached; then getContext is null and
                // nothing is added.
                if (getContext() != null) {
                    NativeAdViewAttributes viewAttributes = new NativeAdViewAttributes()
                            .setBackgroundColor(Color.BLACK)
                            .setTitleTextColor(Color.WHITE)
                            .setDescriptionTextColor(Color.LTGRAY)
                            .setButtonColor(Color.WHITE)
                            .setButtonTextColor(Color.BLACK);
                    View adView = NativeBannerAdView.render(getContext(), nativeBannerAd, NativeBannerAdView.Type.HEIGHT_100, viewAttributes);
                    ((RelativeLayout) rootView.findViewById(R.id.native_banner2)).addView(adView);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        // Asynchronous; the banner only appears once onAdLoaded runs.
        nativeBannerAd.loadAd();


        return rootView;


    }

    @Override
    public void onDestroyView() {
        // The banner made with the view goes with it; the next view makes its own.
        nativeBannerAd.destroy();
        super.onDestroyView();
    }

    // Casts the context to mycreation, so the host passed to the constructor must be that activity
    // for the button to work.
    class CreateButtonListener implements View.OnClickListener{
        @Override
        public void onClick(View v){
            if (context != null) {
                ((mycreation) context).openAlbum();
            }
        }
    }
}
