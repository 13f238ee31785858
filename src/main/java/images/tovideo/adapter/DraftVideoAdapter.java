/*
 * Lists saved drafts as cards, one per name in the static AlbumFragment.albumFolders list, which
 * supplies the row count, the titles and the thumbnail paths. Each card loads the file
 * "frame_00001.jpg" from its draft folder under external storage as a thumbnail and plays a
 * scale-in animation until the initial rows have been shown. The thumbnail and delete button carry
 * the row position as a tag. A thumbnail tap passes the folder name to the fragment's
 * startLoading. A delete tap asks for confirmation, has the fragment delete the album, removes the
 * name from the shared list and rebinds every row.
 */
package images.tovideo.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import images.tovideo.album.AlbumFragment;
import images.tovideo.utils.AppUtils;

import top.app.moviemaker.weddingvideomaker.R;

public class DraftVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements View.OnClickListener {
	/**
	 * Shared by every instance; it eases the thumbnail's scale-up so it slows near full size.
	 */
	private static final Interpolator interpolator = new DecelerateInterpolator();
	ImageLoader imageLoader;
	AlbumFragment albumFragment;
	/**
	 * Row count captured once in the constructor. The entrance animation locks itself after the
	 * row at index initialCount - 1 has been bound, and later changes to the list do not update
	 * this value.
	 */
	int initialCount = 0;
	private Context context;
	/**
	 * Highest position bound so far. It is compared with initialCount to decide when to stop
	 * animating.
	 */
	private int lastPosition = 0;
	private boolean animationLocked = false;

	public DraftVideoAdapter(Context context, ImageLoader imageLoader,
							 AlbumFragment albumFragment) {
		this.context = context;
		this.imageLoader = imageLoader;
		this.albumFragment = albumFragment;
		// getItemCount reads the static folder list, so that list must already be filled when the
		// adapter is built.
		initialCount = getItemCount();
	}

	@Override
	public int getItemCount() {
		return AlbumFragment.albumFolders.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Every row uses the same layout, so a single view type is enough.
		return 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(context).inflate(
				R.layout.row_cardvideo_list, parent, false);
		DraftViewHolder holder = new DraftViewHolder(itemView);

		holder.cardView = (CardView) itemView.findViewById(R.id.card_view);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				AppUtils.dpToPx(320),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Centres the card by splitting the leftover width evenly. For example, a screen width of
		// 1080 and a card width of 960 give (1080 - 960) / 2 = 60 on each side.
		int margin = (AppUtils.getScreenWidth() - AppUtils.dpToPx(320)) / 2;
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layoutParams.setMargins(margin, AppUtils.dpToPx(8), margin, AppUtils.dpToPx(8));
		holder.cardView.setLayoutParams(layoutParams);

		holder.thumbView = (ImageView) itemView.findViewById(R.id.ivVideoThumb);
		// The adapter itself handles clicks. onClick tells the thumbnail and the delete button
		// apart by view id and reads the row from the tag set in bindDraft.
		holder.thumbView.setOnClickListener(this);

		holder.titleView = (TextView) itemView.findViewById(R.id.tvVideoTitle);

		holder.deleteButton = (ImageView) itemView.findViewById(R.id.ivBtnDelete);
		holder.shareButton = (ImageView) itemView.findViewById(R.id.ivBtnShare);
		// Drafts offer no share action, so the button is hidden once when the holder is created.
		holder.shareButton.setVisibility(View.GONE);
		holder.deleteButton.setOnClickListener(this);

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindDraft(position, (DraftViewHolder) holder);
	}

	private void bindDraft(final int position, final DraftViewHolder holder) {
		// With memory and disk caching, rebinding the same row reuses the decoded thumbnail
		// instead of reading the file again.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.trans)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.ARGB_8888).delayBeforeLoading(100)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
				.build();

		try {
			// The path is built from the external storage root, the app folder name resource, the
			// draft's folder name and the fixed first-frame file name.
			String thumbnailUri = "file://" + Environment.getExternalStorageDirectory().getPath()+ "/" + context.getResources().getString(R.string.app_folder_name) + "/" + AlbumFragment.albumFolders.get(position) + "/frame_00001" + ".jpg";
			// NonViewAware decodes to a dpToPx(320) by dpToPx(280) target with crop scaling
			// without binding the request to an ImageView. That is why the bitmap is set on the
			// holder by hand in onLoadingComplete.
			imageLoader.displayImage(thumbnailUri,
					new com.nostra13.universalimageloader.core.imageaware.NonViewAware(new com.nostra13.universalimageloader.core.assist.ImageSize(AppUtils.dpToPx(320), AppUtils.dpToPx(280)), com.nostra13.universalimageloader.core.assist.ViewScaleType.CROP), options,
					new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
													  Bitmap loadedImage) {
							// The view changes only on success. The start, failure and cancel
							// callbacks leave whatever image the view already shows.
							holder.thumbView.setImageBitmap(loadedImage);
							holder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
													com.nostra13.universalimageloader.core.assist.FailReason failReason) {

						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					});
		} catch (Exception e) {
		}

