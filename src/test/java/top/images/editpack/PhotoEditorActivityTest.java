/*
 * Robolectric tests of PhotoEditorActivity. They cover edits to one photo (rotation, brightness, a
 * drawn stroke and a text overlay), checking that these are kept in AppUtils.editItems, restored
 * on reopening and drawn into the video frames. They also cover capture mode writing numbered
 * JPEGs to QyzxcTmp, and the brightness, contrast and saturation colour matrices. setUp lists two
 * grey photos in templateItems. open starts the editor on position 0 with the given "viewsave"
 * extra and waits for the loader thread to deliver the photo. touch, click and panelChild drive
 * the views, and render draws the photo container into a bitmap for pixel checks.
 */
package top.images.editpack;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import images.tovideo.activity.SelectImageActivity;
import images.tovideo.ads.AdHelper;
import images.tovideo.data.MediaItem;
import images.tovideo.utils.AppUtils;
import top.app.moviemaker.weddingvideomaker.R;
import top.text.sticker.OverlayText;

import static images.tovideo.PhotoTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorActivityTest {
    /**
     * Mid grey, so a +50 brightness shows as 128 → 178 in each channel.
     */
    public static final int GREY = Color.rgb(128, 128, 128);

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Destroys a loader left from an earlier test's activity so it does not carry over into
        // this one.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        AppUtils.templateItems.clear();
        // editItems is cleared so no edits saved by an earlier test are restored.
        AppUtils.editItems.clear();
        AppUtils.templateItems.add(photo("one.png"));
        AppUtils.templateItems.add(photo("two.png"));
    }

    static MediaItem photo(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // A 200 x 100 opaque grey image, wider than it is tall.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(GREY);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // isLocal marks the item as a file path on the device.
        MediaItem item = new MediaItem();
        item.path = file.getPath();
        item.isLocal = true;
        return item;
    }

    static PhotoEditorActivity open(int viewsave) throws Exception {
        // Position 0 opens the first template. The capture tests pass viewsave 1 and check that
        // frame files appear.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class).putExtra("position", 0).putExtra("viewsave", viewsave);
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        waitForPhoto(editor);
        return editor;
    }

    /** The photo comes from the image loader's thread through the main looper. */
    public static void waitForPhoto(PhotoEditorActivity editor) throws Exception {
        ImageView photo = editor.findViewById(R.id.iv_matrix);
        // Up to 200 tries at 25 ms, about 5 s of real time. It waits for the matrix as well as the
        // drawable, because the rotation test reads editInfo.matrix right after.
        for (int i = 0; i < 200 && (photo.getDrawable() == null || editor.editInfo.matrix == null); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(photo.getDrawable() != null);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time and metaState is 0. The event goes back to the pool after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static View panelChild(PhotoEditorActivity editor, int id) {
        // The current tool's panel is inflated as the first child of ll_inflate_view. Its controls
        // are looked up there.
        return ((ViewGroup) editor.findViewById(R.id.ll_inflate_view)).getChildAt(0).findViewById(id);
    }

    static Bitmap render(PhotoEditorActivity editor) {
        // Drawn at the editor's canvas size, so pixel positions match the coordinates used for the
        // stroke.
        Bitmap frame = Bitmap.createBitmap(editor.canvasWidth, editor.canvasHeight, Bitmap.Config.ARGB_8888);
        editor.photoContainer.draw(new Canvas(frame));
        return frame;
    }

    /** Brightness +50 applied, then one red stroke across the canvas 20 px above its bottom, applied. */
    public static void brightenAndDrawAStroke(PhotoEditorActivity editor) {
        int size = editor.canvasWidth;
        click(editor, R.id.ivbtn_adjustment);
        ((SeekBar) panelChild(editor, R.id.sb_brightness)).setProgress(150);
        panelChild(editor, R.id.btn_apply).performClick();
        click(editor, R.id.ivbtn_draw);
        // A horizontal stroke from x = 10 to size - 10 at y = size - 20.
        touch(editor.drawView, MotionEvent.ACTION_DOWN, 10, size - 20);
        touch(editor.drawView, MotionEvent.ACTION_MOVE, size - 10, size - 20);
        touch(editor.drawView, MotionEvent.ACTION_UP, size - 10, size - 20);
        panelChild(editor, R.id.btn_apply).performClick();
    }

    @Test
    public void editsAreKeptAndShownAgain() throws Exception {
        PhotoEditorActivity editor = open(0);
        int size = editor.canvasWidth;
        // Rotates the photo 90 degrees before the other edits.
        click(editor, R.id.rotate);

        brightenAndDrawAStroke(editor);

        click(editor, R.id.ivbtn_text);
        OverlayText text = (OverlayText) editor.textLayer.getChildAt(0);
        ((ViewGroup) panelChild(editor, R.id.ll_colors)).getChildAt(4).performClick();
        ((ViewGroup) panelChild(editor, R.id.ll_fonts)).getChildAt(1).performClick();
        // The words view inside the overlay's first child. Tapping it opens the text screen, which
        // editWords answers.
        TextView words = (TextView) ((ViewGroup) text.getChildAt(0)).getChildAt(0);
        touch(words, MotionEvent.ACTION_DOWN, 5, 5);
        touch(words, MotionEvent.ACTION_UP, 5, 5);
        editWords(editor, "Happy Day");
        touch(words, MotionEvent.ACTION_DOWN, 5, 5);
        // Dragging the words moves the box by (40, 30).
        touch(words, MotionEvent.ACTION_MOVE, 45, 35);
        touch(words, MotionEvent.ACTION_UP, 45, 35);
        FrameLayout.LayoutParams moved = text.getTextParams();
        View zoom = text.getChildAt(1);
        // Centre of the moved box, in textLayer coordinates.
        float cx = moved.leftMargin + moved.width / 2f, cy = moved.topMargin + moved.height / 2f;
        int[] origin = new int[2];
        // The zoom handle reads screen coordinates, so the layer's screen origin is added.
        editor.textLayer.getLocationOnScreen(origin);
        touch(zoom, MotionEvent.ACTION_DOWN, origin[0] + cx + 40, origin[1] + cy);
        // The handle moves from 40 px right of centre to 80 px below it. The vector turns from
        // (40, 0) to (0, 80), a 90 degree rotation, and its length doubles, so the width should
        // more than pass 1.5 times.
        touch(zoom, MotionEvent.ACTION_MOVE, origin[0] + cx, origin[1] + cy + 80);
        click(editor, R.id.ivbtn_text);
        assertEquals(2, editor.textLayer.getChildCount());
        ((ViewGroup) editor.textLayer.getChildAt(1)).getChildAt(2).performClick();
        assertEquals(1, editor.textLayer.getChildCount());
        // Next stores the edits in editItems and finishes with RESULT_OK.
        click(editor, R.id.ivBtnNext);

        ShadowActivity shadow = shadowOf(editor);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        EditInfo kept = AppUtils.editItems.get(0);
        assertEquals(50, kept.brightness);
        assertEquals(1, kept.paths.size());
        TextState state = kept.texts.get(0);
        assertEquals("Happy Day", state.text);
        assertEquals(Color.GREEN, state.color);
        assertEquals(TextPanel.FONTS[1], state.fontStyle);
        assertEquals(90f, state.rotation, 1f);
        // Scaling is about the centre, so the centre stays within 2 px of where it was dragged.
        assertEquals(moved.leftMargin + moved.width / 2, state.params.leftMargin + state.params.width / 2, 2);
        assertTrue(state.params.width > moved.width * 3 / 2);

        // Reopening position 0 reads the kept EditInfo back into new views.
        PhotoEditorActivity again = open(0);
        OverlayText restored = (OverlayText) again.textLayer.getChildAt(0);
        assertEquals("Happy Day", restored.getTextString());
        assertEquals(Color.GREEN, restored.getTextColor());
        assertEquals(TextPanel.FONTS[1], restored.getTextFontStyle());
        assertEquals(state.rotation, restored.getTextRotation(), 0.01f);
        assertEquals(state.params.leftMargin, restored.getTextParams().leftMargin);
        assertEquals(state.params.width, restored.getTextParams().width);
        Bitmap frame = render(again);
        // The stroke at mid width, 20 px above the bottom, keeps its red.
        assertEquals(Color.RED, frame.getPixel(size / 2, size - 20));
        // Grey 128 brightened by 50 gives red 178 at the right side of the canvas.
        assertEquals(178, Color.red(frame.getPixel(size - 30, size / 2)), 2);
    }

    @Test
    public void videoFramesAreDrawnWithTheEdits() throws Exception {
        PhotoEditorActivity editor = open(0);
        int size = editor.canvasWidth;
        brightenAndDrawAStroke(editor);
        click(editor, R.id.ivBtnNext);

        final SelectImageActivity arranger = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        // The arranger builds the frames from the templates. It waits for both photos in the grid
        // before tapping next.
        waitFor(() -> SelectImageActivity.dragGridView.getChildCount() == 2);
        arranger.findViewById(R.id.ivBtnNextforsave).performClick();
        // The next activity starting shows the frame files have been written to framePaths.
        waitFor(() -> shadowOf(arranger).peekNextStartedActivity() != null);
        Bitmap frame = BitmapFactory.decodeFile(AdHelper.framePaths.get(0));
        int stroke = frame.getPixel(frame.getWidth() / 2, size - 20);
        assertTrue(Color.red(stroke) > 200 && Color.green(stroke) < 60);
        // Frame 0 carries the stroke and the +50 brightness (178). Frame 1 was not edited and
        // stays at 128. The tolerance of 6 allows for JPEG loss.
        assertEquals(178, Color.green(frame.getPixel(frame.getWidth() - 30, size / 2)), 6);
        assertEquals(128, Color.green(BitmapFactory.decodeFile(AdHelper.framePaths.get(1)).getPixel(30, size / 2)), 6);
    }

    static void editWords(PhotoEditorActivity editor, String words) {
        // Takes the text screen's request from the editor, and checks it uses request code 12.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(12, request.requestCode);
        // Builds the text screen from the editor's own intent, so it gets the same extras. Its
        // placeholder text shows before editing.
        ActivityController<TEditTextActivity> controller = Robolectric.buildActivity(TEditTextActivity.class, request.intent).setup();
        TEditTextActivity screen = controller.get();
        assertEquals("Some Text Here...", ((EditText) screen.findViewById(R.id.et_text)).getText().toString());
        ((EditText) screen.findViewById(R.id.et_text)).setText(words);
        click(screen, R.id.ivBtnNext);
        // The result must carry "rectstring". It is then handed back to the editor under the
        // original request intent.
        assertTrue(shadowOf(screen).getResultIntent().hasExtra("rectstring"));
        shadowOf(editor).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void rotationIsKeptInTheMatrixAndStaysWithItsPhoto() throws Exception {
        PhotoEditorActivity editor = open(0);
        float[] corner = {0, 0};
        // A copy of the matrix as it was before rotating, used to build the expected result.
        Matrix before = new Matrix(editor.editInfo.matrix);
        click(editor, R.id.rotate);
        // Moving to the next photo stores photo 0's EditInfo in editItems.
        click(editor, R.id.ivbtn_next_photo);
        float[] turned = corner.clone();
        AppUtils.editItems.get(0).matrix.mapPoints(turned);
        // The saved matrix should equal the old one post-rotated 90 degrees about the canvas
        // centre. This is compared through where corner (0, 0) lands, within half a pixel.
        before.postRotate(90, editor.canvasWidth / 2f, editor.canvasHeight / 2f);
        float[] expected = corner.clone();
        before.mapPoints(expected);
        assertEquals(expected[0], turned[0], 0.5f);
        assertEquals(expected[1], turned[1], 0.5f);
        waitForPhoto(editor);
        float[] values = new float[9];
        editor.editInfo.matrix.getValues(values);
        // A zero skew shows the second photo's matrix is unrotated, so the rotation stayed with
        // photo 0.
        assertEquals(0f, values[Matrix.MSKEW_X], 0.001f);
        assertEquals("2 of 2", ((TextView) editor.findViewById(R.id.tv_no_photos)).getText().toString());
    }

    @Test
    public void captureWritesEachFrameAndGoesWhereAsked() throws Exception {
        // The app folder name comes from the string resource, followed by QyzxcTmp.
        File tmp = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.app_folder_name) + "/QyzxcTmp");
        tmp.mkdirs();
        PhotoEditorActivity editor = open(1);
        click(editor, R.id.ivbtn_next_photo);
        // Advancing the clock 150 ms lets the delayed frame write run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(new File(tmp, "frame_00001.jpg").isFile());
        assertEquals(1, editor.currentIndex);
        waitForPhoto(editor);
        // On the last photo, Next writes frame_00002.jpg, leaves the index at 1 and finishes.
        click(editor, R.id.ivBtnNext);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(new File(tmp, "frame_00002.jpg").isFile());
        assertEquals(1, editor.currentIndex);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aQuickSecondTapOnNextWritesNoFrameOverTheNextPhotos() throws Exception {
        File tmp = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.app_folder_name) + "/QyzxcTmp");
        tmp.mkdirs();
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // A red frame_00002.jpg is written first, so any overwrite by the second tap would show as
        // a colour change.
        FileOutputStream out = new FileOutputStream(new File(tmp, "frame_00002.jpg"));
        red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        PhotoEditorActivity editor = open(1);
        click(editor, R.id.ivbtn_next_photo);
        click(editor, R.id.ivbtn_next_photo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(new File(tmp, "frame_00001.jpg").isFile());
        // The second quick tap wrote nothing. The file stays red and the index stays at 1.
        assertTrue(Color.red(BitmapFactory.decodeFile(new File(tmp, "frame_00002.jpg").getPath()).getPixel(10, 10)) > 200);
        assertEquals(1, editor.currentIndex);
    }

    @Test
    public void colourMatricesFollowTheirValues() {
        // Only constructed, with no lifecycle run, because the matrix methods are called directly.
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class).get();
        float[] brightness = editor.brightnessMatrix(30).getArray();
        // In the 4 x 5 array, indexes 4, 9, 14 and 19 are the red, green, blue and alpha offsets.
        // Brightness 30 shifts red and blue by 30 and leaves alpha at 0.
        assertEquals(30f, brightness[4], 0f);
        assertEquals(30f, brightness[14], 0f);
        assertEquals(0f, brightness[19], 0f);
        float[] contrast = editor.contrastMatrix(1).getArray();
        assertEquals(2f, contrast[0], 0f);
        assertEquals(-127.5f, contrast[4], 0f);
        // Contrast 1 maps each channel v to 2v - 127.5. So 255 → 382.5 clamps to 255, 10 → -107.5
        // clamps to 0, and 100 → 72.5 rounds to 73.
        assertEquals(Color.rgb(255, 0, 73), apply(editor.contrastMatrix(1), Color.rgb(255, 10, 100)));
        // Saturation 0 makes the channels equal (gray). 256 leaves the colour unchanged, and 512
        // alters it.
        int grey = apply(editor.saturationMatrix(0), Color.rgb(255, 0, 0));
        assertEquals(Color.red(grey), Color.blue(grey), 1);
        assertEquals(Color.rgb(10, 200, 30), apply(editor.saturationMatrix(256), Color.rgb(10, 200, 30)));
        assertFalse(apply(editor.saturationMatrix(512), Color.rgb(100, 150, 100)) == Color.rgb(100, 150, 100));
    }

    static int apply(ColorMatrix matrix, int color) {
        // Output row r is m[r*5+4] plus the sum of m[r*5+c] times input c, with inputs ordered R,
        // G, B, A. Each result is rounded and clamped to 0–255.
        float[] m = matrix.getArray();
        float[] in = {Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)};
        int[] out = new int[4];
        for (int row = 0; row < 4; row++) {
            float v = m[row * 5 + 4];
            for (int col = 0; col < 4; col++) {
                v += m[row * 5 + col] * in[col];
            }
            out[row] = Math.max(0, Math.min(255, Math.round(v)));
        }
        // Row 3 is alpha, so it goes first into Color.argb.
        return Color.argb(out[3], out[0], out[1], out[2]);
    }
}
