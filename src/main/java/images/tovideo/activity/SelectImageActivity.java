/*
 * Shows the photos picked for a movie as thumbnails in a draggable grid, and renders each photo
 * with its stored edits into a frame bitmap. AppUtils.templateItems holds the photos and
 * AppUtils.editItems holds their edit states, matched by index; every delete, reorder or render
 * uses the same index in both. A FrameRenderer walks the photos one at a time: loadFrame fetches
 * the image, drawFrame applies its matrix and color filter and rebuilds its overlays in mainFrame,
 * and a delayed FrameDrawRunnable composites the overlays and then acts on the result. With
 * savingMode set it writes numbered JPEGs into a draft folder; with previewMode set it writes them
 * to a scratch folder and opens VideoMakerActivity; otherwise it adds a grid thumbnail. Fields
 * such as renderIndex, frameCounter, framesDir and the frame size are shared between the activity
 * and the renderer, so a renderer must be built before renderNext is called.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import images.tovideo.ads.AdHelper;
import images.tovideo.ideas.FbMovieMakerActivity;
import images.tovideo.ideas.InstaMovieMakerActivity;
import images.tovideo.imagealbumselection.MainActivity;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;
import images.tovideo.view.CustomTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import top.overlay.text.OverlayText;
import top.overlay.text.OverlayTouchCallback;
import top.animoto.android.views.DraggableGridView;
import top.animoto.android.views.OnRearrangeListener;
import top.app.moviemaker.weddingvideomaker.R;
import top.app.moviemaker.weddingvideomaker.VideoMakerActivity;
import top.images.editpack.DrawView;
import top.images.editpack.EditInfo;
import top.images.editpack.PathSpec;
import top.images.editpack.PhotoEditorActivity;
import top.images.tovideo.database.MediaDatabase;

/**
 * Screen that shows the selected photos, lets the user delete them or open
 * the photo editor for each one, and renders the frame images used for
 * drafts and for the video preview.
 */
