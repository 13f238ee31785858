/*
 * Lists the device's gallery images as albums, grouped by bucket and filtered by the orientation
 * preference, and shows the images already chosen in a banner strip and a pager. LoadAlbumsTask
 * fills albumList and AppUtils.albumPacks in the same order, and the folder list is built from
 * them by index. On Next, a FrameRenderer walks AppUtils.selectedImages in a chain: loadNext loads
 * an image, renderBitmap draws it at frame size with its stored matrix and color settings, a
 * delayed tick adds the managerFrame overlay, and the mode handler writes a JPEG and calls
 * loadNext again until currentIndex reaches totalImages. AppUtils.selectedImages and
 * AppUtils.editItems are kept aligned by index, so edit settings must exist for every selected
 * image before rendering starts. The static previewBitmap carries each rendered frame from
 * renderBitmap to the tick and the handlers.
 */
package images.tovideo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.example.library.banner.BannerLayout;

import images.tovideo.adapter.AlbumAdapter;
import images.tovideo.adapter.PhotoBannerAdapter;
import images.tovideo.adapter.PhotoFolderAdapter;
import images.tovideo.callback.IndexCallback;
import images.tovideo.data.Album;
import images.tovideo.data.PackItem;
import images.tovideo.data.PhotoEntry;
import images.tovideo.data.PhotoItem;
import images.tovideo.folder.FolderItem;
import images.tovideo.folder.PhotoFolder;
import images.tovideo.ads.AdHelper;
import images.tovideo.imagealbumselection.MainActivity;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;
import images.tovideo.view.RevealBackgroundView;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import top.animoto.android.views.DraggableGridView;
import top.app.moviemaker.weddingvideomaker.R;
import top.app.moviemaker.weddingvideomaker.VideoMakerActivity;
import top.images.editpack.EditInfo;
import top.images.editpack.PhotoEditorActivity;
import top.images.tovideo.database.MediaDatabase;
import top.overlay.widget.OverlayText;
import top.overlay.widget.OverlayTouchCallback;

/**
 * Also serves as the touch listener for preview tiles and as the listener for the reveal
 * animation's state.
 */
