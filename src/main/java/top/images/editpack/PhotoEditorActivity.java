/*
 * Edits one photo at a time from the shared template list. Touch pans, zooms and rotates the photo
 * through an image matrix, a colour matrix filter sets brightness, contrast and saturation, a draw
 * view holds freehand paths and a frame layer holds text overlays. Each photo's state lives in
 * AppUtils.editItems: loadEditState copies one entry into editInfo, the panels and the touch
 * handler change editInfo, and saveEditState writes it back, reading texts from the live overlay
 * views. Switching photos saves the old index, loads the new one, starts an asynchronous image
 * load and reapplies paths, filter and texts. When the "viewsave" extra is nonzero, next, previous
 * and done first render the canvas to a numbered JPEG, and pendingAction decides what runs after
 * the write.
 */
package top.images.editpack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.ads.AdRequest;

import images.tovideo.ads.AdHelper;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;
import images.tovideo.view.SizedFrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import top.app.moviemaker.weddingvideomaker.R;
import top.text.sticker.OverlayText;
import top.text.sticker.OverlayTextListener;

@SuppressLint("NewApi")
public class PhotoEditorActivity extends AppCompatActivity implements View.OnTouchListener, OverlayTextListener {
    /**
     * Holds one OverlayText per text overlay on the current photo; saveEditState and
     * collectTextViews cast every child to OverlayText, so nothing else may be added. It stays
     * null when the orientation preference matches none of the three shapes, which is why the text
     * code checks it.
     */
    FrameLayout textLayer;
    private View drawPreview;
    /**
     * Created once in initDrawView; applyDrawPaths replaces its paths from editInfo.paths.
     */
    DrawView drawView;
    /**
     * Index into AppUtils.templateItems and AppUtils.editItems of the photo on screen;
     * showPreviousPhoto and showNextPhoto keep it within 0 to photoCount - 1.
     */
    int currentIndex;
    /**
     * Finger distance when the second pointer went down; during a pinch the scale factor is the
     * current spacing divided by this.
     */
    private float startSpacing = 1.0F;
    /**
     * Transform shown on photoView; touch, the rotate button and showImage all change it, and
     * every touch event copies it into editInfo.matrix.
     */
    private Matrix currentMatrix = new Matrix();
    private PointF touchStart = new PointF();
    /**
     * Overlay that the colour, font and layout calls act on; those calls do nothing while it is
     * null.
     */
    OverlayText selectedText = null;
    /**
     * Built with the activity on the main thread, so posted runnables run on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Working copy of the current photo's edits; changes reach the shared list only through
     * saveEditState.
     */
    EditInfo editInfo;
    // 0 = idle, 1 = drag, 2 = pinch zoom/rotate
    private int touchMode = 0;
    private float currentAngle = 0.0F;
    /**
     * Midpoint of the two fingers at pointer down, used as the scale pivot.
     */
    private PointF pinchCenter = new PointF();
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    TextView titleText;
    TextView pageIndicatorText;

    AdjustmentPanel adjustmentPanel = null;
    /**
     * Angle in degrees of the line between the two fingers at pointer down; the rotation applied
     * is the current angle minus this.
     */
    private float startAngle = 0f;
    ImageView drawButton;
    DrawPanel drawPanel = null;
    /**
     * Set at second pointer down and cleared on up; only whether it is null is read, to allow
     * rotation.
     */
    private float[] touchPoints = null;

    ImageButton backButton;
    ImageButton doneButton;
    LinearLayout titleBar;
    LinearLayout bottomView;
    ImageView photoView;
    private View textPreview;
    ImageButton nextPhotoButton;
    ImageButton previousPhotoButton;
    ImageView adjustmentButton;
    /**
     * Snapshot of currentMatrix at the start of a gesture; each move rebuilds from it, so offsets
     * count from the gesture start rather than adding up per event.
     */
    private Matrix savedMatrix = new Matrix();

    ArrayList<Matrix> matrixHistory = new ArrayList<Matrix>();
    SizedFrameLayout photoContainer;
    ImageView textButton;
    TextPanel textPanel = null;
    /**
     * Canvas size in pixels from the preferences, chosen in bindViews; it is also the decode
     * sampling target and the captured frame size.
     */
    int canvasWidth, canvasHeight;
    int photoCount;
    /**
     * "viewsave" intent extra; when nonzero, next, previous and done write the rendered frame to a
     * file before acting.
     */
    int fromSaved = 0;

    /**
     * What saveFrame does after writing: 1 shows the previous photo, 2 the next, and any other
     * value saves the state and goes back.
     */
    int pendingAction = 0;
    private View adjustmentPreview;
    /**
     * Every panel close clears the whole panelContainer, so it holds at most one panel view.
     */
    LinearLayout editMenu, panelContainer;

    /**
     * Euclidean distance between the first two pointers; for example, pointers at (0,0) and
     * (30,40) give 50. It needs two pointers, so it runs only on pointer down and in pinch mode.
     */
    private float spacing(MotionEvent motionEvent) {
        float x = motionEvent.getX(0) - motionEvent.getX(1);
        float y = motionEvent.getY(0) - motionEvent.getY(1);
        return (float) Math.sqrt((x * x) + (y * y));
    }

