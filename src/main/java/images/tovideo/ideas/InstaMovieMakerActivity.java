/*
 * Shows an Instagram photo screen with the same grid, date-range extras and hand-off as the
 * Facebook screen. onCreate stores sdate, edate and type in AppUtils, builds a three-column grid,
 * wires Back and Next and shows a connecting dialog. Next runs proceedWithSelection, which reads
 * whatever AppUtils.clipItems already holds, writes MediaItems to MediaDatabase and
 * AppUtils.templateItems, sorts them and replaces the task with SelectImageActivity. Shared state
 * lives in AppUtils and the PreferenceManager media counter.
 */
package images.tovideo.ideas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import images.tovideo.activity.SelectImageActivity;
import images.tovideo.data.MediaItem;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;
import images.tovideo.view.RevealBackgroundView;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import top.app.moviemaker.weddingvideomaker.R;
import top.images.tovideo.database.MediaDatabase;

/**
 * The Instagram screen hands off the same way as the Facebook screen but tags instaidx 2. Clip
 * items with a position of 0 or more become stored MediaItems.
 */
public class InstaMovieMakerActivity extends Activity {

    public static String CALLBACK_URL = "http://yourcallback.com/";
    View.OnClickListener backListener = new InstaBackClickListener();
    ImageButton backButton;
    View.OnClickListener nextListener = new InstaNextClickListener();
    ImageButton nextButton;
    /**
     * Holds the connecting dialog so that onDestroy can dismiss it.
     */
    ProgressDialog progressDialog = null;
    RecyclerView recyclerView;
    TextView titleView;
    RevealBackgroundView revealView;
    Context context;
    ImageLoader imageLoader;

    private void setupRecyclerView() {
        this.recyclerView = (RecyclerView) findViewById(R.id.rvAlbumList);
        // Three columns per row, as on the Facebook screen.
        this.recyclerView.setLayoutManager(new GridLayoutManager(this.context, 3));
    }

    /**
     * Shows dialog while connecting to Instagram
     */
    private void showConnectingDialog() {
        // Cancelable: nothing on this screen connects and then dismisses it, so back closes it.
        this.progressDialog = new ProgressDialog(this, R.style.AppDialogTheme);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setMessage("Connecting to Instagram...");
        this.progressDialog.show();
    }