		holder.titleView.setText(""+AlbumFragment.albumFolders.get(
				position));

		// Positions are stored as Strings; onClick turns them back into ints with
		// Integer.parseInt.
		holder.thumbView.setTag(""+position);
		holder.deleteButton.setTag(""+position);

		// Runs before lastPosition is raised below, so the lock check sees the previous highest
		// position.
		animateDraftEntrance(holder);

		if (lastPosition < position) {
			lastPosition = position;
		}
	}

	private void animateDraftEntrance(DraftViewHolder holder) {
		// With initialCount 3, binds 0, 1 and 2 all animate and raise lastPosition to 2. The next
		// bind finds 2 == 3 - 1, locks the adapter and still animates once. After that, nothing
		// animates. With initialCount 0 the test is against -1, so it never locks.
		if (!animationLocked) {
			if (lastPosition == initialCount - 1) {
				setAnimationLocked(true);
			}

			// The thumbnail starts at zero scale and grows to full size over 200 ms after a 500 ms
			// delay.
			holder.thumbView.setScaleY(0);
			holder.thumbView.setScaleX(0);
			holder.thumbView.animate().scaleY(1).scaleX(1).setDuration(200)
					.setInterpolator(interpolator).setStartDelay(500).start();
		}
	}

	public void setAnimationLocked(boolean locked) {
		animationLocked = locked;
	}

	@Override
	public void onClick(View view) {
		// The position comes from the tag written at bind time, not from the holder.
		final int position = Integer.parseInt(view.getTag()+"");
		switch (view.getId()) {
			case R.id.ivVideoThumb:
				String projectName = AlbumFragment.albumFolders.get(position);
				// Loading a draft is left to the fragment, keyed by its folder name.
				albumFragment.startLoading(projectName);
				break;
			case R.id.ivBtnDelete:
				if(context != null){
					AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AppDialogTheme);
					builder.setMessage("Are you sure to delete this draft ?");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The name is passed to deleteAlbum before removal, because the
							// removal shifts every later entry down by one.
							albumFragment.deleteAlbum(AlbumFragment.albumFolders.get(
									position));
							AlbumFragment.albumFolders.remove(position);
							// Rebinding every row rewrites the String position tags, so the rows
							// after the removed one get their new indexes.
							notifyDataSetChanged();
							Toast.makeText(context,"Story Deleted Successfully",Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}

					});
					builder.setNegativeButton("Cancel", new DeleteCancelListener());
					AlertDialog alertDialog = builder.create();
					alertDialog.show();

					WindowManager.LayoutParams lp = new	WindowManager.LayoutParams();
					// Runs after show(), when the dialog's window exists. Its attributes are
					// copied, then width and height are overridden and written back.
					lp.copyFrom(alertDialog.getWindow().getAttributes());

					// Screens at least 720 wide get a fixed-width dialog. Narrower screens use the
					// full width with a horizontal margin.
					if(AppUtils.getScreenWidth() >= 720){
						lp.width = AppUtils.dpToPx(320);
					}else{
						lp.width = WindowManager.LayoutParams.MATCH_PARENT;
						lp.horizontalMargin = AppUtils.dpToPx(8);
					}

					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					alertDialog.getWindow().setAttributes(lp);

				}
				break;

			default:
				break;
		}
	}

	/**
	 * The fields are filled in onCreateViewHolder, not in this constructor.
	 */
	public static class DraftViewHolder extends RecyclerView.ViewHolder {
		ImageView thumbView, shareButton, deleteButton;
		TextView titleView;
		CardView cardView;

		public DraftViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Cancel only closes the dialog; the draft and the list stay as they are.
	 */
	class DeleteCancelListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
}