    /**
     * Picks the largest power of two that keeps both halved dimensions above the request, so the
     * decoded bitmap stays at least as large as the canvas on each side when the source was larger
     * on both. It needs options filled by a bounds-only decode. Example: a 4000x3000 source with a
     * 1080x1080 request has halves 2000 and 1500; both exceed 1080 at size 1, so the size becomes
     * 2; 1500/2 = 750 does not, so 2 is returned and the decode is 2000x1500.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // When neither dimension exceeds the request, 1 is returned and the image decodes at full
        // size.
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
     * Writes into the given point instead of returning a new one, so the pinchCenter field is
     * reused.
     */
    private void midPoint(PointF pointF, MotionEvent motionEvent) {
        pointF.set((motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f, (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f);
    }

    /**
     * Angle in degrees, from -180 to 180, of the line from the second pointer to the first, as
     * atan2 returns it; for example, deltas (0, 10) give 90.
     */
    private float rotationOf(MotionEvent event) {
        double deltaX = (event.getX(0) - event.getX(1));
        double deltaY = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(deltaY, deltaX);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Creates the drawing overlay at canvas size inside photoContainer; state 0 is the one used
     * while no draw panel is open, and openDrawPanel switches it to 1.
     */
    private void initDrawView(int width, int height) {
        drawView = new DrawView(this, 0, width, height);
        drawView.setDrawingCacheEnabled(true);
        photoContainer.addView(drawView);
        setDrawViewState(0);
    }

    /**
     * Added after the draw view, so the texts draw above the paths.
     */
    private void initTextLayer(int width, int height) {
        textLayer = new FrameLayout(this);
        textLayer.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        photoContainer.addView(textLayer);
    }

    private void setDrawViewState(int state) {
        if (drawView != null) {
            drawView.setViewState(state);
        }
    }

    /**
     * Clearing first means paths from the previous photo or from an unapplied drawing do not stay
     * on the draw view.
     */
    private void applyDrawPaths() {
        if (drawView != null) {
            drawView.clearPaths();
            drawView.setPathArr(editInfo.paths);
        }
    }

    /**
     * Builds one colour matrix from the stored values in a fixed order: brightness offset, then
     * contrast, then saturation. With the initEditStates defaults (0, 0, 256) every step is the
     * identity. Contrast is divided by 20 with integer division, so stored values 0 to 19 change
     * nothing and 20 to 39 give a contrast factor of 2.
     */
    private void applyColorFilter() {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.postConcat(brightnessMatrix(editInfo.brightness));
        colorMatrix.postConcat(contrastMatrix(editInfo.contrast / 20));
        colorMatrix.postConcat(saturationMatrix(editInfo.saturation));
        photoView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    /**
     * Rebuilds the overlay views from editInfo.texts and drops whatever the layer held before.
     * Each view starts with the default text and then takes the stored text, colour, font, layout
     * params and rotation, and it is left deselected.
     */
    private void restoreTextViews() {
        if (textLayer != null) {
            textLayer.removeAllViews();
            if (editInfo.texts != null) {
                for (int i = 0, len = editInfo.texts.size(); i < len; i++) {
                    selectedText = null;
                    OverlayText overlayText = new OverlayText(this, "Some Text Here...");
                    overlayText.setControls(R.drawable.ic_photo_tview_zoom, R.drawable.ic_photo_tview_delete, R.drawable.border_textview, AppUtils.dpToPx(40));
                    overlayText.setText(editInfo.texts.get(i).text);
                    overlayText.setTextColor(editInfo.texts.get(i).color);
                    String fontStyle = editInfo.texts.get(i).fontStyle;
                    // An empty font name keeps the default typeface; a font asset that fails to
                    // load is ignored, and the view keeps its current typeface.
                    if (!fontStyle.equals("")) {
                        try {
                            overlayText.setTypeface(Typeface.createFromAsset(getAssets(), fontStyle), fontStyle);
                        } catch (Exception ignored) {
                        }
                    }
                    overlayText.applyTextParams(editInfo.texts.get(i).params, editInfo.texts.get(i).rotation);
                    textLayer.addView(overlayText);
                    selectedText = null;
                    overlayText.deselect();
                }
            }
        }
    }

    /**
     * Configures the image loader once per activity: weak memory cache, memory and disk caching,
     * RGB_565 bitmaps at two bytes per pixel, and a 400 ms fade-in. The loader is the library's
     * singleton.
     */
    private void initImageLoader() {
        if (imageLoader == null) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache()).defaultDisplayImageOptions(new DisplayImageOptions.Builder().
                    cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400)).build()).build();
            imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            imageLoader.init(config);
        }
    }

    /**
     * Copies the entry at position into a fresh editInfo. The matrix is copied and the lists are
     * new lists holding the same elements, so panel and touch changes do not reach
     * AppUtils.editItems until saveEditState. A null matrix stays null, which tells showImage to
     * fit the photo; null lists stay null.
     */
    public void loadEditState(int position) {
        editInfo = new EditInfo();
        editInfo.matrix = AppUtils.editItems.get(position).matrix == null ? null : new Matrix(AppUtils.editItems.get(position).matrix);
        editInfo.brightness = AppUtils.editItems.get(position).brightness;
        editInfo.contrast = AppUtils.editItems.get(position).contrast;
        editInfo.saturation = AppUtils.editItems.get(position).saturation;
        if (AppUtils.editItems.get(position).paths != null) {
            editInfo.paths = new ArrayList<>();
            editInfo.paths.addAll(AppUtils.editItems.get(position).paths);
        }
        if (AppUtils.editItems.get(position).texts != null) {
            editInfo.texts = new ArrayList<>();
            editInfo.texts.addAll(AppUtils.editItems.get(position).texts);
        }
    }