public class SelectImageActivity extends Activity implements View.OnTouchListener,
		OverlayTouchCallback {

	/**
	 * Root folder for app files on external storage. It is set in onCreate, refreshed in onResume
	 * and before a draft save, and the FrameRenderer constructor combines it with draftName to
	 * form framesDir.
	 */
	private static String storagePath;
	private int startPosition;
	/**
	 * Children are thumbnails in the same order as templateItems. Each child's tag holds its
	 * index, and onTouch reads the tag back to find the photo.
	 */
	public static DraggableGridView dragGridView;
	Toolbar toolbar;
	Context context;
	TextView titleView;
	MediaDatabase mediaDatabase = null;
	/**
	 * Index stored by confirmDeletePhoto and read by removeCurrentPhoto once the user confirms.
	 */
	int selectedIndex = 0;
	/**
	 * Number used in the next frame file name. It starts at 1, so a draft save writes frame_00001
	 * first. The preview path resets it to 0 and adds one when naming, which also gives
	 * frame_00001 first.
	 */
	int frameCounter = 1;
	/**
	 * mainFrame is the overlay layer that gets drawn on top of each photo. The FrameRenderer
	 * constructor resizes all three layouts to the frame size.
	 */
	FrameLayout mainFrame, containerLayout, viewLayout;
	/**
	 * Photo count taken when a FrameRenderer is built; the render loop stops once renderIndex
	 * reaches it.
	 */
	int frameTotal;
	ImageView previewImage;
	/**
	 * Created once by initImageLoader. Its caches are cleared before every full re-render and in
	 * onDestroy.
	 */
	ImageLoader imageLoader = null;
	/**
	 * Replaced each time a render pass starts and dismissed when the pass ends.
	 */
	ProgressDialog progressDialog;
	/**
	 * Read from the "instaidx" extra. Value 0 makes back open the draft dialog. Values 1 and 2
	 * pick the maker screen offered by the start-again dialog. The value is passed on to
	 * VideoMakerActivity after a preview.
	 */
	int movieType = 0;
	/**
	 * FrameDrawRunnable checks savingMode before previewMode, so saving wins if both are set. With
	 * neither set, each frame becomes a grid thumbnail.
	 */
	boolean savingMode = false;
	boolean previewMode = false;
	/**
	 * Frame size in pixels, set by the FrameRenderer constructor from the orientation preference.
	 */
	int frameHeight = 0;
	int frameWidth = 0;
	/**
	 * Folder that receives frame files. The renderer constructor sets it, and the preview click
	 * then replaces it.
	 */
	String framesDir;

	// Preparing thumbnail image of each picture
	private void addThumbnail(final Bitmap thumb, final int position) {
		// FIT_XY stretches the frame drawable over the whole view, with the rendered photo as the
		// background underneath. drawAndAdvance can pass a null thumb, which leaves only the frame
		// drawable showing.
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setBackground(new BitmapDrawable(getResources(), thumb));
		imageView.setImageResource(R.drawable.drag_image_frame);
		// onTouch turns taps in the bottom corners into edit and delete actions.
		imageView.setOnTouchListener(this);
		// The index is stored as a String; onTouch parses it through toString.
		imageView.setTag(position + "");
		dragGridView.addView(imageView);
		dragGridView.invalidate();
	}

	// Insert photo button and import panel
	ImageButton insertButton;
	/**
	 * Hides the import panel and stores panel state 2 in preferences; onBackPressed stores the
	 * same state.
	 */
	View.OnClickListener hidePanelListener = new View.OnClickListener() {
		@SuppressLint("WrongConstant") @Override
		public void onClick(View v) {
			findViewById(R.id.panel_import).setVisibility(View.GONE);
			PreferenceManager.setImportPanelState(2);
		}
	};

	/**
	 * Index of the photo being rendered. It lives on the activity, so each new FrameRenderer
	 * resets it to 0 in its constructor.
	 */
	int renderIndex = 0;

	// Renders each selected image with its edits into a frame bitmap
	public class FrameRenderer {

		Handler handler = null;
		Runnable drawRunnable = null;
		/**
		 * Kept in a field so FrameDrawRunnable can draw the overlay layer onto the same
		 * frameBitmap after the delay.
		 */
		Canvas canvas;
		Bitmap frameBitmap;

		/**
		 * Sets the frame size from the orientation preference. For example, portrait uses the
		 * short side as width and the long side as height, and square uses the same size for both.
		 * It also resets the loop state, so a new renderer always starts at the first photo.
		 */
		public FrameRenderer(){

			handler = new Handler();
			drawRunnable = new FrameDrawRunnable();

			frameTotal = AppUtils.templateItems.size();
			renderIndex = 0;

			if (PreferenceManager.getVideoOrientation().equals("square")) {
				frameWidth = PreferenceManager.getSquareFrameSize();
				frameHeight = PreferenceManager.getSquareFrameSize();
			} else if (PreferenceManager.getVideoOrientation().equals("portrait")) {
				frameWidth = PreferenceManager.getShortFrameSide();
				frameHeight = PreferenceManager.getLongFrameSide();
			} else if (PreferenceManager.getVideoOrientation().equals("landscape")) {
				frameWidth = PreferenceManager.getLongFrameSide();
				frameHeight = PreferenceManager.getShortFrameSide();
			}

			// export resolution
			mainFrame.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(frameWidth,
					frameHeight));
			containerLayout.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(frameWidth,
					frameHeight));

			viewLayout.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(frameWidth,
					frameHeight));
			// Callers that need a different folder must assign framesDir after construction,
			// because this line overwrites it.
			framesDir = storagePath + "/" + draftName;


		}



		/**
		 * Starts one step only. Each step's FrameDrawRunnable calls renderNext again, so only one
		 * photo is in flight at a time, and the photos finish in index order.
		 */
		private void renderNext(){
			loadFrame(renderIndex);
		}



		/**
		 * Captures whatever overlay views mainFrame currently holds. The new ARGB_8888 bitmap
		 * starts transparent, so only the overlays cover the photo when it is composited.
		 */
		private Bitmap createFrameBitmap(int width, int height) {
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			mainFrame.draw(canvas);
			return bmp;
		}

		public void loadFrame(final int position) {

			String imageUrl="";
			if(AppUtils.templateItems.get(position).isLocal){
				imageUrl = "file://" + AppUtils.templateItems.get(position).path;
			} else {
				imageUrl = AppUtils.templateItems.get(position).path;
			}

			imageLoader.loadImage(imageUrl, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					drawFrame(loadedImage, position);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					drawFrame(null, position);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					drawFrame(null, position);
				}
			});
		}


		/**
		 * A null loadedBmp means ImageLoader gave nothing, so the image is decoded directly here,
		 * downsampled toward the frame size to limit memory.
		 */
		public void drawFrame(Bitmap loadedBmp, int position) {

			if (loadedBmp == null) {
				if (AppUtils.templateItems.get(position).isLocal) {
					String imagePath = AppUtils.templateItems.get(position).path;

					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first pass reads only the width and height and allocates no pixels;
					// calculateSampleSize uses them.
					options.inJustDecodeBounds = true;

					BitmapFactory.decodeFile(imagePath, options);

					options.inSampleSize = calculateSampleSize(options, frameWidth, frameHeight);
					options.inJustDecodeBounds = false;
					loadedBmp = BitmapFactory.decodeFile(imagePath, options);

				} else {

					String imagePath = AppUtils.templateItems.get(position).path;
					Log.i("url",imagePath+"");

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// The content stream is opened twice because the bounds pass reads it to the
					// end. The second pass needs a fresh stream to decode pixels.
					InputStream in = null;
					try {
						in = getContentResolver().openInputStream(Uri.parse(imagePath));
						BitmapFactory.decodeStream(in, null, options);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						if (in != null)
							try {
								in.close();
							} catch (IOException e) {
							}
					}

					options.inSampleSize = calculateSampleSize(options, frameWidth, frameHeight);
					options.inJustDecodeBounds = false;
					in = null;
					try {
						in = getContentResolver().openInputStream(Uri.parse(imagePath));
						loadedBmp = BitmapFactory.decodeStream(in, null, options);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						if (in != null)
							try {
								in.close();
							} catch (IOException e) {
							}
					}
				}
			}

			// Shows the current photo, or clears the view when decoding also failed.
			previewImage.setImageBitmap(loadedBmp);

			// When no bitmap could be obtained, frameBitmap is set to null and the delayed
			// runnable is still posted, so the loop skips this photo instead of stopping.
			if (loadedBmp != null) {

				// Get a mutable Matrix, either from the cache or
				// calculate a new one
				Matrix matrix;

				// With no stored matrix, the image is scaled to cover the frame and centered. For
				// example, a 4000x3000 image in a 1080x1080 frame gives widthScale 0.27 and
				// heightScale 0.36. The larger factor, 0.36, gives a 1440x1080 image, shifted by
				// (-180, 0). A copy is cached in editItems, so later changes to matrix do not alter
				// the stored one.
				if (AppUtils.editItems.get(position).matrix == null) {
					int imageWidth = loadedBmp.getWidth();
					int imageHeight = loadedBmp.getHeight();
					float widthScale = frameWidth / (float) imageWidth;
					float heightScale = frameHeight / (float) imageHeight;
					float factor = widthScale >= heightScale ? widthScale : heightScale; // fill the whole frame
					matrix = new Matrix();
					matrix.postScale(factor, factor);
					matrix.postTranslate((int) (frameWidth / 2 - (imageWidth * factor) / 2),
							(int) (frameHeight / 2 - (imageHeight * factor) / 2));
					AppUtils.editItems.get(position).matrix = new Matrix(matrix);
				}else matrix = new Matrix(AppUtils.editItems.get(position).matrix);

				// Draw it
				frameBitmap = Bitmap.createBitmap(frameWidth,frameHeight,Bitmap.Config.ARGB_8888);

				Paint paint = new Paint();
				// Built from this photo's brightness, contrast and saturation; the default values
				// give an unchanged image.
				ColorMatrix colorMatrix = buildColorMatrix(position);
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
						colorMatrix);
				paint.setColorFilter(filter);

				// Pixels that the matrix leaves uncovered stay transparent in frameBitmap.
				canvas = new Canvas(frameBitmap);
				canvas.drawBitmap(loadedBmp, matrix, paint);

				// Clears the previous photo's overlays. Without this, overlays from earlier frames
				// would pile up and appear in later frames.
				if(mainFrame!=null) mainFrame.removeAllViews();

				// Overlays are rebuilt as live views and only captured into the bitmap later, in
				// FrameDrawRunnable.
				addPathsAndTexts(context, mainFrame,
						position,
						frameWidth,
						frameHeight, AppUtils.editItems.get(position).paths);
			} else
				frameBitmap = null;

			// Capture and the next step run 120 ms later through the Handler, after this method
			// returns. This leaves the views just added to mainFrame time for a layout pass before
			// they are drawn.
			handler.postDelayed(drawRunnable, 120);

		}

		class FrameDrawRunnable implements Runnable {

			@Override
			public void run() {

				// Composites the captured overlay layer onto frameBitmap, above the
				// color-filtered photo.
				Bitmap bmp = createFrameBitmap(frameWidth, frameHeight);
				// With a null frameBitmap, canvas still points at the previous frame's bitmap, so
				// the composite is skipped.
				if (frameBitmap != null)
					canvas.drawBitmap(bmp, 0, 0, null);

				// Drops any other pending post of the same runnable, so each step captures once.
				handler.removeCallbacks(drawRunnable);

				if (savingMode)
					writeFrameAndAdvance();
				else if (previewMode)
					exportAndFinish();
				else
					drawAndAdvance();
			}
		}

		/**
		 * A photo that produced no bitmap is skipped without using a file number, so the files
		 * stay contiguous. For example, with three photos where the second fails, the files are
		 * frame_00001 and frame_00002.
		 */
		private void writeFrameAndAdvance() {
			if (frameBitmap == null) {
				renderIndex++;
				if (renderIndex < frameTotal)
					renderNext();
				else {
				AsyncTask<Void, Void, Boolean> saveFramesTask = new 
						FrameRenderer.SaveFramesTask();
				saveFramesTask.execute();}
				return;
			}
			// Locale.US keeps the digits ASCII whatever the device language; frameCounter 7 gives
			// frame_00007.jpg.
			File file = new File(framesDir, "frame_"
					+ String.format(Locale.US, "%05d", frameCounter) + ".jpg");

			frameCounter++;

			FileOutputStream out;
			try {
				out = new FileOutputStream(file);

				try {
					// JPEG at quality 70; the transparent-free photo layer becomes an opaque file.
					frameBitmap.compress(Bitmap.CompressFormat.JPEG, 70,
							out);

					out.flush();
					out.close();

				} catch (Exception e) {
					e.printStackTrace();
					renderIndex++;
					if (renderIndex < frameTotal)
						renderNext();
					else
						new FrameRenderer.SaveFramesTask().execute(new Void[0]);
					return;
				} finally {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				renderIndex++;
				if (renderIndex < frameTotal)
					renderNext();
				else
					new FrameRenderer.SaveFramesTask().execute(new Void[0]);
				return;
			}

			renderIndex++;
			if (renderIndex < frameTotal)
				renderNext();
			else
				new FrameRenderer.SaveFramesTask().execute(new Void[0]);

			return;
		}

		/**
		 * Same loop as writeFrameAndAdvance, but it writes to the preview folder and, after the
		 * last photo, opens VideoMakerActivity instead of saving.
		 */
		@SuppressLint("WrongConstant") private void exportAndFinish() {
			if (frameBitmap == null) {
				renderIndex++;
				if (renderIndex < frameTotal)
					renderNext();
				else {
					if (progressDialog != null)
						progressDialog.dismiss();
					// NEW_TASK with CLEAR_TASK replaces the whole task, so back from
					// VideoMakerActivity does not come back here. movieType travels on as
					// "instaidx".
					Intent intent = new Intent(SelectImageActivity.this,
							VideoMakerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("instaidx", movieType);
					startActivity(intent);
					finish();
				}

				return;
			}
			// Names use frameCounter + 1. The preview starts the counter at 0, so the first file
			// is frame_00001, then frame_00002, and so on.
			File file = new File(framesDir, "frame_" + 
					String.format(Locale.US, "%05d", (frameCounter + 1)) + ".jpg");

			frameCounter++;

			// Each frame path is added to both AdHelper lists in render order.
			AdHelper.framePaths.add(file.getAbsolutePath());
			AdHelper.previewPaths.add(file.getAbsolutePath());

			FileOutputStream out;
			try {
				out = new FileOutputStream(file);

				try {
					frameBitmap.compress(Bitmap.CompressFormat.JPEG, 70,
							out);

					out.flush();
					out.close();

				} catch (Exception e) {
					e.printStackTrace();
					renderIndex++;
					if (renderIndex >= frameTotal) {
						if (progressDialog != null)
							progressDialog.dismiss();
						Intent intent = new Intent(SelectImageActivity.this,
								VideoMakerActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra("instaidx", movieType);
						startActivity(intent);
						finish();
					} else
						renderNext();
					return;
				} finally {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				renderIndex++;
				if (renderIndex < frameTotal) {
					renderNext();
					return;
				}
				if (progressDialog != null)
					progressDialog.dismiss();
				Intent intent = new Intent(SelectImageActivity.this,
						VideoMakerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("instaidx", movieType);
				startActivity(intent);
				finish();
				return;
			}

			renderIndex++;
			if (renderIndex < frameTotal)
				renderNext();
			else {
				if (progressDialog != null)
					progressDialog.dismiss();
				Intent intent = new Intent(SelectImageActivity.this,
						VideoMakerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("instaidx", movieType);
				startActivity(intent);
				finish();
			}
			return;
		}

		/**
		 * Thumbnails are added in render order, so grid child i matches templateItems entry i. The
		 * dialog is dismissed after the last photo.
		 */
		private void drawAndAdvance() {
			if (frameBitmap == null) {
				// An image that can't be decoded keeps an empty thumbnail, so the grid children
				// stay aligned with templateItems.
				addThumbnail(frameBitmap, renderIndex);
				renderIndex++;
				if (renderIndex < frameTotal)
					renderNext();
				else {
					if (progressDialog != null)
						progressDialog.dismiss();
				}
				return;
			}
			addThumbnail(frameBitmap, renderIndex);
			renderIndex++;
			if (renderIndex < frameTotal)
				renderNext();
			else {
				if (progressDialog != null)
					progressDialog.dismiss();
			}

		}
		
		/**
		 * postConcat applies each matrix after the ones before it: brightness first, then
		 * contrast, then saturation.
		 */
		private ColorMatrix buildColorMatrix(int position){
			ColorMatrix saturationMatrix;
			ColorMatrix contrastMatrix;
			ColorMatrix brightnessMatrix;
			ColorMatrix colorMatrix;

			// brightness
			brightnessMatrix = brightnessMatrix(AppUtils.editItems.get(position).brightness);
			colorMatrix = new ColorMatrix();
			colorMatrix.postConcat(brightnessMatrix);

			// contrast
			contrastMatrix = contrastMatrix(AppUtils.editItems.get(position).contrast / 20);
			colorMatrix.postConcat(contrastMatrix);

			// saturation
			saturationMatrix = saturationMatrix(AppUtils.editItems.get(position).saturation);
			colorMatrix.postConcat(saturationMatrix);
			return colorMatrix;
		}
		
		/**
		 * Adds value, in 0-255 channel units, to red, green and blue; alpha is untouched. For
		 * example, 30 lifts a channel of 100 to 130.
		 */
		public ColorMatrix brightnessMatrix(int value) {
			float brightness = value;
			float matrixBrightness[] = new float[] { 1, 0, 0, 0, brightness, 0,
					1, 0, 0, brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0 };
			return new ColorMatrix(matrixBrightness);
		}

		/**
		 * Scales around mid-gray, so 127.5 maps to itself. For value 2, the scale is 3 and the
		 * offset is (-1.5 + 0.5) * 255 = -255, so 100 becomes 45 and 200 becomes 345, which is
		 * clamped to 255.
		 */
		public ColorMatrix contrastMatrix(int value) {
			float contrast = 1 + value;
			float factor = (-0.5f * contrast + 0.5f) * 255.0f;
			float matrixContrast[] = new float[] { contrast, 0, 0, 0, factor,
					0, contrast, 0, 0, factor, 0, 0, contrast, 0, factor, 0, 0,
					0, 1, 0 };
			return new ColorMatrix(matrixContrast);
		}

		public ColorMatrix saturationMatrix(int value) {
			ColorMatrix saturationMatrix = new ColorMatrix();
			// The stored value is divided by 256, so the default of 256 gives 1 and leaves colors
			// as they are. A value of 0 gives gray, and 512 doubles the saturation.
			saturationMatrix.setSaturation((float) value / 256);
			return saturationMatrix;
		}

		/**
		 * Raw AsyncTask: doInBackground receives Object[] and casts it to Void[] before calling
		 * saveThumbnail. It runs after the last draft frame is written.
		 */
		class SaveFramesTask extends AsyncTask {

			protected Boolean saveThumbnail(Void... params) {

				try {
					// Decodes frame_00001.jpg and writes it again at quality 70 as frame_00000.jpg
					// in the same draft folder.
					File dir = new File(framesDir);
					File file = null;
					if (dir.exists()) {
						file = new File(dir, "frame_"
								+ String.format(Locale.US, "%05d", 0) + ".jpg");
					}

					FileOutputStream out;
					try {
						out = new FileOutputStream(file);
						try {
							Bitmap firstFrame = BitmapFactory
									.decodeFile(framesDir
											+ "/frame_00001.jpg");

							firstFrame.compress(Bitmap.CompressFormat.JPEG,
									70, out);

							out.flush();
							out.close();
						} catch (Exception e) {
							e.printStackTrace();
							return true;
						} finally {
							try {
								out.close();
							} catch (IOException e) {
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						return true;
					}

				} catch (Exception e) {
					return false;
				}

				return true;
			}

			/**
			 * Back on the main thread, it hands off to finishAndOpenMain, which dismisses the
			 * dialog and leaves for the main screen.
			 */
			protected void finishSave(Boolean success) {
				super.onPostExecute(success);
				finishAndOpenMain();
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return saveThumbnail((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				finishSave((Boolean) result);
			}
		}
	}// class FrameRenderer



	/**
	 * Starts at 2, so every decode is at least halved, even for small images: 800x600 into
	 * 1080x1080 gives 2, or 400x300. For 8000x6000, the halves are 4000x3000; dividing by 2 still
	 * leaves both above 1080, so the value doubles to 4. Dividing by 4 gives 1000, which stops the
	 * loop, and 4 is returned.
	 */
	private static int calculateSampleSize(BitmapFactory.Options options,
			int requestedWidth, int requestedHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 2;

		if (height > requestedHeight || width > requestedWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > requestedHeight
					&& (halfWidth / inSampleSize) > requestedWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Name of the draft folder. It comes from the "foldername" extra, is cleared by the preview
	 * button and is set by the save dialog. finishAndOpenMain navigates only when it is not null.
	 */
	String draftName = null;

	/**
	 * Deletes only .jpg and .png files directly in path, so .nomedia and suoptionslders stay. A
	 * missing folder is a no-op.
	 */
	private void deleteImagesIn(String path) {

		File dir = new File(path);

		if (!dir.exists())
			return;

		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {

				if (file.getName().endsWith(".jpg") || file.getName().endsWith(".png")) {
					file.delete();
				}
			}
		}

	}

	/**
	 * Must run after setContentView and before any FrameRenderer is built, because the renderer
	 * sizes and draws into the layouts found here.
	 */
	private void initViews() {

		dragGridView = (DraggableGridView) findViewById(R.id.dragView);

		dragGridView.setOnRearrangeListener(new RearrangeListener());

		dragGridView.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new RearrangeListener();
			}
		});

		// Empties the grid so the next render pass can add one thumbnail per photo in order.
		if (dragGridView.getChildCount() > 0)
			dragGridView.removeAllViews();

		titleView = (TextView) findViewById(R.id.toolbar_title);
		updateTitle();

		backButton = (ImageButton) findViewById(R.id.ivBtnBack);
		backButton.setOnClickListener(backListener);
		// The toolbar back button is hidden; the system back key still reaches onBackPressed.
		backButton.setVisibility(View.GONE);

		saveButton = (ImageButton) findViewById(R.id.ivBtnNextforsave);
		saveButton.setOnClickListener(saveListener);

		mainFrame = (FrameLayout) findViewById(R.id.fl_tmanager);
		containerLayout = (FrameLayout) findViewById(R.id.flcontainer);
		viewLayout = (FrameLayout) findViewById(R.id.fl_view);
		previewImage = (ImageView) findViewById(R.id.iv_matrix);

	}

	ImageButton backButton, saveButton;

	/**
	 * Shows the photo count, for example "(5)" after the title; called again after each delete.
	 */
	void updateTitle() {
		titleView.setPadding(AppUtils.dpToPx(16), 0, 0, 0);
		titleView.setText(getResources().getString(R.string.editphoto_title)
				+ " (" + AppUtils.templateItems.size() + ")");
	}

	/**
	 * Loads the stored selection in the background, then renders it or
	 * returns to the main screen.
	 **/
	class LoadImagesTask extends AsyncTask {

		/**
		 * Runs on a worker thread. mediaDatabase is created in onResume before this task is
		 * started.
		 */
		protected Boolean loadInBackground(Void... params) {
			try {
				mediaDatabase.loadSelectedImages();
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@SuppressLint("WrongConstant") protected void onLoadFinished(Boolean success) {
			super.onPostExecute(success);
			// A failed load or an empty selection leaves nothing to edit, so the task goes back to
			// MainActivity.
			if (!success) {
				Intent intent = new Intent(SelectImageActivity.this,
						MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			} else {
				if (AppUtils.templateItems.size() > 0) {

					// onResume may have run ensureEditStates while templateItems was still empty,
					// leaving an empty editItems list. It is filled here now that the photos are
					// known.
					if (AppUtils.editItems.size() <= 0)
						ensureEditStates();
					reloadImages();
				} else {
					Intent intent = new Intent(SelectImageActivity.this,
							MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground((Void[]) params);
		}

		@SuppressLint("WrongConstant") @Override
		protected void onPostExecute(Object result) {
			onLoadFinished((Boolean) result);
		}
	}

	
	/**
	 * Clearing both caches makes the next loads read each image again. The render runs with
	 * neither mode flag set, so it only rebuilds thumbnails, and drawAndAdvance dismisses the
	 * dialog at the end.
	 */
	private void reloadImages() {
		updateTitle();

		if (imageLoader != null) {
			imageLoader.clearDiskCache();
			imageLoader.clearMemoryCache();
		}

		if (AppUtils.templateItems.size() > 0) {
			// Render all frames again to refresh the grid
			progressDialog = new ProgressDialog(context,
					R.style.AppDialogTheme);
			progressDialog.setMessage("Loading images.. ");
			progressDialog.setCancelable(false);
			progressDialog.show();

			FrameRenderer renderer = new FrameRenderer();
			renderer.renderNext();
		}
	}

	/**
	 * Same as reloadImages without the title update; used after the photo editor returns.
	 */
	private void refreshImages() {

		if (imageLoader != null) {
			imageLoader.clearDiskCache();
			imageLoader.clearMemoryCache();
		}

		if (AppUtils.templateItems.size() > 0) {
			// Render all frames again to refresh the grid
			progressDialog = new ProgressDialog(context,
					R.style.AppDialogTheme);
			progressDialog.setMessage("Loading images.. ");
			progressDialog.setCancelable(false);
			progressDialog.show();

			FrameRenderer renderer = new FrameRenderer();
			renderer.renderNext();
		}
	}

	/**
	 * Fewer than two photos only shows a toast and leaves the dialog open. Otherwise it turns on
	 * savingMode, prepares the folder and starts a render that writes the draft frames.
	 */
	private void validateAndSaveDraft(Dialog dialog) {

		int len = AppUtils.templateItems.size();
		if (len == 0) {

			Toast.makeText(context, "Select At Least 1 Images.",
					Toast.LENGTH_SHORT).show();

		} else if (len == 1) {

			Toast.makeText(context, "Select At Least 2 Images For Good Video Story.",
					Toast.LENGTH_SHORT).show();

		} else {

			savingMode = true;

			if (AppUtils.templateItems.size() > 0) {
				// Preparing frames for saving
				progressDialog = new ProgressDialog(context,
						R.style.AppDialogTheme);
				progressDialog.setMessage("Saving Draft.. ");
				progressDialog.setCancelable(false);

				progressDialog.show();

				storagePath = Environment.getExternalStorageDirectory()
						.getPath()
						+ "/"
						+ getResources().getString(R.string.app_folder_name);
				String folderString= null;
				File dir;

				// The FrameRenderer constructor builds framesDir from the same storagePath and
				// draftName, so frames go into the folder made here.
				if (draftName == null) {
					folderString= storagePath + "/tmp";

					dir = new File(folderString);
				} else {

					folderString= storagePath + "/" + draftName;

					dir = new File(folderString);
				}

				if (!dir.exists())
					dir.mkdirs();

				try {
					// A .nomedia file tells the Android media scanner to skip this folder, so
					// frames do not show up in the gallery.
					File nomedia = new File(dir, ".nomedia");
					nomedia.createNewFile();
				}catch(Exception e) {
					e.printStackTrace();
				}

				FrameRenderer renderer = new FrameRenderer();
				renderer.renderNext();
			}

			// Dismissed right after the render starts; the progress dialog covers the rest.
			dialog.dismiss();
		}
	}

	
	View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	View.OnClickListener saveListener = new PreviewClickListener();

	/**
	 * Renders every photo into a scratch folder, then opens VideoMakerActivity. Needs at least two
	 * photos.
	 */
	class PreviewClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			draftName = null;
			AppUtils.filterIndex = -1;


				if (movieType != 11)
					AppUtils.textValue = null;


			// Padding editItems first keeps drawFrame from indexing past the end of the list.
			if (AppUtils.editItems.size() <= 0)
				ensureEditStates();

			if (AppUtils.templateItems.size() <= 1) {
				Toast.makeText(context, "Select at Least 2 images",
						Toast.LENGTH_SHORT).show();
				return;
			}
			progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
			progressDialog.setMessage("Preparing Preview.. ");
			progressDialog.setCancelable(false);
			progressDialog.show();
			if (imageLoader != null) {
				imageLoader.clearDiskCache();
				imageLoader.clearMemoryCache();
			}

			// Constructed before framesDir is assigned below, because the constructor sets
			// framesDir from draftName; the later assignment wins.
			SelectImageActivity.FrameRenderer renderer =
					new SelectImageActivity.FrameRenderer();
			framesDir = Environment.getExternalStorageDirectory()
					.getPath()
					+ "/"
					+ getResources().getString(R.string.app_folder_name) + "/QyzxcTmp";
			// Removes images left from an earlier preview, so old files do not mix with the new
			// numbering.
			deleteImagesIn(framesDir);
			previewMode = true;
			// Together with the +1 in exportAndFinish, this makes the first preview file
			// frame_00001.
			frameCounter = 0;
			File dir = new File(framesDir);
			if(!dir.exists()) dir.mkdirs();
			try {
				File nomedia = new File(dir, ".nomedia");
				nomedia.createNewFile();
			}catch(Exception e) {
				e.printStackTrace();
			}
			renderer.renderNext();
		}
	}




	// Asks for a draft name to save the work, or discards it
	private void showSaveDraftDialog() {

		 // Offers cancel, discard and save. Save checks the name and then calls
		 // validateAndSaveDraft.
		 final Dialog dialog = new Dialog(context, R.style.AppDialogTheme);
		 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 dialog.getWindow().setBackgroundDrawableResource(
				 android.R.color.transparent);
		 dialog.setContentView(R.layout.dialog_ask_savedrafts);

		 WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		 Window window = dialog.getWindow();
		 lp.copyFrom(window.getAttributes());

		 // Screens at least 720 wide by AppUtils.getScreenWidth get a 320 dp dialog. Narrower ones
		 // use the full width with an 8 dp margin.
		 if (AppUtils.getScreenWidth() >= 720)
			 lp.width = AppUtils.dpToPx(320);
		 else {
			 lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			 lp.horizontalMargin = AppUtils.dpToPx(8);
		 }
		 lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		 window.setAttributes(lp);

		 final EditText text = (EditText) dialog
				 .findViewById(R.id.edDraftName);

		 // An existing draft keeps its name. Otherwise the default is "Draft" plus month, day,
		 // year, hour, minute and second joined by spaces, so the name contains no '/' and stays a
		 // single folder name.
		 String initialName = "";
		 if (draftName != null)
			 initialName = "" + draftName;
		 else {
			 long millis = System.currentTimeMillis();
			 SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy HH mm ss");
			 Calendar calendar = Calendar.getInstance();
			 calendar.setTimeInMillis(millis);
			 initialName = "Draft " + sdf.format(calendar.getTime());
		 }

		 text.setText(initialName);
		 text.requestFocus();
		 text.selectAll();

		 dialog.getWindow().setSoftInputMode(
				 WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		 CustomTextView cancelButton = (CustomTextView) dialog
				 .findViewById(R.id.tvCancel);
		 cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

			 @Override
			 public void onClick(View v) {
				 dialog.dismiss();
			 }
		 });

		 CustomTextView discardButton = (CustomTextView) dialog
				 .findViewById(R.id.tvDiscard);
		 discardButton.setOnClickListener(new android.view.View.OnClickListener() {

			 @SuppressLint("WrongConstant") @Override
			 public void onClick(View v) {

				 // Discard leaves for MainActivity and clears the task without writing anything.
				 Intent intent = new Intent(SelectImageActivity.this, MainActivity.class);
				 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				 startActivity(intent);
				 finish();

				 dialog.dismiss();
			 }
		 });

		 CustomTextView saveButton = (CustomTextView) dialog
				 .findViewById(R.id.tvSave);
		 saveButton.setOnClickListener(new android.view.View.OnClickListener() {

			 @Override
			 public void onClick(View v) {
				 if (storagePath == null)
					 storagePath = Environment.getExternalStorageDirectory()
							 .getPath()
							 + "/"
							 + getResources().getString(R.string.app_folder_name);

				 // Converts the Editable to a String.
				 draftName = text.getText() + "";
				 boolean isValid = false;

				 // An empty name is rejected, and draftName is put back to null so other code
				 // never sees a rejected name.
				 if (draftName.equals("")) {
					 Toast.makeText(context, "Please Enter Story Name.",
							 Toast.LENGTH_SHORT).show();

					 text.setFocusable(true);
					 text.setSelected(true);

					 draftName = null;
				 } else {
					 File draftDir = new File(storagePath, draftName);
					 // An existing folder is refused so a saved draft is not overwritten.
					 if (draftDir.exists()) {
						 Toast.makeText(context, "Story Name Already Exist.",
								 Toast.LENGTH_SHORT).show();

						 text.setFocusable(true);
						 text.setSelected(true);

						 draftName = null;
					 } else
						 isValid = true;
				 }

				 // Even a valid name can be refused by validateAndSaveDraft when fewer than two
				 // photos are selected.
				 if (isValid) {
					 validateAndSaveDraft(dialog);
				 }
			 }
		 });

		 dialog.show();
	}

	/**
	 * Removes .jpg files lying directly in the app folder, not in draft suoptionslders, and creates
	 * the folder if missing. Runs on every resume.
	 */
	private String prepareFramesFolder() {
		String path = Environment.getExternalStorageDirectory()
				.getPath()
				+ "/"
				+ getResources().getString(R.string.app_folder_name);

		File dir = new File(path);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.getName().endsWith(".jpg")) {
						file.delete();
					}
				}
			}
		}
		if (!dir.exists())
			dir.mkdirs();
		return path;
	}

	/**
	 * ImageLoader is a singleton, so init runs only while imageLoader is null. The default RGB_565
	 * bitmaps use two bytes per pixel instead of four, halving memory for loaded images.
	 */
	private void initImageLoader() {
		if (imageLoader == null) {

			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					this.getApplicationContext())
					.memoryCache(new WeakMemoryCache())
					.defaultDisplayImageOptions(
							new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
									.bitmapConfig(Bitmap.Config.RGB_565)
									.displayer(new FadeInBitmapDisplayer(400))
									.build()).build();

			imageLoader = ImageLoader.getInstance();
			imageLoader.init(config);
		}
	}

	@Override
	public void onOverlayRemoved() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 99) { // for changes in edit

			if (AppUtils.templateItems.size() > 0) {
				dragGridView.removeAllViews();
				refreshImages();
			}
		} else if (requestCode == 98 && resultCode != RESULT_OK) {

			if (dragGridView.getChildCount() <= 0) {
				reloadImages();
			}

			fillMissingEditStates();
		}
	}

	/**
	 * Uses the dialog_rate_us layout with new header and button texts. YES opens
	 * FbMovieMakerActivity for movieType 1 or InstaMovieMakerActivity for 2, passing extras from
	 * AppUtils; any other type just closes the dialog.
	 */
	private void showStartAgainDialog() {
		final Dialog dialog = new Dialog(context, R.style.AppDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.setContentView(R.layout.dialog_rate_us);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		lp.copyFrom(window.getAttributes());

		if (AppUtils.getScreenWidth() >= 720)
			lp.width = AppUtils.dpToPx(320);
		else {
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.horizontalMargin = AppUtils.dpToPx(8);
		}
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		window.setAttributes(lp);

		CustomTextView headerTV = (CustomTextView) dialog
				.findViewById(R.id.tvHeader);
		headerTV.setText(getResources().getString(R.string.action_startagain));

		CustomTextView noTv = (CustomTextView) dialog
				.findViewById(R.id.tvCancel);
		noTv.setText("NO");

		CustomTextView yesTv = (CustomTextView) dialog
				.findViewById(R.id.tvSave);
		yesTv.setText("YES");

		noTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		yesTv.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("WrongConstant") @Override
			public void onClick(View v) {

				Intent intent = null;

				if (movieType == 1) {
					intent = new Intent(SelectImageActivity.this, FbMovieMakerActivity.class);
					intent.putExtra("type", AppUtils.currentLabel);
					intent.putExtra("sdate", "" + AppUtils.recordTime);
					intent.putExtra("edate", AppUtils.startTime + "");
				} else if (movieType == 2) {
					intent = new Intent(SelectImageActivity.this, InstaMovieMakerActivity.class);
					intent.putExtra("type", AppUtils.currentLabel);
					intent.putExtra("sdate", "" + AppUtils.recordTime);
					intent.putExtra("edate", AppUtils.startTime + "");
				} else {
					dialog.dismiss();
					return;
				}

				// Replaces the task, so this screen is not kept underneath.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * super is never called, so back never closes the screen directly. It always shows the draft
	 * dialog or the start-again dialog.
	 */
	@Override
	public void onBackPressed() {
		PreferenceManager.setImportPanelState(2);
		if (movieType == 0) {
			showSaveDraftDialog();
		} else {
			showStartAgainDialog();
		}
	}

	/**
	 * Called when a draft save finishes; it navigates only when draftName is set.
	 */
	public void finishAndOpenMain() {
		if (progressDialog != null)
			progressDialog.dismiss();

		if (imageLoader != null) {
			imageLoader.clearDiskCache();
			imageLoader.clearMemoryCache();
		}

		if (draftName != null) {
			Intent intent = new Intent(SelectImageActivity.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Default states are identity edits: no matrix, no paths, brightness 0, contrast 0 and
	 * saturation 256, which produce an unchanged photo. An empty list gets one state per photo. A
	 * shorter list is padded at the end, so 5 photos and 3 states gain 2.
	 */
	void ensureEditStates() {

		if (AppUtils.editItems.size() <= 0) {
			AppUtils.editItems = new ArrayList<EditInfo>();
			int len = AppUtils.templateItems.size();
			for (int i = 0; i < len; i++) {

				EditInfo info = new EditInfo();
				info.matrix = null;
				info.paths = null;
				info.brightness = 0;
				info.contrast = 0;
				info.saturation = 256;
				AppUtils.editItems.add(info);
			}

		} else {
			int editCount = AppUtils.editItems.size();
			int imageCount = AppUtils.templateItems.size();
			if (imageCount > editCount) {
				for (int i = editCount; i < imageCount; i++) {

					EditInfo info = new EditInfo();
					info.matrix = null;
					info.paths = null;
					info.brightness = 0;
					info.contrast = 0;
					info.saturation = 256;
					AppUtils.editItems.add(info);
				}
			}
		}
	}

	/**
	 * Pads only at the end. Existing states stay with the same indices, and a longer editItems
	 * list is left as it is.
	 */
	void fillMissingEditStates() {
		int editCount = AppUtils.editItems.size();
		int imageCount = AppUtils.templateItems.size();
		if (imageCount > editCount) {
			for (int i = editCount; i < imageCount; i++) {

				EditInfo info = new EditInfo();
				info.matrix = null;
				info.paths = null;
				info.brightness = 0;
				info.contrast = 0;
				info.saturation = 256;
				AppUtils.editItems.add(info);
			}
		}
	}

	/**
	 * Order matters: views are found before rendering, and ensureEditStates runs before
	 * reloadImages because drawFrame reads editItems by photo index.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_edit_photo);
		context = this;
		initImageLoader();
		AppUtils.counter = 0;

		if (getIntent() != null && getIntent().getExtras() != null) {
			draftName = getIntent().getStringExtra("foldername");
			movieType = getIntent().getIntExtra("instaidx", 0);
		}

		storagePath = Environment.getExternalStorageDirectory()
				.getPath()
				+ "/"
				+ getResources().getString(R.string.app_folder_name);

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		// A 48 by 24 dp button placed at the right of the toolbar.
		insertButton = new ImageButton(context);

		int size = AppUtils.dpToPx(24);
		final Toolbar.LayoutParams insertParams = new Toolbar.LayoutParams(size * 2, size);
		insertParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		insertParams.setMargins(0, 0, AppUtils.dpToPx(8), 0);
		insertButton.setLayoutParams(insertParams);
		insertButton.setBackgroundResource(R.drawable.ic_insert_photo);
		insertButton.setContentDescription("Add");

		toolbar.addView(insertButton);

		initViews();

		ensureEditStates();
		reloadImages();

		startPosition = getIntent().getIntExtra("position", 0);
	}

	@Override
	public void onTapListener(View v) {
	}



	/**
	 * OK removes the photo stored in selectedIndex, then closes the dialog.
	 */
	class DeleteConfirmListener implements android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			removeCurrentPhoto();
			dialog.dismiss();
		}
	}

	class CancelClickListener implements android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * The index is kept in a field because the dialog's OK handler receives no position. The
	 * window size is set after show().
	 */
	public void confirmDeletePhoto(int index) {
		selectedIndex = index;

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogTheme);
		builder.setMessage("Are you sure to delete this photo?");
		builder.setPositiveButton("OK", new DeleteConfirmListener());
		builder.setNegativeButton("Cancel", new CancelClickListener());
		Dialog dialog = builder.create();
		dialog.show();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());

		if (AppUtils.getScreenWidth() >= 720)
			lp.width = AppUtils.dpToPx(320);
		else {
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.horizontalMargin = AppUtils.dpToPx(8);
		}
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		dialog.getWindow().setAttributes(lp);

	}

	/**
	 * Removes the same index from both lists and from the grid, then retags the children after it.
	 * Deleting index 1 of 4 moves children 2 and 3 to 1 and 2, and gives them those tags.
	 */
	public void removeCurrentPhoto() {

		AppUtils.templateItems.remove(selectedIndex);
		AppUtils.editItems.remove(selectedIndex);

		updateTitle();
		dragGridView.removeViewAt(selectedIndex);
		dragGridView.invalidate();

		if (AppUtils.templateItems.size() > 0) {

			// The loop relies on the grid having exactly one child per remaining photo. The
			// Integer tag set here still parses in onTouch through toString.
			for (int i = selectedIndex; i < AppUtils.templateItems.size(); i++) {
				dragGridView.getChildAt(i).setTag(i);
			}

			dragGridView.invalidate();
		}
	}

	@Override
	public void onDrag(final int dx, final int dy) {
	}

	@Override
	public void onScaleFinished() {
	}

	@Override
	public void onTouchFinished() {
	}

	/**
	 * Request code 99 makes onActivityResult re-render every frame when the editor returns.
	 */
	public void openPhotoEditor(int position) {

		Intent intent = new Intent(this, PhotoEditorActivity.class);
		intent.putExtra("position", position);
		intent.putExtra("viewsave", 0);

		startActivityForResult(intent, 99);

	}

	/**
	 * Two 32 dp hit zones sit at the bottom corners: left opens the editor and right asks to
	 * delete. Width is used for both axes, so thumbnails are treated as square; with a 300 px
	 * width and a 96 px zone, a touch at x 50, y 250 opens the editor. Only ACTION_DOWN acts.
	 * Later events in a zone are consumed, and touches outside return false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		boolean result = false;
		int buttonSize = AppUtils.dpToPx(32);
		int size = v.getWidth();

		int x = (int) event.getX();
		int y = (int) event.getY();

		if (x < buttonSize && y > size - buttonSize) { // left-bottom
			if (event.getAction() != MotionEvent.ACTION_DOWN)
				return true;
			int position = Integer.parseInt(v.getTag().toString());
			openPhotoEditor(position);
			result = true;
		} else if (x > size - buttonSize && y > size - buttonSize) {// right-bottom
			if (event.getAction() != MotionEvent.ACTION_DOWN)
				return true;
			int position = Integer.parseInt(v.getTag().toString());
			confirmDeletePhoto(position);
			result = true;
		}

		return result;
	}

	@Override
	public void onStart() {
		super.onStart();

	}



	/**
	 * Caches are cleared, and the database is closed after super.onDestroy; any error while
	 * closing is ignored.
	 */
	@Override
	protected void onDestroy() {
		if (imageLoader != null) {
			imageLoader.clearDiskCache();
			imageLoader.clearMemoryCache();
			imageLoader.clearDiskCache();
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
		if (mediaDatabase != null) {
			try {
				mediaDatabase.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * The database is opened before LoadImagesTask starts, because the task uses it. Photos are
	 * reloaded only when the shared list is empty, and prepareFramesFolder deletes stray JPEGs in
	 * the app folder on every resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Must run before LoadImagesTask below, which uses mediaDatabase on its worker thread.
			if (mediaDatabase == null)
				mediaDatabase = new MediaDatabase(getApplicationContext());
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (AppUtils.templateItems.size() <= 0) {
			new LoadImagesTask().execute(new Void[0]);
		}
		if (AppUtils.editItems.size() <= 0)
			ensureEditStates();

		if (storagePath == null)
			storagePath = Environment.getExternalStorageDirectory()
					.getPath()
					+ "/"
					+ getResources().getString(R.string.app_folder_name);

		prepareFramesFolder();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onLayoutParamsChanged(FrameLayout.LayoutParams params) {
	}

	@Override
	public void onOverlaySelected(OverlayText textView) {
	}

	/**
	 * Rebuilds one image's overlays in the given frame layer at frame size. The drawing layer is
	 * added first and the text panel second, so text is drawn above the paths. The album list's
	 * renderer uses it too.
	 */
	static void addPathsAndTexts(Context context, FrameLayout mainFrame, int imgIndex, int width, int height,
			ArrayList<PathSpec> paths) {

		DrawView drawView;

		drawView = new DrawView(context, 0, width, height);
		drawView.setDrawingCacheEnabled(true);
		mainFrame.addView(drawView);

		drawView.setPathArr(paths);

		FrameLayout textPanel = new FrameLayout(context);
		android.widget.FrameLayout.LayoutParams panelParams = new android.widget.FrameLayout.LayoutParams(
				width, height);
		mainFrame.addView(textPanel, panelParams);
		textPanel.removeAllViews();

		// add stored text views
		if (AppUtils.editItems.get(imgIndex).texts != null) {
			int len = AppUtils.editItems.get(imgIndex).texts.size();

			for (int j = 0; j < len; j++) {

				// The placeholder text is replaced right away by the stored text.
				OverlayText overlayText = new OverlayText(context, "Some Text Here...");
				overlayText.setControlDrawables(R.drawable.ic_photo_tview_zoom,
						R.drawable.ic_photo_tview_delete,
						R.drawable.border_textview, AppUtils.dpToPx(24));

				overlayText.setText(AppUtils.editItems.get(imgIndex).texts.get(j).text);
				overlayText.setTextColor(AppUtils.editItems.get(imgIndex).texts.get(j).color);
				String fontName = AppUtils.editItems.get(imgIndex).texts.get(j).fontStyle;

				// An empty font name keeps the default typeface, and a font that fails to load
				// also falls back silently.
				if (!fontName.equals(""))
					try {
						Typeface textFont = Typeface.createFromAsset(
								context.getAssets(), fontName);
						overlayText.setFont(textFont, fontName);
					} catch (Exception e) {
					}

				overlayText.applyTextParams(AppUtils.editItems.get(imgIndex).texts.get(j).params,
						AppUtils.editItems.get(imgIndex).texts.get(j).rotation);

				textPanel.addView(overlayText);

				// Controls are hidden so the zoom and delete handles are not drawn into the
				// captured frame.
				overlayText.hideControls();
			}
		}

	}

	class RearrangeListener implements OnRearrangeListener {
		// The grid has moved the thumbnail; the photo and its edits move the same way, and the
		// thumbnails are retagged with their new positions.
		@Override
		public void onRearrange(int oldIndex, int newIndex) {
			// Removing and then inserting shifts the entries in between: moving index 0 to 2 in A,
			// B, C, D gives B, C, A, D, and both lists change the same way.
			AppUtils.templateItems.add(newIndex, AppUtils.templateItems.remove(oldIndex));
			AppUtils.editItems.add(newIndex, AppUtils.editItems.remove(oldIndex));
			for (int i = 0; i < dragGridView.getChildCount(); i++)
				dragGridView.getChildAt(i).setTag(i + "");
		}
	}
}