    /**
     * Builds templateItems from the selected clip items. SelectImageActivity opens
     * only if at least one was built; otherwise a toast asks for a selection.
     */
    private void proceedWithSelection() {

        // A local dialog, separate from the connecting dialog held in the progressDialog field.
        final ProgressDialog progressDialog = new ProgressDialog(this.context, R.style.AppDialogTheme);
        progressDialog.setMessage("Preparing...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Starts as null so that finally can tell whether the constructor produced a database.
        MediaDatabase database = null;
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
                    MediaItem item = new MediaItem();
                    item.id = PreferenceManager.getMediaCounter();
                    PreferenceManager.setMediaCounter(item.id + 1);
                    item.folderId = -1;
                    item.path = AppUtils.clipItems.get(i).sourceUrl.toString();
                    item.type = -1;
                    item.fromFacebook = true;
                    item.position = position;
                    item.selectionIndex = position;
                    item.selected = false;
                    ((MediaDatabase) null).addMedia(item);
                    AppUtils.templateItems.add(item);
                }
            }
            if (AppUtils.templateItems.size() > 0) {
                if (AppUtils.clipItems.size() > 0) {
                    AppUtils.clipItems.clear();
                }
                Collections.sort(AppUtils.templateItems, new InstaOrderComparator());
                progressDialog.dismiss();
                Intent intent = new Intent(InstaMovieMakerActivity.this, SelectImageActivity.class);
                intent.putExtra("instaidx", 2);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            }
            progressDialog.dismiss();
            Toast.makeText(this.context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
        }
        try {
            // Cleared first so that a repeated Next rebuilds the list instead of appending to it.
            if (AppUtils.templateItems.size() > 0) {
                AppUtils.templateItems.clear();
            }
            int count = AppUtils.clipItems.size();
            for (int i = 0; i < count; i++) {
                int position = AppUtils.clipItems.get(i).position;

                // Only selected photos are kept, matching the Facebook screen, where -1 marks
                // photos beyond the first sixteen.
                if (position >= 0) {
                    MediaItem item = new MediaItem();
                    // Each item takes the next media counter value and advances it, so three items
                    // starting from counter 20 get ids 20, 21 and 22 and leave the counter at 23.
                    item.id = PreferenceManager.getMediaCounter();
                    PreferenceManager.setMediaCounter(item.id + 1);
                    item.folderId = -1;
                    item.path = AppUtils.clipItems.get(i).sourceUrl.toString();
                    item.type = -1;
                    item.fromFacebook = true;
                    item.position = position;
                    // Both fields take the clip position, which the comparator and the next screen
                    // receive unchanged.
                    item.selectionIndex = position;
                    item.selected = false;
                    database.addMedia(item);
                    AppUtils.templateItems.add(item);
                }
            }
        } catch (ArrayIndexOutOfBoundsException unused) {
        } finally {
            // database is still null here only if the MediaDatabase constructor threw.
            if (database != null) {
                database.close();
            }
        }
        if (AppUtils.templateItems.size() > 0) {
            // clipItems is kept after an empty selection so the user can choose again; it is
            // cleared only when moving on.
            if (AppUtils.clipItems.size() > 0) {
                AppUtils.clipItems.clear();
            }
            // Sorted in ascending getSortKey before SelectImageActivity reads templateItems.
            Collections.sort(AppUtils.templateItems, new InstaOrderComparator());
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Intent intent = new Intent(InstaMovieMakerActivity.this, SelectImageActivity.class);
            // instaidx 2 tags this screen as the source; the Facebook screen sends 1.
            intent.putExtra("instaidx", 2);
            // Clears the current task, so back from SelectImageActivity does not return here.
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
     * Orders media items by getSortKey, ascending, the same as the Facebook comparator.
     */
    class InstaOrderComparator implements Comparator<MediaItem> {
        @Override
        public int compare(MediaItem first, MediaItem second) {
            return compareBySortKey(first, second);
        }

        public int compareBySortKey(MediaItem first, MediaItem second) {
            // Integer.compareTo gives the ordering sign without the overflow a subtraction could
            // hit.
            return Integer.valueOf(first.getSortKey()).compareTo(Integer.valueOf(second.getSortKey()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays on until onDestroy clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        // Long.parseLong throws unless sdate and edate are decimal strings; they fill the same
        // AppUtils fields the Facebook screen uses for its date range.
        AppUtils.recordTime = Long.parseLong(intent.getStringExtra("sdate"));
        AppUtils.startTime = Long.parseLong(intent.getStringExtra("edate"));
        // Stored in AppUtils.currentLabel, where the Facebook photo callback treats "all" as no
        // date filter.
        AppUtils.currentLabel = intent.getStringExtra("type");
        setContentView(R.layout.activity_album_list);
        this.context = this;
        initImageLoader();
        this.revealView = (RevealBackgroundView) findViewById(R.id.vRevealBackground);
        this.revealView.setVisibility(View.GONE);
        this.titleView = (TextView) findViewById(R.id.toolbar_title);
        this.titleView.setText("Instagram Photos");
        this.backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        this.backButton.setOnClickListener(this.backListener);
        // This screen's Next button is ivBtnNextforsave, not the ivBtnNext the Facebook screen
        // uses in the same layout.
        this.nextButton = (ImageButton) findViewById(R.id.ivBtnNextforsave);
        this.nextButton.setOnClickListener(this.nextListener);
        setupRecyclerView();
        // Shown only after the views and listeners are set up.
        showConnectingDialog();
    }

    /**
     * Makes the toolbar back button act like the system back key.
     */
    class InstaBackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }

    }

    /**
     * Makes the toolbar next button start the hand-off in proceedWithSelection.
     */
    class InstaNextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            proceedWithSelection();
        }

    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity's window goes away makes Android report a
        // leaked window, so it is dismissed first.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Same ImageLoader setup as the Facebook screen: weak memory cache, memory and disk caching,
     * RGB_565 bitmaps and a 400 ms fade-in, applied to the shared singleton in onCreate.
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

}
