/*
 * Renders the transition frames of a slideshow as JPEG files on the IntentService worker thread.
 * onHandleIntent takes the image paths from the AdHelper singleton, and createSlideshow then walks
 * each adjacent pair of images and scales both to AdHelper.width by AdHelper.height. For every
 * mask frame of the theme's overlay, it cuts that mask out of the first image and lays what is
 * left over the second. Each written frame path is appended to the singleton's videoImages list,
 * and progress is posted to the main thread. The static AdHelper.stopRequested flag is polled to
 * end early, and isFinished is raised once the pass ends.
 */
package images.tovideo;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bumptech.glide.Glide;

import images.tovideo.ads.AdHelper;
import images.tovideo.core.ProgressListener;
import images.tovideo.transition.TransitionMasks;
import images.tovideo.transition.TransitionMasks.OverlayFrame;
import images.tovideo.utils.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import top.app.moviemaker.weddingvideomaker.R;

public class ImageCreatorService extends IntentService {
    /**
     * Volatile so that threads other than the worker see the false set at start and the true set
     * when the pass ends, whether it ran out of pairs or was stopped.
     */
    public static volatile boolean isFinished;
    private String selectedTheme;
    ArrayList<String> imagePaths;
    int imageCount;
    public static final Object lock = new Object();
    AdHelper manager;

    public ImageCreatorService() {
        this(ImageCreatorService.class.getName());
    }

    public ImageCreatorService(String name) {
        super(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.manager = AdHelper.getInstance();
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        this.selectedTheme = intent.getStringExtra("selected_theme");
        this.imagePaths = this.manager.getImagePaths();
        this.manager.reset();
        // Cleared before the loop so a reader polling isFinished does not see the result of an
        // earlier run.
        isFinished = false;
        createSlideshow();
    }

    private void createSlideshow() {
        String folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        // Kept for the progress formula; with fewer than two paths the loop below never runs, so
        // its divisor of zero is never reached.
        this.imageCount = this.imagePaths.size();
        int index = 0;
        // Each pass handles the pair at index and index + 1, so n images give n - 1 transitions; a
        // stop request is checked before each pair.
        while (index < this.imagePaths.size() - 1 && !AdHelper.stopRequested) {
            File tmpDir = new File(folderPath + "/.tmp");
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }
            // One folder per pair, numbered from 1 with three digits: index 0 writes into
            // .tmp/IMG_001, index 11 into .tmp/IMG_012.
            File pairDir = new File(tmpDir, String.format("IMG_%03d", index + 1));
            if (!pairDir.exists()) {
                pairDir.mkdirs();
            }
            Bitmap source = BitmapUtils.loadBitmap(this.imagePaths.get(index));
            Bitmap scaled = BitmapUtils.scaleBitmap(source, AdHelper.width, AdHelper.height);
            // Both the source and the scaled copy feed combineBitmaps; only the combined bitmap is
            // kept, and the two inputs are recycled right after to release their pixel memory.
            Bitmap current = BitmapUtils.combineBitmaps(source, scaled, AdHelper.width, AdHelper.height);
            scaled.recycle();
            source.recycle();
            System.gc();
            try {
                // Everything from loading the second image to the end of its frames sits in this
                // try; an IndexOutOfBoundsException skips the rest of the pair and the outer loop
                // moves to the next index.
                source = BitmapUtils.loadBitmap(this.imagePaths.get(index + 1));
                scaled = BitmapUtils.scaleBitmap(source, AdHelper.width, AdHelper.height);
                Bitmap next = BitmapUtils.combineBitmaps(source, scaled, AdHelper.width, AdHelper.height);
                scaled.recycle();
                source.recycle();
                System.gc();
                // Pairs cycle through the theme's overlay frames by index: with 3 overlays, pair 0
                // uses overlay 0, pair 1 uses overlay 1, and pair 3 uses overlay 0 again.
                OverlayFrame overlayFrame = this.manager.theme.getFrames().get(index % this.manager.theme.getFrames().size());
                int frame = 0;
                while (frame < TransitionMasks.frameCount) {
                    // Cut the transition mask out of the current image and lay the rest over the next one
                    Bitmap masked = Bitmap.createBitmap(AdHelper.width, AdHelper.height, Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    // DST_OUT keeps the destination only where the source is transparent, so
                    // opaque mask pixels erase the current image there and let the next image show
                    // through in the output.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    Canvas canvas = new Canvas(masked);
                    canvas.drawBitmap(current, 0.0f, 0.0f, null);
                    canvas.drawBitmap(overlayFrame.getMask(AdHelper.width, AdHelper.height, frame), 0.0f, 0.0f, paint);
                    Bitmap output = Bitmap.createBitmap(AdHelper.width, AdHelper.height, Bitmap.Config.ARGB_8888);
                    Canvas outputCanvas = new Canvas(output);
                    outputCanvas.drawBitmap(next, 0.0f, 0.0f, null);
                    outputCanvas.drawBitmap(masked, 0.0f, 0.0f, new Paint());
                    // Frame numbers in file names start at 1, so mask frame 0 is written as
                    // img01.jpg and frame 9 as img10.jpg.
                    int nextFrame = frame + 1;
                    try {
                        File frameFile = new File(pairDir, String.format("img%02d.jpg", nextFrame));
                        boolean written = false;
                        try {
                            if (frameFile.exists()) {
                                frameFile.delete();
                            }
                            FileOutputStream fileOutputStream = new FileOutputStream(frameFile);
                            // Quality 100 is the JPEG maximum; written holds compress's own result
                            // and stays false when the stream could not be opened.
                            written = output.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                            fileOutputStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // After a stop request the frame just written stays on disk, but it is not
                        // added to videoImages; nor is a frame that could not be written.
                        if (AdHelper.stopRequested) {
                            break;
                        }
                        if (written) {
                            this.manager.videoImages.add(frameFile.getAbsolutePath());
                        }
                        // The divisor counts 30 frames per pair: with 5 images there are 4 pairs
                        // and 120 frames, so after 60 listed frames the value is 60 * 100 / 120 =
                        // 50. Only frames that were written count toward it.
                        final float percent = (float) (this.manager.videoImages.size() * 100) / ((this.imageCount - 1) * 30);
                        // Posted to the main looper so the listener runs on the UI thread; the
                        // percent is captured as a final copy because this runnable runs later.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ProgressListener listener = ImageCreatorService.this.manager.getProgressListener();
                                ImageCreatorService.this.updateProgress((int) percent);
                                if (listener != null) {
                                    listener.onProgress(percent);
                                }
                            }
                        });
                        // The frame advances only when the body above completes; the catch below
                        // leaves frame unchanged, so the same frame is tried again.
                        frame = nextFrame;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            index++;
        }
        // Runs on this worker thread, as Glide requires clearDiskCache to be called off the main
        // thread.
        Glide.get(this).clearDiskCache();
        isFinished = true;
        stopSelf();
    }

    /**
     * Called on the main thread with the percentage cut to an int; its body is empty, so only the
     * listener receives progress.
     */
    public void updateProgress(int percent) {
    }
}