    /**
     * No action for this callback.
     */
    @Override
    public void onPositionChanged(int changingPosition, int deletingPosition) {

    }

    /**
     * Stores the values, then closes the adjustment panel through onBackPressed, which applies the
     * colour filter built from them.
     */
    public void setAdjustmentValues(int brightness, int contrast, int saturation) {
        editInfo.brightness = brightness;
        editInfo.contrast = contrast;
        editInfo.saturation = saturation;
        onBackPressed();
    }

    // Writes the captured frame to the temp folder, then continues according to pendingAction
    void saveFrame(int position, Bitmap bitmap) {
        // The file is named from the one-based position padded to five digits, so position 0 gives
        // frame_00001.jpg, at JPEG quality 70. Write errors are printed and do not stop the next
        // step.
        try {
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp", "/frame_" + String.format(Locale.US, "%05d", position + 1) + ".jpg");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
                fileOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                fileOutputStream.close();
            }

        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ignored) {
            }
        }
        // Runs whether or not the write worked.
        if (pendingAction == 1) {
            showPreviousPhoto();
        } else if (pendingAction == 2) {
            showNextPhoto();
        } else {
            // Saving before onBackPressed puts the current edits into the shared list before a
            // panel closes or the activity finishes.
            saveEditState(currentIndex);
            onBackPressed();
        }
    }

    /**
     * Shows the loader's bitmap. When it is null, because the load failed or was cancelled, it
     * decodes the template path itself: local files by path, other paths through the content
     * resolver. Both decodes sample down toward the canvas size.
     */
    public void showImage(Bitmap bitmap, String imageUri) {
        if (bitmap == null) {
            if (AppUtils.templateItems.get(currentIndex).isLocal) {
                String path = AppUtils.templateItems.get(currentIndex).path;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inSampleSize = calculateInSampleSize(options, canvasWidth, canvasHeight);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(path, options);
            } else {
                imageUri = AppUtils.templateItems.get(currentIndex).path;
                // The stream is opened twice because the bounds-only decode consumes the first
                // one.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                InputStream inputStream = null;
                try {
                    inputStream = getContentResolver().openInputStream(Uri.parse(imageUri));
                    BitmapFactory.decodeStream(inputStream, null, options);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (inputStream != null) inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                options.inSampleSize = calculateInSampleSize(options, canvasWidth, canvasHeight);
                options.inJustDecodeBounds = false;
                inputStream = null;
                try {
                    inputStream = getContentResolver().openInputStream(Uri.parse(imageUri));
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (inputStream != null) inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        photoView.setImageBitmap(bitmap);
        // No stored matrix means the photo is not placed yet, so it is scaled to cover the canvas
        // and centred. Example: a 1080x1080 canvas and a 2000x1500 image give scales 0.54 and
        // 0.72; the larger, 0.72, fills both sides, and the scaled width 1440 gives an x offset of
        // 540 - 720 = -180 and a y offset of 0.
        if (editInfo.matrix == null) {
            int intrinsicWidth = photoView.getDrawable().getIntrinsicWidth();
            float scale = ((float) canvasWidth) / intrinsicWidth;
            int intrinsicHeight = photoView.getDrawable().getIntrinsicHeight();
            float heightScale = ((float) canvasHeight) / intrinsicHeight;
            if (scale < heightScale) {
                scale = heightScale;
            }
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate((int) ((canvasWidth / 2) - ((intrinsicWidth * scale) / 2.0f)), (int) ((canvasHeight / 2) - ((intrinsicHeight * scale) / 2.0f)));
            // Stored at once, so the fitted placement is kept even if the photo is never touched.
            editInfo.matrix = new Matrix(matrix);
            this.currentMatrix = new Matrix(editInfo.matrix);
        } else {
            this.currentMatrix = new Matrix(editInfo.matrix);
        }
        photoView.setImageMatrix(this.currentMatrix);
    }

    /**
     * Preview only: editInfo is not changed, and the next applyColorFilter replaces this filter.
     */
    public void setColorMatrix(ColorMatrix colorMatrix) {
        photoView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    public void setTextTypeface(Typeface typeface, String fontName) {
        if (selectedText != null) {
            selectedText.setTypeface(typeface, fontName);
        }
    }

    @Override
    public void setLayoutParams(FrameLayout.LayoutParams layoutParams) {
        if (selectedText != null) {
            selectedText.setLayoutParamsExistView(layoutParams);
        }
    }

    /**
     * Loads asynchronously; every outcome reaches showImage, with a null bitmap on failure or
     * cancel so that it decodes the file itself.
     */
    public void loadImageUri(String imageUri) {
        imageLoader.loadImage(imageUri, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String uri, View view) {
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                showImage(bitmap, uri);
            }

            @Override
            public void onLoadingFailed(String uri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                showImage(null, uri);
            }

            @Override
            public void onLoadingCancelled(String uri, View view) {
                showImage(null, uri);
            }
        });
    }

    /**
     * A null list keeps the current paths; either way onBackPressed closes the draw panel and
     * redraws from editInfo.paths.
     */
    public void setPathList(ArrayList<PathSpec> paths) {
        if (paths != null) {
            editInfo.paths = new ArrayList<>();
            editInfo.paths.addAll(paths);
        }
        onBackPressed();
    }

    @Override
    public void onTextViewSelected(OverlayText overlayText) {
        selectedText = overlayText;
    }

    /**
     * Copies editInfo into the shared entry at position. Texts come from the live views in
     * textLayer, not from editInfo.texts. If textLayer is null the stored texts stay as they were,
     * and a null paths list likewise leaves the stored paths.
     */
    public void saveEditState(int position) {
        AppUtils.editItems.get(position).matrix = new Matrix(editInfo.matrix);
        if (editInfo.paths != null) {
            AppUtils.editItems.get(position).paths = new ArrayList<>();
            AppUtils.editItems.get(position).paths.addAll(editInfo.paths);
        }
        AppUtils.editItems.get(position).brightness = editInfo.brightness;
        AppUtils.editItems.get(position).contrast = editInfo.contrast;
        AppUtils.editItems.get(position).saturation = editInfo.saturation;
        if (textLayer != null) {
            int childCount = textLayer.getChildCount();
            AppUtils.editItems.get(position).texts = new ArrayList<>();
            for (int index = 0; index < childCount; index++) {
                OverlayText overlayText = (OverlayText) textLayer.getChildAt(index);
                TextState textState = new TextState();
                textState.params = overlayText.getTextParams();
                textState.rotation = overlayText.getTextRotation();
                textState.color = overlayText.getTextColor();
                textState.text = overlayText.getTextString();
                // Concatenating with an empty string makes fontStyle a non-null String, which
                // restoreTextViews calls equals on.
                textState.fontStyle = "" + overlayText.getTextFontStyle();
                AppUtils.editItems.get(position).texts.add(textState);
            }
        }
    }

    /**
     * Adds value to the red, green and blue channels with unit gains, leaving alpha as is; for
     * example, 30 adds 30 to each channel.
     */
    public ColorMatrix brightnessMatrix(int value) {
        float[] values = new float[]{1.0f, 0.0f, 0.0f, 0.0f, value, 0.0f, 1.0f, 0.0f, 0.0f, value, 0.0f, 0.0f, 1.0f, 0.0f, value, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f};
        return new ColorMatrix(values);
    }

    /**
     * Scales R, G and B by value + 1 and offsets them so mid-grey 127.5 stays fixed. Value 1 gives
     * factor 2 and offset -127.5, so 127.5 maps to 2 x 127.5 - 127.5 = 127.5; value 0 gives the
     * identity.
     */
    public ColorMatrix contrastMatrix(int value) {
        float contrast = value + 1.0f;
        float offset = ((-0.5f * contrast) + 0.5f) * 255.0f;
        float[] values = new float[]{contrast, 0.0f, 0.0f, 0.0f, offset, 0.0f, contrast, 0.0f, 0.0f, offset, 0.0f, 0.0f, contrast, 0.0f, offset, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f};
        return new ColorMatrix(values);
    }

    /**
     * 256 maps to 1.0, which changes nothing; 0 gives a grey image, and values above 256 raise
     * saturation.
     */
    public ColorMatrix saturationMatrix(int value) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(value / 256.0f);
        return colorMatrix;
    }

    /**
     * Finds the views and wires the listeners, then sizes photoContainer, the grid lines, the draw
     * view and the text layer to the canvas for the orientation preference. It must run before
     * anything reads canvasWidth, canvasHeight or textLayer. With an orientation matching none of
     * the three, the canvas stays 0x0 and no draw view or text layer is created.
     */
    public void bindViews() {
        textPreview = findViewById(R.id.view_preview_text);
        drawPreview = findViewById(R.id.view_preview_draw);
        adjustmentPreview = findViewById(R.id.view_preview_adjustment);
        titleBar = (LinearLayout) findViewById(R.id.ll_title_bar);
        titleText = (TextView) findViewById(R.id.toolbar_title);
        updateToolbarTitle();
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClick);
        doneButton = (ImageButton) findViewById(R.id.ivBtnNext);
        doneButton.setOnClickListener(doneClick);
        doneButton.setImageResource(R.drawable.editor_done);
        photoContainer =  findViewById(R.id.fl_view);
        IGridLines gridLines = findViewById(R.id.gridlines);
        photoView =  findViewById(R.id.iv_matrix);
        photoView.setOnTouchListener(this);
        ((ImageView) findViewById(R.id.rotate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns the photo a quarter about the canvas centre and keeps it in the matrix.
                currentMatrix.postRotate(90, canvasWidth / 2f, canvasHeight / 2f);
                photoView.setImageMatrix(currentMatrix);
                editInfo.matrix = new Matrix(currentMatrix);
                // Written to the shared list at once, not only when the photo is left.
                saveEditState(currentIndex);
                pendingAction = 1;
            }
        });

        previousPhotoButton =  findViewById(R.id.ivbtn_previous_photo);
        previousPhotoButton.setOnClickListener(previousPhotoClick);
        nextPhotoButton =  findViewById(R.id.ivbtn_next_photo);
        nextPhotoButton.setOnClickListener(nextPhotoClick);
        pageIndicatorText = findViewById(R.id.tv_no_photos);
        // Square uses one size for both sides; landscape swaps the portrait width and height.
        if (PreferenceManager.getOrientation().equals("square")) {
            canvasWidth = PreferenceManager.getSquareSize();
            canvasHeight = PreferenceManager.getSquareSize();
            // The container is centred horizontally.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(canvasWidth, canvasHeight, Gravity.CENTER_HORIZONTAL);
            layoutParams.topMargin = AppUtils.dpToPx(16);
            photoContainer.setLayoutParams(layoutParams);
            gridLines.setLayoutParams(layoutParams);
            // The grid bounds reach 32 pixels past the canvas: from the margins on the left and
            // top, and from the canvas size on the right and bottom.
            gridLines.setBounds(new RectF(layoutParams.leftMargin - 32, layoutParams.topMargin - 32, layoutParams.width + 32, layoutParams.height + 32));
            initDrawView(layoutParams.width, layoutParams.height);
            initTextLayer(layoutParams.width, layoutParams.height);
        } else if (PreferenceManager.getOrientation().equals("portrait")) {
            canvasWidth = PreferenceManager.getPortraitWidth();
            canvasHeight = PreferenceManager.getPortraitHeight();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(canvasWidth, canvasHeight, Gravity.CENTER_HORIZONTAL);
            layoutParams.topMargin = AppUtils.dpToPx(16);
            photoContainer.setLayoutParams(layoutParams);
            gridLines.setLayoutParams(layoutParams);
            gridLines.setBounds(new RectF(layoutParams.leftMargin - 32, layoutParams.topMargin - 32, layoutParams.width + 32, layoutParams.height + 32));
            initDrawView(layoutParams.width, layoutParams.height);
            initTextLayer(layoutParams.width, layoutParams.height);
        } else if (PreferenceManager.getOrientation().equals("landscape")) {
            canvasWidth = PreferenceManager.getPortraitHeight();
            canvasHeight = PreferenceManager.getPortraitWidth();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(canvasWidth, canvasHeight, Gravity.CENTER_HORIZONTAL);
            layoutParams.topMargin = AppUtils.dpToPx(4);
            layoutParams.bottomMargin = AppUtils.dpToPx(4);
            layoutParams.leftMargin = AppUtils.dpToPx(4);
            photoContainer.setLayoutParams(layoutParams);

            gridLines.setLayoutParams(layoutParams);
            gridLines.setBounds(new RectF(layoutParams.leftMargin - 32, layoutParams.topMargin - 32, layoutParams.width + 32, layoutParams.height + 32));

            initDrawView(canvasWidth, canvasHeight);
            initTextLayer(canvasWidth, canvasHeight);
        }
        bottomView =  findViewById(R.id.ll_bottom_view);
        editMenu = findViewById(R.id.ll_edit_menu);
        panelContainer =findViewById(R.id.ll_inflate_view);
        textButton = findViewById(R.id.ivbtn_text);
        textButton.setOnClickListener(textClick);
        drawButton =  findViewById(R.id.ivbtn_draw);
        drawButton.setOnClickListener(drawClick);
        adjustmentButton = findViewById(R.id.ivbtn_adjustment);
        adjustmentButton.setOnClickListener(adjustmentClick);
    }

    /**
     * Applies color as the selected text's colour.
     */
    public void setSelectedTextColor(int color) {
        if (selectedText != null) {
            selectedText.setTextColor(color);
        }
    }

    public void updateToolbarTitle() {
        titleText.setText("Edit Photo");
    }

    public void loadCurrentImage() {
        String prefix = AppUtils.templateItems.get(currentIndex).isLocal ? "file://" : "";
        loadImageUri(prefix + AppUtils.templateItems.get(currentIndex).path);
    }

    /**
     * Shows a one-based position; index 0 of 5 photos reads "1 of 5".
     */
    public void updatePageIndicator() {
        pageIndicatorText.setText((currentIndex + 1) + " of " + photoCount);
    }

    /**
     * Deselects every overlay so none is drawn in its selected state, then renders the whole
     * container (photo, paths and texts) into a canvas-sized ARGB bitmap. The file write is posted
     * to the main handler 100 ms later.
     */
    public void captureAndPost() {
        for (int i = 0; textLayer != null && i < textLayer.getChildCount(); i++) {
            ((OverlayText) textLayer.getChildAt(i)).deselect();
        }
        Bitmap frame = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        photoContainer.draw(new Canvas(frame));
        handler.postDelayed(new SaveFrameRunnable(frame, currentIndex), 100);
    }

    /**
     * Moves back one photo: it saves the photo being left, loads the new entry, starts its image
     * load and reapplies paths, filter and texts. On the first photo the index drops to -1 and is
     * reset to 0 with nothing else done, so the current edits are not saved here.
     */
    public void showPreviousPhoto() {
        currentIndex--;
        if (currentIndex >= 0) {
            saveEditState(currentIndex + 1);
            loadEditState(currentIndex);
            // The image arrives asynchronously, and showImage then reads the matrix from the
            // editInfo loaded just above.
            loadImageUri((AppUtils.templateItems.get(currentIndex).isLocal ? "file://" : "") + AppUtils.templateItems.get(currentIndex).path);
            updatePageIndicator();
            applyDrawPaths();
            applyColorFilter();
            restoreTextViews();
            return;
        }
        currentIndex = 0;
    }

    /**
     * No action.
     */
    @Override
    public void onDoubleTapCanvas() {
    }

    /**
     * Mirrors showPreviousPhoto: on the last photo the index passes photoCount and is set back to
     * photoCount - 1, with no save or reload.
     */
    public void showNextPhoto() {
        currentIndex++;
        if (currentIndex < photoCount) {
            saveEditState(currentIndex - 1);
            loadEditState(currentIndex);
            loadImageUri((AppUtils.templateItems.get(currentIndex).isLocal ? "file://" : "") + AppUtils.templateItems.get(currentIndex).path);
            updatePageIndicator();
            applyDrawPaths();
            applyColorFilter();
            restoreTextViews();
            return;
        }
        currentIndex = photoCount - 1;
    }

    /**
     * Removes the selected overlay; with the text panel open it also shows the edit menu and
     * closes the panel. Nothing happens when no text is selected.
     */
    @Override
    public void onTextDeleted() {
        if (selectedText != null) {
            textLayer.removeView(selectedText);
            selectedText = null;
            if (textPanel != null) {
                editMenu.setVisibility(View.VISIBLE);
                closeTextPanel();
            }
        }
    }

    /**
     * Stores the overlay views into editInfo.texts in child order, then closes the text panel
     * through onBackPressed. Only the working copy changes; the shared list changes at
     * saveEditState.
     */
    public void collectTextViews() {
        if (textLayer != null) {
            int childCount = textLayer.getChildCount();
            editInfo.texts = new ArrayList<>();
            for (int i = 0; i < childCount; i++) {
                OverlayText overlayText = (OverlayText) textLayer.getChildAt(i);
                TextState textState = new TextState();
                textState.params = overlayText.getTextParams();
                textState.rotation = overlayText.getTextRotation();
                textState.color = overlayText.getTextColor();
                textState.text = overlayText.getTextString();
                textState.fontStyle = "" + overlayText.getTextFontStyle();
                editInfo.texts.add(textState);
            }
        }
        onBackPressed();
    }

    /**
     * Passes the selected text, or an empty string when none is selected; the result comes back in
     * onActivityResult with request code 12.
     */
    @Override
    public void onTextEditRequested() {
        Intent intent = new Intent(this, TEditTextActivity.class);
        intent.putExtra("stringtext", selectedText != null ? selectedText.getTextString() : "");
        startActivityForResult(intent, 12);
    }

    /**
     * Puts the draw view in state 1 and shows a DrawPanel tied to it and to the current index.
     */
    public void openDrawPanel() {
        setDrawViewState(1);
        drawPanel = new DrawPanel(this, drawView, currentIndex);
        panelContainer.addView(drawPanel.getView());
        panelContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the whole panel container, not only the draw panel's view.
     */
    public void closeDrawPanel() {
        setDrawViewState(0);
        panelContainer.removeAllViews();
        drawPanel = null;
    }

    /**
     * Applies the edited text and the "rectstring" extra to the selected overlay. If the text came
     * back empty, onBackPressed runs; with the text panel open, that removes the empty overlay and
     * closes the panel.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12 matches the request code used in onTextEditRequested.
        if (resultCode == Activity.RESULT_OK && requestCode == 12 && selectedText != null) {
            selectedText.updateText("" + data.getStringExtra("stringtext"), "" + data.getStringExtra("rectstring"));
            if (selectedText.getTextString().equals("")) {
                onBackPressed();
            }
        }
    }

    /**
     * Closes at most one panel per call, checked in the order draw, adjustment, text; each close
     * restores the title bar and the edit menu. Closing the draw or adjustment panel reapplies
     * paths or filter from editInfo, so previews not stored there are dropped. With no panel open,
     * it returns the current position as an OK result and finishes.
     */
    @Override
    public void onBackPressed() {
        if (drawPanel != null) {
            titleBar.setVisibility(View.VISIBLE);
            closeDrawPanel();
            editMenu.setVisibility(View.VISIBLE);
            applyDrawPaths();
        } else if (adjustmentPanel != null) {
            titleBar.setVisibility(View.VISIBLE);
            closeAdjustmentPanel();
            editMenu.setVisibility(View.VISIBLE);
            applyColorFilter();
        } else if (textPanel != null) {
            titleBar.setVisibility(View.VISIBLE);
            if (selectedText != null) {
                // An empty overlay is removed instead of being kept as an invisible view.
                if (selectedText.getTextString().equals("")) {
                    textLayer.removeView(selectedText);
                } else {
                    selectedText.deselect();
                }
                selectedText = null;
            }
            closeTextPanel();
            editMenu.setVisibility(View.VISIBLE);
        } else {
            Intent intent = new Intent();
            intent.putExtra("position", currentIndex);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Views are bound and the canvas sized before the photo count is read and the edit state is
     * loaded. The starting index comes from the "position" extra, default 0.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Locks landscape or portrait, matching the canvas shape chosen in bindViews.
        if (PreferenceManager.getOrientation().equals("landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_photo_editor);
        if (getIntent().getExtras() != null) {
            currentIndex = getIntent().getIntExtra("position", 0);
            fromSaved = getIntent().getIntExtra("viewsave", 0);
        }
        initImageLoader();
        bindViews();
        photoCount = AppUtils.templateItems.size();
        // On a first visit the edit list is filled with defaults before loading.
        if (AppUtils.editItems.size() < AppUtils.templateItems.size()) {
            // Replaces the whole list, so any entries it held are discarded.
            initEditStates();
        }
        // Loads the entry, starts the image load and reapplies paths, filter and texts, in the
        // same order as a photo switch.
        if (AppUtils.editItems.size() > 0) {
            loadEditState(currentIndex);
            loadCurrentImage();
            applyDrawPaths();
            applyColorFilter();
            restoreTextViews();
        }
        updatePageIndicator();
    }

    /**
     * Refills the edit list with defaults when it is null or empty on return to the screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppUtils.editItems == null || AppUtils.editItems.size() <= 0) {
            initEditStates();
        }
    }

    /**
     * Ignored while the draw or adjustment panel is open. The tapped view's grandparent is taken
     * as the overlay; a new selection gets the border and every other overlay is deselected. The
     * text panel opens if it is not already open.
     */
    @Override
    public void onTapListener(View view) {
        if (drawPanel != null || adjustmentPanel != null) {
            return;
        }
        final OverlayText tappedText = (OverlayText) view.getParent().getParent();
        if (tappedText != selectedText) {
            selectedText = tappedText;
            selectedText.setBorder(R.drawable.border_textview);
            // The runnable runs at once on this thread; it is not posted.
            new Runnable() {
                @Override
                public void run() {
                    int childCount = textLayer.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        OverlayText overlayText = (OverlayText) textLayer.getChildAt(i);
                        if (overlayText != selectedText) {
                            overlayText.deselect();
                        }
                    }
                }
            }.run();
        }
        if (textPanel == null) {
            editMenu.setVisibility(View.GONE);
            openTextPanel();
        }
    }

    /**
     * One finger drags: each move resets to savedMatrix and translates by the offset from the down
     * point. A second finger more than 10 pixels from the first starts a pinch, with scale equal
     * to the current spacing over startSpacing about the start midpoint; 100 to 150 pixels gives
     * 1.5. Every event writes the result to photoView and into editInfo.matrix, and true consumes
     * it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        ImageView imageView = (ImageView) view;
        // The action without its pointer index.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.savedMatrix.set(this.currentMatrix);
                this.touchStart.set(motionEvent.getX(), motionEvent.getY());
                this.touchMode = 1;
                this.touchPoints = null;
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture; the finger still down does not drag until it is
            // lifted and put down again.
            case MotionEvent.ACTION_POINTER_UP:
                this.touchMode = 0;
                this.touchPoints = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.touchMode == 1) {
                    this.currentMatrix.set(this.savedMatrix);
                    this.currentMatrix.postTranslate(motionEvent.getX() - this.touchStart.x, motionEvent.getY() - this.touchStart.y);
                } else if (this.touchMode == 2) {
                    float spacing = spacing(motionEvent);
                    // The scale is skipped below 10 pixels, so spacing over startSpacing cannot
                    // jump when the fingers nearly meet.
                    if (spacing > 10.0f) {
                        this.currentMatrix.set(this.savedMatrix);
                        float scale = spacing / this.startSpacing;
                        this.currentMatrix.postScale(scale, scale, this.pinchCenter.x, this.pinchCenter.y);
                    }
                    // Adds the change in finger angle since pointer down, after the scale was
                    // rebuilt from savedMatrix.
                    if (this.touchPoints != null && motionEvent.getPointerCount() == 2) {
                        this.currentAngle = rotationOf(motionEvent);
                        float angleDelta = this.currentAngle - this.startAngle;
                        float[] values = new float[9];
                        this.currentMatrix.getValues(values);
                        float transX = values[2];
                        float transY = values[5];
                        float scaleX = values[0];
                        // The pivot is the matrix translation plus half the view size multiplied
                        // by the matrix's x scale value.
                        this.currentMatrix.postRotate(angleDelta, transX + ((imageView.getWidth() / 2) * scaleX), transY + ((imageView.getHeight() / 2) * scaleX));
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                this.startSpacing = spacing(motionEvent);
                // Below 10 pixels pinch mode is not entered and the mode stays as it was.
                if (this.startSpacing > 10.0f) {
                    this.savedMatrix.set(this.currentMatrix);
                    midPoint(this.pinchCenter, motionEvent);
                    this.touchMode = 2;
                }
                // Set even when pinch mode was not entered; rotation happens only inside pinch
                // mode.
                this.touchPoints = new float[4];
                this.touchPoints[0] = motionEvent.getX(0);
                this.touchPoints[1] = motionEvent.getX(1);
                this.touchPoints[2] = motionEvent.getY(0);
                this.touchPoints[3] = motionEvent.getY(1);
                this.startAngle = rotationOf(motionEvent);
                break;
            default:
                break;
        }
        imageView.setImageMatrix(this.currentMatrix);
        this.editInfo.matrix = new Matrix(this.currentMatrix);
        return true;
    }

    /**
     * The panel starts from the current stored values.
     */
    public void openAdjustmentPanel() {
        adjustmentPanel = new AdjustmentPanel(this);
        adjustmentPanel.setValues(editInfo.brightness, editInfo.contrast, editInfo.saturation);
        panelContainer.addView(adjustmentPanel.getView());
        panelContainer.setVisibility(View.VISIBLE);
    }

    public void closeAdjustmentPanel() {
        panelContainer.removeAllViews();
        adjustmentPanel = null;
    }

    /**
     * Adds no overlay; textClick adds one after this.
     */
    public void openTextPanel() {
        textPanel = new TextPanel(this);
        panelContainer.addView(textPanel.getView());
        panelContainer.setVisibility(View.VISIBLE);
    }

    public void closeTextPanel() {
        panelContainer.removeAllViews();
        textPanel = null;
    }

    /**
     * Adds an overlay with the default text and 40 dp controls; it is not selected here.
     */
    public void addTextView() {
        OverlayText overlayText = new OverlayText(this, "Some Text Here...");
        overlayText.setControls(R.drawable.ic_photo_tview_zoom, R.drawable.ic_photo_tview_delete, R.drawable.border_textview, AppUtils.dpToPx(40));
        textLayer.addView(overlayText);
    }

    /**
     * Replaces the shared list with one default entry per template item: no matrix, no paths,
     * brightness and contrast 0, saturation 256, which applyColorFilter turns into the identity.
     * Texts keep EditInfo's own default.
     */
    public void initEditStates() {
        AppUtils.editItems = new ArrayList<>();
        int size = AppUtils.templateItems.size();
        for (int i = 0; i < size; i++) {
            EditInfo item = new EditInfo();
            item.matrix = null;
            item.paths = null;
            item.brightness = 0;
            item.contrast = 0;
            item.saturation = 256;
            AppUtils.editItems.add(item);
        }
    }

    /**
     * Carries a captured frame and the index it was taken at to saveFrame.
     */
    class SaveFrameRunnable implements Runnable {
        Bitmap bitmap;
        int position;

        SaveFrameRunnable(Bitmap bitmap, int position) {
            this.bitmap = bitmap;
            this.position = position;
        }

        @Override
        public void run() {
            // Drops any other pending post of this same runnable before the write.
            handler.removeCallbacks(this);
            // Uses the index of the photo captured, so a second quick tap cannot write this
            // photo's frame over the next one's.
            saveFrame(this.position, this.bitmap);
        }
    }

    /**
     * Marks the adjustment preview, applies and closes whichever panel is open, including an open
     * adjustment panel, then opens a fresh adjustment panel with the stored values.
     */
    View.OnClickListener adjustmentClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            textPreview.setVisibility(View.INVISIBLE);
            drawPreview.setVisibility(View.INVISIBLE);
            adjustmentPreview.setVisibility(View.VISIBLE);
            if (textPanel != null) {
                textPanel.apply();
                closeTextPanel();
            }
            if (drawPanel != null) {
                drawPanel.apply();
                closeDrawPanel();
            }
            if (adjustmentPanel != null) {
                adjustmentPanel.apply();
                closeAdjustmentPanel();
            }
            openAdjustmentPanel();
        }
    };

    View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    /**
     * Same switching as adjustmentClick, ending with the draw panel open.
     */
    View.OnClickListener drawClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            textPreview.setVisibility(View.INVISIBLE);
            drawPreview.setVisibility(View.VISIBLE);
            adjustmentPreview.setVisibility(View.INVISIBLE);
            if (textPanel != null) {
                textPanel.apply();
                closeTextPanel();
            }
            if (drawPanel != null) {
                drawPanel.apply();
                closeDrawPanel();
            }
            if (adjustmentPanel != null) {
                adjustmentPanel.apply();
                closeAdjustmentPanel();
            }
            openDrawPanel();
        }
    };

    /**
     * If an interstitial ad is loaded, it is shown, and the finishing step waits until the ad is
     * closed, at which point the next ad is requested. Normally the finishing step saves and goes
     * back; with a nonzero fromSaved it captures the frame with pendingAction 0, and saveFrame
     * saves and goes back after the write.
     */
    View.OnClickListener doneClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AdHelper.interstitialAd.isLoaded()) {
                AdHelper.show(PhotoEditorActivity.this);
                AdHelper.interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        AdHelper.interstitialAd.loadAd(new AdRequest.Builder().build());
                        if (fromSaved == 0) {
                            saveEditState(currentIndex);
                            onBackPressed();
                            return;
                        }
                        pendingAction = 0;
                        captureAndPost();
                    }
                });
            } else if (fromSaved == 0) {
                saveEditState(currentIndex);
                onBackPressed();
            } else {
                pendingAction = 0;
                captureAndPost();
            }
        }
    };

    /**
     * Normal mode moves at once; with a nonzero fromSaved the current frame is written first, and
     * saveFrame moves after the write because pendingAction is 2.
     */
    View.OnClickListener nextPhotoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (fromSaved == 0) {
                showNextPhoto();
                return;
            }
            pendingAction = 2;
            captureAndPost();
        }
    };

    /**
     * Same as nextPhotoClick, with pendingAction 1 for the previous photo.
     */
    View.OnClickListener previousPhotoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (fromSaved == 0) {
                showPreviousPhoto();
                return;
            }
            pendingAction = 1;
            captureAndPost();
        }
    };

    /**
     * Same panel switching, then opens the text panel and adds a new overlay on every tap.
     */
    View.OnClickListener textClick =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            textPreview.setVisibility(View.VISIBLE );
            drawPreview.setVisibility(View.INVISIBLE );
            adjustmentPreview.setVisibility(View.INVISIBLE );
            if (textPanel != null) {
                textPanel.apply();
                closeTextPanel();
            }
            if (drawPanel != null) {
                drawPanel.apply();
                closeDrawPanel();
            }
            if (adjustmentPanel != null) {
                adjustmentPanel.apply();
                closeAdjustmentPanel();
            }
            openTextPanel();
            addTextView();
        }
    };
}