public class AlbumListActivity extends AppCompatActivity
        implements View.OnTouchListener, RevealBackgroundView.OnStateChangeListener {
    /**
     * Static and public, so other classes can see it; onAlbumsLoaded gives each album a new list
     * object, so each PhotoFolder keeps its own list.
     */
    public static ArrayList<PhotoItem> photoItems = new ArrayList<>();
    /**
     * Frame-size ARGB bitmap of the image being rendered, set by renderBitmap and read by the tick
     * and the mode handlers; null means the current image could not be decoded and is skipped. As
     * a static field it outlives this activity instance.
     */
    public static Bitmap previewBitmap;

    /**
     * Its children carry their position as a tag; deleteSelectedPhoto removes one child and
     * renumbers the children after it.
     */
    public static DraggableGridView draggableGrid;
    /**
     * Read from the instaidx extra and passed on to VideoMakerActivity; the value 11 also keeps
     * AppUtils.textValue when Next is pressed.
     */
    static int instaIndex;
    /**
     * Read from the instaidxx extra, with 1 as the default; 0 hides the nothing text in onCreate.
     */
    static int instaFlag;
    /**
     * Set in onCreate and used by the FrameRenderer constructor to build outputFolder.
     */
    private static String appFolderPath;
    /**
     * Both frame sides are set by the FrameRenderer constructor from the orientation preference;
     * they keep their earlier value, 0 at first, when the preference is not square, portrait or
     * landscape.
     */
    int frameHeight = 0;
    int frameWidth = 0;
    /**
     * FrameTickRunnable checks these flags in order: saveFramesMode wins over videoMode, and when
     * both are false each frame only goes to addPreviewImage.
     */
    boolean saveFramesMode = false;
    boolean videoMode = false;
    /**
     * Folder that receives the JPEG frames; the Next path sets it twice, and the second value (the
     * temporary folder) is the one used.
     */
    String outputFolder;
    /**
     * Counter used to name frame files; writeVideoFrame adds 1 to it in the name, so a start value
     * of 0 names the first file frame_00001.jpg.
     */
    int frameNumber = 1;
    /**
     * Set by showDeleteDialog and read by deleteSelectedPhoto once OK is pressed.
     */
    int selectedPosition = 0;
    MediaDatabase mediaDatabase = null;
    /**
     * These live on the activity, not on the renderer, so two renderers running at once would
     * share and advance the same index.
     */
    int totalImages;
    int currentIndex = 0;
    /**
     * Working state for queryGalleryImages: the photos of the bucket now being read, the albums
     * found so far, and the id of the open bucket.
     */
    ArrayList<PhotoEntry> bucketPhotos = null;
    ArrayList<Album> albumList = null;
    AlbumAdapter albumAdapter;
    String currentBucketId = "";
    Context context;
    Toolbar toolbar;
    /**
     * The Next button uses nextClickListener, a separate instance of the same class.
     */
    View.OnClickListener previewListener = new PreviewClickListener();
    /**
     * loadingDialog is shown while frames are rendered, and progressDialog while albums are
     * loaded.
     */
    ProgressDialog waitDialog = null;
    RelativeLayout parentView;
    PackItem currentPack = null;
    RecyclerView albumRecycler;
    TextView titleText;
    RevealBackgroundView revealBackground;
    String folderName = null;
    FrameLayout managerFrame;
    FrameLayout containerFrame;
    FrameLayout viewFrame;
    ProgressDialog loadingDialog;
    View.OnClickListener nextClickListener = new PreviewClickListener();
    View.OnClickListener backClickListener = new BackPressListener();
    private ViewPager viewPager;
    private TextView sizeText;
    private ImageView leftImage;
    private ImageView rightImage;
    private List<PhotoFolder> folderList;
    private ProgressDialog progressDialog;
    ImageLoader imageLoader;
    ImageButton backButton;
    ImageButton nextButton;

    /**
     * Builds a preview tile with the rendered frame as background and drag_image_frame on top,
     * this activity as touch listener, and the position as a String tag that onTouch parses back
     * to an index. The bitmap is also stored in previewBitmap.
     */
    private void addPreviewImage(Bitmap bitmap, int position) {
        ImageView imageView = new ImageView(this.context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackground(new BitmapDrawable(getResources(), bitmap));
        imageView.setImageResource(R.drawable.drag_image_frame);
        imageView.setOnTouchListener(this);
        imageView.setTag("" + position);
        previewBitmap = bitmap;
        Log.i("previewbitmap", "" + previewBitmap);
    }

    /**
     * Handles OK in the delete dialog: removes the photo at selectedPosition, then closes the
     * dialog.
     */
    class DeleteClickListener implements DialogInterface.OnClickListener {
        DeleteClickListener() {
        }

        public void onClick(DialogInterface dialogInterface, int which) {
            AlbumListActivity.this.deleteSelectedPhoto();
            dialogInterface.dismiss();
        }
    }

    class CancelClickListener implements DialogInterface.OnClickListener {
        CancelClickListener() {
        }

        public void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
        }
    }

    class PreviewClickListener implements View.OnClickListener {
        PreviewClickListener() {
        }

        /**
         * Handles Next: checks the selection, prepares the temporary frame folder, then starts one
         * render pass in video mode that ends in VideoMakerActivity.
         */
        public void onClick(View view) {
            AlbumListActivity.this.folderName = null;
            AppUtils.filterIndex = -1;
            // Caption text is kept only when the activity was opened with instaidx 11.
            if (AlbumListActivity.instaIndex != 11) {
                AppUtils.textValue = null;
            }
            // Settings are created here if there are none, because renderBitmap reads editItems at
            // the same position as selectedImages.
            if (AppUtils.editItems.size() <= 0) {
                AlbumListActivity.this.ensureEditInfos();
            }
            // At least two images are needed; with 0 or 1 a toast is shown and nothing is
            // rendered.
            if (AppUtils.selectedImages.size() <= 1) {
                Toast.makeText(AlbumListActivity.this.context, "Select at Least 2 images", Toast.LENGTH_SHORT).show();
                return;
            }

            loadingDialog = new ProgressDialog(context, R.style.AppDialogTheme);
            loadingDialog.setMessage("Preparing Preview.. ");
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            // Both loader caches are emptied before the images are loaded again for rendering.
            if (AlbumListActivity.this.imageLoader != null) {
                AlbumListActivity.this.imageLoader.clearDiskCache();
                AlbumListActivity.this.imageLoader.clearMemoryCache();
            }
            // The constructor sets the frame size, resets currentIndex and totalImages, and sets
            // outputFolder; the next line then replaces that folder with the temporary one.
            FrameRenderer frameRenderer = new FrameRenderer();
            outputFolder = Environment.getExternalStorageDirectory().getPath() + "/" + AlbumListActivity.this.getResources().getString(R.string.app_folder_name) + "/QyzxcTmp";
            // Old .jpg and .png frames are deleted so files from an earlier run do not mix with
            // this one; other files, such as .nomedia, are kept.
            clearImageFiles(outputFolder);
            // videoMode makes each tick write a JPEG and go on; with frameNumber 0,
            // writeVideoFrame's +1 names the first file frame_00001.jpg.
            videoMode = true;
            frameNumber = 0;
            File file = new File(outputFolder);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The .nomedia file tells the media scanner to skip this folder; if it cannot be
            // created, the error is only logged.
            try {
                new File(file, ".nomedia").createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Starts the chain at currentIndex 0; each image then schedules the next one from its
            // tick.
            frameRenderer.loadNext();
        }
    }

    class BackPressListener implements View.OnClickListener {
        BackPressListener() {
        }

        public void onClick(View view) {
            AlbumListActivity.this.onBackPressed();
        }
    }

    /**
     * On a fresh start that has reveal_start_location, the reveal starts from that point at the
     * first pre-draw, once the view has a size; when state is being restored, the revealed state
     * is shown at once. On a fresh start with no location, no reveal is started.
     */
    private void setupRevealBackground(Bundle bundle) {
        revealBackground.setFillPaintColor(Color.parseColor("#ffffff"));
        revealBackground.setOnStateChangeListener(this);
        if (bundle == null) {
            final int[] startLocation = getIntent().getIntArrayExtra("reveal_start_location");
            if (startLocation != null) {
                revealBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        // The listener removes itself so the animation starts only once.
                        revealBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                        revealBackground.startFromLocation(startLocation);
                        return true;
                    }
                });
            }
        } else {
            revealBackground.showRevealed();
        }
    }

    /**
     * Checks only the files directly inside the folder; subfolders are not visited, and a missing
     * folder or a null listing leaves everything as it is.
     */
    private void clearImageFiles(String path) {
        File file = new File(path);
        if (file.exists()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File child : listFiles) {
                    if (child.getName().endsWith(".jpg") || child.getName().endsWith(".png")) {
                        child.delete();
                    }
                }
            }
        }
    }

    // Closes a stream that may be null or already closed, for the finally blocks below.
    private static void closeStream(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call with true makes a new dialog and replaces the reference; false closes only the
     * latest dialog, and only if it is showing.
     */
    private void showProgress(boolean show) {
        if (show) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Process");
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(true);
            progressDialog.show();
        } else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Opens this activity with the reveal start point and instaidx, which onCreate reads;
     * foldername and instaidxx are not set here, so onCreate gets null and the default 1.
     */
    public static void startAlbumList(int[] startLocation, Activity activity, int instaIndex) {
        Intent intent = new Intent(activity, AlbumListActivity.class);
        intent.putExtra("reveal_start_location", startLocation);
        intent.putExtra("instaidx", instaIndex);
        activity.startActivity(intent);
    }

    /**
     * Starts at 2 and doubles while both halved sides, divided by the factor, are still larger
     * than the target, so the result is never below 2. A 4000 by 3000 image for a 500 by 500
     * target gives halves of 2000 and 1500: 1000 and 750 pass at 2, so the factor becomes 4, and
     * 500 and 375 stop the loop, giving 4.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 2;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * When images are already selected, runs one render pass with both mode flags false, so each
     * frame goes to drawFrameToPreview, and the dialog closes after the last one.
     */
    private void loadSelectedImages() {
        if (imageLoader != null) {
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
        }
        if (AppUtils.selectedImages.size() > 0) {
            loadingDialog = new ProgressDialog(context, R.style.AppDialogTheme);
            loadingDialog.setMessage("Loading images.. ");
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            new FrameRenderer().loadNext();
        }
    }

    /**
     * Wires up the toolbar, the strip and the pager over AppUtils.selectedImages, the Next button,
     * and the three frame containers that FrameRenderer resizes.
     */
    private void initViews() {
        revealBackground = (RevealBackgroundView) findViewById(R.id.vRevealBackground);
        titleText = (TextView) findViewById(R.id.toolbar_title);
        titleText.setText("" + getResources().getString(R.string.selectalbum_title));
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);
        BannerLayout bannerLayout = (BannerLayout) findViewById(R.id.recycler);
        PhotoAdapter photoAdapter = new PhotoAdapter(this, AppUtils.selectedImages);
        bannerLayout.setAdapter(photoAdapter);
        photoAdapter.setBannerListener(new BannerLayout.OnBannerItemClickListener() {
            public void onItemClick(int position) {
            }
        });
        // The item action opens the editor for that position with request 99; the action code is
        // not read.
        photoAdapter.setItemActionListener(new OverlayTouchCallback() {
            @Override
            public void onItemClick(int position, int action) {
                Intent intent = new Intent(AlbumListActivity.this, PhotoEditorActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("viewsave", 0);
                AlbumListActivity.this.startActivityForResult(intent, 99);
            }

            @Override
            public void onLayoutParamsChanged(FrameLayout.LayoutParams layoutParams) {
            }

            @Override
            public void onOverlaySelected(OverlayText overlayText) {
            }

            @Override
            public void onActionStart() {
            }

            @Override
            public void onActionChange() {
            }

            @Override
            public void onActionEnd() {
            }

            @Override
            public void onTapListener(View view) {
            }
        });
        sizeText = (TextView) findViewById(R.id.tv_array_size);
        // The count is the size with the text 0 in front, so 5 shows as 05; the pager observer
        // compares against this same form.
        sizeText.setText("0" + AppUtils.selectedImages.size());
        leftImage = (ImageView) findViewById(R.id.img_left);
        rightImage = (ImageView) findViewById(R.id.img_right);
        leftImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                bannerLayout.scrollToNext();
            }
        });

        rightImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                bannerLayout.scrollToNext();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        PhotoBannerAdapter photoBannerAdapter = new PhotoBannerAdapter(this, AppUtils.selectedImages);
        viewPager.setAdapter(photoBannerAdapter);
        photoBannerAdapter.setBannerListener(new BannerLayout.OnBannerItemClickListener() {
            public void onItemClick(int position) {
            }
        });
        // The strip and the pager show the same list: a delete in either is passed on to the other
        // and to the count, until the count shows the new size.
        photoAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                photoBannerAdapter.notifyDataSetChanged();
            }
        });
        // Once the text already equals the new count, the pager observer does nothing, which stops
        // the two observers from calling each other.
        photoBannerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (!sizeText.getText().toString().equals("0" + AppUtils.selectedImages.size())) {
                    sizeText.setText("0" + AppUtils.selectedImages.size());
                    photoAdapter.notifyDataSetChanged();
                }
            }
        });
        nextButton = (ImageButton) findViewById(R.id.ivBtnNextforsave);
        nextButton.setOnClickListener(nextClickListener);
        managerFrame = (FrameLayout) findViewById(R.id.fl_tmanagerr);
        containerFrame = (FrameLayout) findViewById(R.id.flcontainerr);
        viewFrame = (FrameLayout) findViewById(R.id.fl_vieww);
    }

    /**
     * Sets zero side margins and a one-column grid that lays out 300 extra pixels beyond the
     * visible area; showFolderList later replaces this layout manager.
     */
    private void initAlbumList() {
        albumRecycler = (RecyclerView) findViewById(R.id.rvAlbumList);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) albumRecycler.getLayoutParams();
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        albumRecycler.setLayoutParams(layoutParams);
        albumRecycler.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        });
        albumList = new ArrayList<>();
    }

    // Groups the gallery images by bucket into AppUtils.albumPacks and albumList.
    private void queryGalleryImages() {
        // Rows from the app's own folder are left out by name, and sorting by bucket name, then
        // newest id, keeps each bucket's rows together, which the single pass below needs.
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {"_id", "_data", "bucket_id", "bucket_display_name", "width", "height"};
        String appFolderName = getResources().getString(R.string.app_folder_name);
        ArrayList bucketIds = new ArrayList();
        Cursor cursor = getContentResolver().query(uri, projection, "bucket_display_name != ?", new String[]{appFolderName}, "bucket_display_name ASC,_id DESC");
        int count = cursor.getCount();
        if (count >= 0) {
            // An empty result fails moveToFirst, adds nothing, and only closes the cursor.
            if (cursor.moveToFirst()) {
                int nameColumn = cursor.getColumnIndex("bucket_display_name");
                int bucketIdColumn = cursor.getColumnIndex("bucket_id");
                int idColumn = cursor.getColumnIndex("_id");
                // The first row's bucket opens the first pack before the loop starts.
                currentBucketId = cursor.getString(bucketIdColumn);
                currentPack = new PackItem();
                bucketPhotos = new ArrayList<>();
                currentPack.bucketId = currentBucketId;
                do {
                    Album album = new Album();
                    album.name = cursor.getString(nameColumn);
                    album.bucketId = cursor.getString(bucketIdColumn);
                    int imageId = cursor.getInt(idColumn);
                    Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(imageId));
                    // Rows whose file no longer exists are skipped completely, both as albums and
                    // as photos.
                    boolean exists = new File(cursor.getString(cursor.getColumnIndex("_data"))).exists();
                    if (exists) {
                        // Width falls back to 0 and height to 1 when the columns do not parse; a
                        // width that parses is kept even if the height fails, so width "1080" with
                        // a null height gives 1080 by 1.
                        int width = 0;
                        int height = 1;
                        try {
                            int parsedWidth = Integer.parseInt(cursor.getString(cursor.getColumnIndex("width")));
                            try {
                                height = Integer.parseInt(cursor.getString(cursor.getColumnIndex("height")));
                                width = parsedWidth;
                            } catch (Exception e) {
                                width = parsedWidth;
                            }
                        } catch (Exception e) {
                        }
                        // The first row of each new bucket makes that bucket's album, with this
                        // image, the newest by the sort, as its cover.
                        if (!bucketIds.contains(album.bucketId)) {
                            bucketIds.add(album.bucketId);
                            album.coverUri = imageUri;
                            album.coverIndex = imageId;
                            albumList.add(album);
                            // When the bucket changes, the photos gathered so far are closed into
                            // the open pack and a new pack starts; this keeps albumPacks aligned
                            // by index with albumList, which onAlbumsLoaded relies on.
                            if (!currentBucketId.equals(album.bucketId)) {
                                currentPack.bucketId = currentBucketId;
                                currentPack.items = new ArrayList<>();
                                currentPack.items.addAll(bucketPhotos);
                                // Before the first album, the open pack is the first row's bucket,
                                // whose files are all gone; it has no album, so it is dropped.
                                if (albumList.size() > 1) {
                                    AppUtils.albumPacks.add(currentPack);
                                }
                                currentBucketId = album.bucketId;
                                currentPack = new PackItem();
                                bucketPhotos = new ArrayList<>();
                            }
                        }
                        // Each existing image goes into the open pack with no selection (-1) and
                        // its parsed size.
                        PhotoEntry photoEntry = new PhotoEntry();
                        photoEntry.uri = imageUri;
                        photoEntry.id = imageId;
                        photoEntry.selectedIndex = -1;
                        photoEntry.width = width;
                        photoEntry.height = height;
                        bucketPhotos.add(photoEntry);
                    }
                } while (cursor.moveToNext());
                // The last pack is closed after the loop, because no later change of bucket would
                // close it.
                currentPack.bucketId = currentBucketId;
                currentPack.items = new ArrayList<>();
                currentPack.items.addAll(bucketPhotos);
                AppUtils.albumPacks.add(currentPack);
            }
            cursor.close();
        }
    }

    /**
     * Places the root layout one screen width to the right, then slides it back to 0 over 300 ms
     * after a 300 ms delay.
     */
    private void animateParentView() {
        parentView.setTranslationX(AppUtils.getScreenWidth());
        parentView.animate().translationX(0.0f).setDuration(300).setStartDelay(300);
    }

    /**
     * Sets up the shared ImageLoader with a weak-reference memory cache and default options that
     * cache in memory and on disk, decode as RGB_565, and fade in over 400 ms. onDestroy sets the
     * field to null, and onResume calls this again.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getApplicationContext()).memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(400)).build()).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(configuration);
    }

    /**
     * Swaps the grid for a linear layout and shows folderList; tapping a folder opens
     * DisplayAlbumActivity with the index the adapter reports as bucketid, request 11. Also closes
     * the album-loading dialog.
     */
    private void showFolderList() {

        albumRecycler.setHasFixedSize(true);
        albumRecycler.setLayoutManager(new LinearLayoutManager(this));
        final PhotoFolderAdapter photoFolderAdapter = new PhotoFolderAdapter(this, folderList);
        albumRecycler.setAdapter(photoFolderAdapter);
        photoFolderAdapter.setListener(new IndexCallback() {
            @Override
            public void onIndexChanged(int albumIndex) {
                Intent intent = new Intent(AlbumListActivity.this, DisplayAlbumActivity.class);
                intent.putExtra("bucketid", albumIndex);
                AlbumListActivity.this.startActivityForResult(intent, 11);
            }
        });
        showProgress(false);

    }

    /**
     * Opens the editor for one image with the same extras and request code 99 as the strip's
     * action callback.
     */
    public void openPhotoEditor(int position) {
        Intent intent = new Intent(this, PhotoEditorActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("viewsave", 0);
        startActivityForResult(intent, 99);
    }

    /**
     * Stores the position for deleteSelectedPhoto, then sizes the shown dialog: 320 dp wide on
     * screens at least 720 px wide, otherwise full width with an 8 dp margin given as a share of
     * the screen width. If 8 dp is 12 px on a 480 px screen, the margin is 12 / 480 = 0.025.
     */
    public void showDeleteDialog(int position) {
        selectedPosition = position;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogTheme);
        builder.setMessage("Are you sure to delete this photo?");
        builder.setPositiveButton("OK", new DeleteClickListener());
        builder.setNegativeButton("Cancel", new CancelClickListener());
        Dialog dialog = builder.create();
        dialog.show();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        if (AppUtils.getScreenWidth() >= 720) {
            layoutParams.width = AppUtils.dpToPx(320);
        } else {
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.horizontalMargin = (float) AppUtils.dpToPx(8) / AppUtils.getScreenWidth();
        }
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onStateChanged(int state) {
        // The album list is shown only in the revealed state and hidden in every other state.
        int visibility = RevealBackgroundView.STATE_REVEALED == state ? View.VISIBLE : View.INVISIBLE;
        albumRecycler.setVisibility(visibility);
    }

    /**
     * Same launch as the folder tap in showFolderList, so its result also goes to the request 11
     * branch.
     */
    public void openAlbum(int albumIndex) {
        Intent intent = new Intent(context, DisplayAlbumActivity.class);
        intent.putExtra("bucketid", albumIndex);
        startActivityForResult(intent, 11);
    }

    /**
     * Removes the same index from selectedImages, editItems and the grid so all three stay
     * aligned, then retags the later children; deleting index 1 of 4 retags the former 2 and 3 as
     * 1 and 2. onTouch reads tags through toString, so these Integer tags work like the String
     * tags from addPreviewImage.
     */
    public void deleteSelectedPhoto() {
        AppUtils.selectedImages.remove(selectedPosition);
        AppUtils.editItems.remove(selectedPosition);
        draggableGrid.removeViewAt(selectedPosition);
        draggableGrid.invalidate();
        if (AppUtils.selectedImages.size() > 0) {
            for (int index = selectedPosition; index < AppUtils.selectedImages.size(); index++) {
                draggableGrid.getChildAt(index).setTag(index);
            }
            draggableGrid.invalidate();
        }
    }

    // Adds default edit settings for every selected image that has none yet.
    void ensureEditInfos() {
        int index = 0;
        // With no settings at all, a new list gets one default per image; otherwise only the
        // missing tail is added, so earlier images keep their settings. For example, 3 settings
        // and 5 images add 2.
        if (AppUtils.editItems.size() <= 0) {
            AppUtils.editItems = new ArrayList<>();
            int size = AppUtils.selectedImages.size();
            while (index < size) {
                EditInfo editInfo = new EditInfo();
                editInfo.matrix = null;
                editInfo.editedImage = null;
                editInfo.brightness = 0;
                editInfo.contrast = 0;
                // Saturation 256 gives factor 1.0 in saturationMatrix, and brightness and contrast
                // 0 give identity matrices, so a default setting leaves the colors as they are.
                editInfo.saturation = 256;
                AppUtils.editItems.add(editInfo);
                index++;
            }
            return;
        }
        int current = AppUtils.editItems.size();
        int total = AppUtils.selectedImages.size();
        while (current < total) {
            EditInfo editInfo = new EditInfo();
            editInfo.matrix = null;
            editInfo.editedImage = null;
            editInfo.brightness = 0;
            editInfo.contrast = 0;
            editInfo.saturation = 256;
            AppUtils.editItems.add(editInfo);
            current++;
        }
    }

    /**
     * Closes the loading dialog and empties the caches; when folderName is set, starts
     * MainActivity in a new, cleared task and finishes this one. It then calls onDestroy directly,
     * which also clears the keep-screen-on flag and drops the loader.
     */
    public void finishExport() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (imageLoader != null) {
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
        }
        if (folderName != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        onDestroy();
    }

    @SuppressLint("StaticFieldLeak")
    class LoadAlbumsTask extends AsyncTask<Void, Void, String> {
        LoadAlbumsTask() {
        }

        @Override
        protected void onPreExecute() {
            // These are reset on the UI thread before the background query appends to them.
            albumList = new ArrayList<>();
            AppUtils.albumPacks.clear();
        }

        protected String loadAlbumsInBackground(Void... voids) {
            queryGalleryImages();
            return null;
        }

        /**
         * Runs on the UI thread; the super call reaches AsyncTask's own onPostExecute, not the
         * override below.
         */
        protected void onAlbumsLoaded(String result) {
            super.onPostExecute(result);
            // With no albums, only the progress dialog is closed and the list stays empty.
            if (albumList.size() > 0) {
                folderList = new ArrayList<>();
                for (int i = 0; i < albumList.size(); i++) {
                    // A new list is made for each album, so every PhotoFolder keeps its own items.
                    // After the loop, the static field holds only the last album's items.
                    photoItems = new ArrayList<>();
                    String orientation = PreferenceManager.getOrientation();
                    // albumPacks.get(i) belongs with albumList.get(i) because queryGalleryImages
                    // adds them in the same order.
                    int size = AppUtils.albumPacks.get(i).items.size();
                    for (int j = 0; j < size; j++) {
                        PhotoItem photoItem = new PhotoItem();
                        int width = AppUtils.albumPacks.get(i).items.get(j).width;
                        int height = AppUtils.albumPacks.get(i).items.get(j).height;
                        // With portrait, a 1080 by 1920 image passes and a 1920 by 1080 one is
                        // dropped; an image with equal sides passes only under an orientation
                        // other than portrait or landscape.
                        boolean portrait = orientation.equals("portrait");
                        boolean matches = false;

                        // portrait keeps tall images, landscape keeps wide ones, any other ratio keeps all
                        if (portrait ? width < height : !orientation.equals("landscape") || height < width) {
                            matches = true;
                        }

                        if (matches) {
                            photoItem.id = AppUtils.albumPacks.get(i).items.get(j).id;
                            photoItem.uri = AppUtils.albumPacks.get(i).items.get(j).uri;
                            photoItem.selectedIndex = AppUtils.albumPacks.get(i).items.get(j).selectedIndex;
                            // position keeps the index inside the unfiltered pack, while k below
                            // is the index among the kept items.
                            photoItem.position = j;
                            photoItems.add(photoItem);
                        }
                    }
                    List<FolderItem> items = new ArrayList<>();
                    for (int k = 0; k < photoItems.size(); k++) {
                        // Each FolderItem gets the uri as text, unselected, the folder index, and
                        // its index in the filtered list.
                        items.add(new FolderItem(photoItems.get(k).uri.toString(), false, i, k));
                    }
                    folderList.add(new PhotoFolder(albumList.get(i).name, items, photoItems));
                }
                AlbumListActivity.this.showFolderList();
                return;
            }
            showProgress(false);
        }

        /**
         * doInBackground and onPostExecute only forward to the two methods above.
         */
        @Override
        protected String doInBackground(Void... voids) {
            return loadAlbumsInBackground(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            onAlbumsLoaded(result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 11 refreshes the adapter and replays the slide-in, whatever the result code.
        if (requestCode == 11) {
            if (albumAdapter != null) {
                albumAdapter.notifyDataSetChanged();
            }
            animateParentView();
        }
        // Requests 12, 13 and 14 update adapter slots 0, 1 and 2 respectively.
        if (RESULT_OK == resultCode && 12 == requestCode) {
            int count = intent.getIntExtra("count", 0);
            // A count of 0 or a missing extra leaves slot 0 unchanged.
            if (count > 0 && albumAdapter != null) {
                albumAdapter.setAlbumCount(0, count);
            }
            animateParentView();
        }
        int index = 0;
        if (RESULT_OK == resultCode && 13 == requestCode) {
            // For request 13, the count is taken from clipItems with a position of 0 or
            // more, not from an intent extra.
            int size = AppUtils.clipItems.size();
            int selected = 0;
            while (index < size) {
                if (AppUtils.clipItems.get(index).position >= 0) {
                    selected++;
                }
                index++;
            }
            if (selected > 0 && albumAdapter != null) {
                albumAdapter.setAlbumCount(1, selected);
            }
            animateParentView();
        }
        if (RESULT_OK == resultCode && 14 == requestCode) {
            int count = intent.getIntExtra("count", 0);
            // As with request 12, a count of 0 or a missing extra leaves slot 2 unchanged.
            if (count > 0 && albumAdapter != null) {
                albumAdapter.setAlbumCount(2, count);
            }
            animateParentView();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        setContentView(R.layout.activity_album_list);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;

        // The loader must be ready before loadSelectedImages, which starts loading images at once.
        initImageLoader();
        AppUtils.currentMode = 0;
        TextView nothingText = (TextView) findViewById(R.id.nothing);
        // Extras are read only when there are some; without them folderName stays null, and the
        // static instaIndex and instaFlag keep whatever earlier instances left in them.
        if (!(getIntent() == null || getIntent().getExtras() == null)) {
            folderName = getIntent().getStringExtra("foldername");
            instaIndex = getIntent().getIntExtra("instaidx", 0);
            instaFlag = getIntent().getIntExtra("instaidxx", 1);
            if (instaFlag == 0) {
                nothingText.setVisibility(View.INVISIBLE);
            }
        }
        parentView = (RelativeLayout) findViewById(R.id.rlParentView);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // initViews must run before loadSelectedImages builds a FrameRenderer, which resizes the
        // containers found there; appFolderPath must also be set by then for the output folder.
        initViews();
        initAlbumList();
        setupRevealBackground(bundle);
        appFolderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        // Every selected image needs edit settings before rendering reads them by position.
        ensureEditInfos();
        loadSelectedImages();
        try {
            // This dialog is closed by showFolderList, or by onAlbumsLoaded when there are no
            // albums.
            showProgress(true);
            new LoadAlbumsTask().execute(new Void[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Empties both caches and drops the loader reference; onResume builds a new one if the
     * activity comes back.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (imageLoader != null) {
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
            imageLoader = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (imageLoader == null) {
            initImageLoader();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The corner is 32 dp, and the view's width also stands in for its height, so the lower
        // corners are measured as if the view were square. For a 300 px view with a 48 px corner,
        // x below 48 with y above 252 opens the editor.
        int cornerSize = AppUtils.dpToPx(32);
        int width = view.getWidth();
        int touchX = (int) motionEvent.getX();
        int touchY = (int) motionEvent.getY();
        // bottom-left corner opens the editor, bottom-right corner asks to delete
        if (touchX < cornerSize && touchY > width - cornerSize) {
            // Only ACTION_DOWN triggers the editor. Other actions inside the corner are consumed
            // without doing anything.
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                return true;
            }
            openPhotoEditor(Integer.parseInt(view.getTag().toString()));
            return true;
        } else if (touchX <= width - cornerSize || touchY <= width - cornerSize) {
            return false;
        } else if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
            return true;
        } else {
            // The tag holds the position as text and is parsed back to an index.
            showDeleteDialog(Integer.parseInt(view.getTag().toString()));
            return true;
        }
    }

    // Renders the selected images one by one at the chosen frame size.
    public class FrameRenderer {
        /**
         * Canvas over the current previewBitmap, kept so the tick can draw the overlay onto that
         * same bitmap.
         */
        Canvas canvas = null;
        /**
         * The Handler is bound to the thread that creates the renderer, which is the UI thread
         * here, so ticks run there.
         */
        Handler handler = new Handler();
        Runnable tickRunnable = new FrameTickRunnable();

        /**
         * Sizes come from the orientation preference: square uses one side for both, portrait is
         * short by long, and landscape is long by short. The three containers are sized to match,
         * so captureView draws at frame size.
         */
        public FrameRenderer() {
            totalImages = AppUtils.selectedImages.size();
            currentIndex = 0;
            if (PreferenceManager.getOrientation().equals("square")) {
                AlbumListActivity.this.frameWidth = PreferenceManager.getSquareSize();
                AlbumListActivity.this.frameHeight = PreferenceManager.getSquareSize();
            } else if (PreferenceManager.getOrientation().equals("portrait")) {
                frameWidth = PreferenceManager.getShortSide();
                frameHeight = PreferenceManager.getLongSide();
            } else if (PreferenceManager.getOrientation().equals("landscape")) {
                frameWidth = PreferenceManager.getLongSide();
                frameHeight = PreferenceManager.getShortSide();
            }


            managerFrame.setLayoutParams(new RelativeLayout.LayoutParams(frameWidth, frameHeight));
            containerFrame.setLayoutParams(new RelativeLayout.LayoutParams(frameWidth, frameHeight));
            viewFrame.setLayoutParams(new RelativeLayout.LayoutParams(frameWidth, frameHeight));
            outputFolder = appFolderPath + "/" + AlbumListActivity.this.folderName;
        }

        /**
         * Draws managerFrame, with the paths and texts added in renderBitmap, into a new
         * transparent ARGB bitmap of the given size; this local canvas hides the field of the same
         * name.
         */
        private Bitmap captureView(int width, int height) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);  // create a canvas
            managerFrame.draw(canvas);
            return bitmap;
        }

        /**
         * Writes the frame as a JPEG at quality 70, named from frameNumber as it is, then moves
         * on; after the last image, ExportFirstFrameTask runs. A missing bitmap or a write error
         * still moves on, so one bad image does not stop the chain.
         */
        private void saveFrameAndNext() {
            if (previewBitmap == null) {
                currentIndex++;
                if (currentIndex < totalImages) {
                    loadNext();
                } else {
                    new ExportFirstFrameTask().execute(new Void[0]);
                }
            } else {
                // %05d pads to five digits, so frame 7 becomes frame_00007.jpg and the names sort
                // in order.
                File file = new File(outputFolder, "frame_" + String.format(Locale.US, "%05d", frameNumber) + ".jpg");
                frameNumber++;
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        previewBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        currentIndex++;
                        if (currentIndex < totalImages) {
                            loadNext();
                        } else {
                            new ExportFirstFrameTask().execute(new Void[0]);
                        }
                        return;
                    } finally {
                        // Closing a FileOutputStream that is already closed has no effect, so this
                        // call after the explicit close changes nothing.
                        closeStream(fileOutputStream);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    currentIndex++;
                    if (currentIndex < totalImages) {
                        loadNext();
                    } else {
                        new ExportFirstFrameTask().execute(new Void[0]);
                    }
                    return;
                }
                currentIndex++;
                if (currentIndex < totalImages) {
                    loadNext();
                } else {
                    new ExportFirstFrameTask().execute(new Void[0]);
                }
            }
        }

        /**
         * Follows the same move-on-whatever-happens rule as saveFrameAndNext, but names files with
         * frameNumber + 1 and adds each path to both AdHelper lists before writing. After the last
         * image, it closes the dialog, starts VideoMakerActivity in a new, cleared task with
         * instaidx, and finishes this activity.
         */
        private void writeVideoFrame() {
            // A null bitmap means the image was skipped: no file and no path are recorded, and the
            // numbering goes on without a gap.
            if (previewBitmap == null) {
                currentIndex++;
                if (currentIndex < totalImages) {
                    loadNext();
                    return;
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Intent intent = new Intent(AlbumListActivity.this, VideoMakerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("instaidx", AlbumListActivity.instaIndex);
                startActivity(intent);
                finish();
            } else {
                // With frameNumber 0 from the Next button, the images give frame_00001.jpg,
                // frame_00002.jpg and so on.
                File file = new File(outputFolder, "frame_" + String.format(Locale.US, "%05d", frameNumber + 1) + ".jpg");
                frameNumber++;

                AdHelper.framePaths.add(file.getAbsolutePath());
                AdHelper.savedFramePaths.add(file.getAbsolutePath());
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        previewBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        currentIndex++;
                        if (currentIndex >= totalImages) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            Intent intent = new Intent(AlbumListActivity.this, VideoMakerActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("instaidx", AlbumListActivity.instaIndex);
                            startActivity(intent);
                            finish();
                            return;
                        }
                        loadNext();
                        return;
                    } finally {
                        closeStream(fileOutputStream);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    currentIndex++;
                    if (currentIndex < totalImages) {
                        loadNext();
                        return;
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    Intent intent = new Intent(AlbumListActivity.this, VideoMakerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("instaidx", AlbumListActivity.instaIndex);
                    startActivity(intent);
                    finish();
                    return;
                }
                currentIndex++;
                if (currentIndex < totalImages) {
                    loadNext();
                    return;
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Intent intent = new Intent(AlbumListActivity.this, VideoMakerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("instaidx", AlbumListActivity.instaIndex);
                startActivity(intent);
                finish();
            }
        }

        /**
         * Default mode: passes each rendered frame and its index to addPreviewImage and closes the
         * loading dialog after the last image, without writing any files.
         */
        private void drawFrameToPreview() {
            if (previewBitmap == null) {
                currentIndex++;
                if (currentIndex < totalImages) {
                    loadNext();
                } else if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            } else {
                addPreviewImage(previewBitmap, currentIndex);
                currentIndex++;
                if (currentIndex < totalImages) {
                    loadNext();
                } else if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        }

        /**
         * Applies brightness, then contrast, then saturation from this image's settings. Contrast
         * is divided by 20 in integer arithmetic, so 45 becomes 2 and any value from -19 to 19
         * becomes 0.
         */
        private ColorMatrix buildColorMatrix(int position) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.postConcat(brightnessMatrix(AppUtils.editItems.get(position).brightness));
            colorMatrix.postConcat(contrastMatrix(AppUtils.editItems.get(position).contrast / 20));
            colorMatrix.postConcat(saturationMatrix(AppUtils.editItems.get(position).saturation));
            return colorMatrix;
        }

        /**
         * Reads currentIndex, which each mode handler moves forward before calling this.
         */
        void loadNext() {
            loadFrameImage(currentIndex);
        }

        public void loadFrameImage(final int position) {
            String path = AppUtils.selectedImages.get(position).path;
            if (AppUtils.selectedImages.get(position).isLocal) {
                path = "file://" + path;
            }
            imageLoader.loadImage(path, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    FrameRenderer.this.renderBitmap(bitmap, position);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Here and in onLoadingCancelled, a null bitmap makes renderBitmap decode the image itself.
                    FrameRenderer.this.renderBitmap(null, position);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    FrameRenderer.this.renderBitmap(null, position);
                }
            });
        }

        // Decodes the image itself if the loader gave none, then draws it scaled to fill the frame.
        public void renderBitmap(Bitmap bitmap, int position) {
            Matrix matrix;
            if (bitmap == null) {
                if (AppUtils.selectedImages.get(position).isLocal) {
                    String path = AppUtils.selectedImages.get(position).path;
                    // The bounds are read first, without pixels, to pick a sample size for the
                    // frame; then the image is decoded for real.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    options.inSampleSize = calculateInSampleSize(options, frameWidth, frameHeight);
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(path, options);
                } else {
                    String uriString = AppUtils.selectedImages.get(position).path;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // Content URIs are opened twice through the resolver, once for the bounds and
                    // once for the pixels, because each decode uses up its stream.
                    InputStream inputStream = null;
                    try {
                        inputStream = AlbumListActivity.this.getContentResolver().openInputStream(Uri.parse(uriString));
                        BitmapFactory.decodeStream(inputStream, null, options);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        closeStream(inputStream);
                    }
                    options.inSampleSize = calculateInSampleSize(options, frameWidth, frameHeight);
                    options.inJustDecodeBounds = false;
                    Bitmap previous = bitmap;
                    try {
                        inputStream = AlbumListActivity.this.getContentResolver().openInputStream(Uri.parse(uriString));
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    } catch (FileNotFoundException e) {
                        // If the second open fails, bitmap goes back to its earlier value, null on
                        // this path, so the image is skipped.
                        bitmap = previous;
                        e.printStackTrace();
                    } finally {
                        closeStream(inputStream);
                    }
                }
            }
            if (bitmap != null) {
                // Without a stored matrix, the image is scaled to cover the frame using the larger
                // of the two ratios, then centered. A 1000 by 500 bitmap in a 1080 by 1920 frame
                // has ratios 1.08 and 3.84, so 3.84 is used: the image becomes 3840 by 1920 and
                // shifts by 540 - 1920 = -1380 in x and 0 in y.
                if (AppUtils.editItems.get(position).matrix == null) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    float targetWidth = frameWidth;
                    float bitmapWidth = width;
                    float scale = targetWidth / bitmapWidth;
                    float targetHeight = frameHeight;
                    float bitmapHeight = height;
                    float heightScale = targetHeight / bitmapHeight;
                    if (scale < heightScale) {
                        scale = heightScale;
                    }
                    matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    matrix.postTranslate((int) (frameWidth / 2 - bitmapWidth * scale / 2.0f), (int) (frameHeight / 2 - scale * bitmapHeight / 2.0f));
                    // A copy is stored, so later passes reuse the same framing instead of working
                    // it out again.
                    AppUtils.editItems.get(position).matrix = new Matrix(matrix);
                } else {
                    // Drawing works on a copy, so the stored matrix is never changed here.
                    matrix = new Matrix(AppUtils.editItems.get(position).matrix);
                }
                // Each image gets a new frame-size ARGB bitmap drawn through the color filter;
                // areas the image does not cover stay transparent.
                previewBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint();

                paint.setColorFilter(new ColorMatrixColorFilter(buildColorMatrix(position)));
                canvas = new Canvas(previewBitmap);
                canvas.drawBitmap(bitmap, matrix, paint);
                // The container is cleared and refilled with only this image's paths and texts, at
                // frame size, for the tick to capture.
                if (managerFrame != null) {
                    managerFrame.removeAllViews();
                    SelectImageActivity.addPathsAndTexts(AlbumListActivity.this, managerFrame, position,
                            frameWidth, frameHeight, AppUtils.editItems.get(position).paths);
                }
            } else {
                previewBitmap = null;
            }
            // The tick is posted even when no bitmap could be decoded, so the chain still advances
            // to the next image instead of stalling; with previewBitmap cleared, the mode handler
            // skips it.
            handler.postDelayed(tickRunnable, 120);
        }

        /**
         * Adds offset to red, green and blue and leaves alpha as it is; offset 30 turns a red of
         * 100 into 130, and the filter clamps results to 0 to 255.
         */
        public ColorMatrix brightnessMatrix(int offset) {

            return new ColorMatrix(new float[]{1.0f, 0.0f, 0.0f, 0.0f, offset, 0.0f, 1.0f, 0.0f, 0.0f, offset, 0.0f, 0.0f, 1.0f, 0.0f, offset, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
        }

        /**
         * Stretches each color channel around the middle by value + 1: the new value is (value +
         * 1) * c + (0.5 - 0.5 * (value + 1)) * 255. With value 1 the scale is 2 and the shift
         * -127.5, so 200 becomes 272.5, clamped to 255, and 100 becomes 72.5; value 0 leaves
         * colors unchanged.
         */
        public ColorMatrix contrastMatrix(int value) {
            float scale = value + 1.0f;
            float translate = (-0.5f * scale) + 0.5f;
            return new ColorMatrix(new float[]{scale, 0.0f, 0.0f, 0.0f, translate * 255.0f, 0.0f, scale, 0.0f, 0.0f, translate * 255.0f, 0.0f, 0.0f, scale, 0.0f, translate * 255.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
        }

        /**
         * Divides by 256 to get the saturation factor: 256 gives 1 (unchanged), 128 gives half,
         * and 0 gives grayscale.
         */
        public ColorMatrix saturationMatrix(int value) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(value / 256.0f);
            return colorMatrix;
        }

        /**
         * Runs once per image, 120 ms after renderBitmap, and passes control to the handler for
         * the current mode.
         */
        class FrameTickRunnable implements Runnable {
            FrameTickRunnable() {
            }

            @Override
            public void run() {
                // managerFrame is captured at frame size and drawn over the rendered image, if any,
                // before the mode handler saves or shows it.
                Bitmap captured = captureView(frameWidth, frameHeight);
                if (previewBitmap != null) {
                    // canvas is the one renderBitmap opened over previewBitmap, so the overlay
                    // ends up in the saved frame.
                    canvas.drawBitmap(captured, 0f, 0f, null);
                }
                // Pending ticks are removed, so only this one runs for the current image.
                handler.removeCallbacks(tickRunnable);
                if (saveFramesMode) {
                    saveFrameAndNext();
                } else if (videoMode) {
                    writeVideoFrame();
                } else {
                    drawFrameToPreview();
                }
            }
        }

        // Copies frame 1 to frame 0, then finishes the export.
        class ExportFirstFrameTask extends AsyncTask<Void, Void, Boolean> {
            ExportFirstFrameTask() {
            }

            /**
             * Decodes frame_00001.jpg from outputFolder and writes it again as frame_00000.jpg at
             * quality 70. Errors inside the inner try are logged and still return true; false
             * comes only from an exception outside it.
             */
            protected Boolean exportFirstFrame(Void... voids) {
                FileOutputStream fileOutputStream = null;
                try {
                    File file = new File(outputFolder);
                    File firstFrame = file.exists()
                            ? new File(file, "frame_" + String.format(Locale.US, "%05d", 0) + ".jpg")
                            : null;
                    try {
                        fileOutputStream = new FileOutputStream(firstFrame);
                        // decodeFile returns null when the file cannot be read; calling compress
                        // on that null throws, and the catch below logs it and returns true.
                        BitmapFactory.decodeFile(outputFolder + "/frame_00001.jpg").compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
                        try {
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    } finally {
                        closeStream(fileOutputStream);
                    }
                } catch (Exception unused) {
                    return false;
                }
            }

            /**
             * Runs on the UI thread and calls finishExport whatever the result.
             */
            protected void onExportDone(Boolean result) {
                super.onPostExecute(result);
                finishExport();
            }

            /**
             * doInBackground and onPostExecute only forward to the two methods above.
             */
            @Override
            protected Boolean doInBackground(Void... voids) {
                return exportFirstFrame(voids);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onExportDone(result);
            }
        }
    }
}
