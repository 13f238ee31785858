/*
 * Fills a grid from AppUtils.clipItems with a caller-supplied ImageLoader, giving every cell a
 * height of a third of the screen width. A cell's clip counts as selected when its position field
 * is 0 or more. A new selection takes its number from the persistent counter in PreferenceManager
 * and advances that counter by one. The static selectedCount keeps the net number of selections
 * made through any instance. Cells scale in when first shown, until the row at the last index
 * counted at construction has been reached.
 */
package images.tovideo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;

import top.app.moviemaker.weddingvideomaker.R;

/**
 * Grid over the static AppUtils.clipItems list. Tapping a cell's overlay toggles position and
 * a check mark. Nothing is mirrored elsewhere and no numbered badge is shown.
 */
public class PhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener
{
	private static final Interpolator	interpolator	= new DecelerateInterpolator();
	/**
	 * Static, so it is shared by every instance and survives new adapters. Each select raises it
	 * by one, and each deselect lowers it by one.
	 */
	public static int selectedCount=0;

	ImageLoader imageLoader;

	private Context	context;

	/**
	 * Row count captured in the constructor; it is used only to decide when the entrance animation
	 * locks.
	 */
	int itemCount=0;

	public PhotoGridAdapter(Context context,ImageLoader imageLoader)
	{
		this.context = context;
		this.imageLoader = imageLoader;
		itemCount=getItemCount();
	}

	public static class PhotoGridViewHolder extends RecyclerView.ViewHolder
	{
		FrameLayout cellLayout;
		ImageView photoView;

		public PhotoGridViewHolder(View itemView)
		{
			super(itemView);
		}
		/**
		 * Filled in onCreateViewHolder together with the other views.
		 */
		ImageView selectionView;
		ImageView selectionIcon;
	}

	@Override
	public int getItemCount()
	{
		return AppUtils.clipItems.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder holder = null;

			// The default branch covers every view type, so a holder is always built.
			switch (viewType)
			{
				default:

					View itemView = LayoutInflater.from(context).inflate(R.layout.row_photo_list, parent, false);
					holder = new PhotoGridViewHolder(itemView);

					((PhotoGridViewHolder) holder).cellLayout = (FrameLayout) itemView.findViewById(R.id.flGridCell);
					((PhotoGridViewHolder) holder).photoView = (ImageView) itemView.findViewById(R.id.ivPhoto);

					// A single params object goes to both the photo and the overlay, so the
					// overlay covers the photo exactly. For example, a screen width of 1080 gives
					// cells 360 high.
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.getScreenWidth()/3);
					((PhotoGridViewHolder) holder).photoView.setLayoutParams(layoutParams);

					((PhotoGridViewHolder) holder).selectionView = (ImageView) itemView.findViewById(R.id.ivSelection);
					((PhotoGridViewHolder) holder).selectionView.setOnClickListener(this);
					((PhotoGridViewHolder) holder).selectionView.setLayoutParams(layoutParams);

					((PhotoGridViewHolder) holder).selectionIcon = (ImageView) itemView.findViewById(R.id.ivSelectionIcon);
					break;
			}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		PhotoGridViewHolder gridHolder = ((PhotoGridViewHolder) holder);

		bindPhoto(position, gridHolder);
	}




	int													lastPosition	= 0;
	private boolean	animationLocked					= false;

	public void setAnimationLocked(boolean locked)
	{
		animationLocked = locked;
	}

	private void bindPhoto(int position, PhotoGridViewHolder holder)
	{
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving memory per
		// thumbnail. EXIF parameters let the loader apply the photo's stored orientation.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader.displayImage(AppUtils.clipItems.get(position).pictureUrl.toString(), holder.photoView, options);
		// The tag holds the holder itself, so onClick can use the holder's current layout position
		// instead of a position captured at bind time.
		holder.selectionView.setTag(holder);
		animateEntrance(holder);
		if (lastPosition < position)
		{
			lastPosition = position;
		}

		// A position of 0 or more marks a selected clip. Both branches run so recycled rows
		// lose stale state. "#66000000" is black at about 40% alpha (0x66 = 102/255).
		if (AppUtils.clipItems.get(position).position >= 0)
		{
			holder.selectionIcon.setImageResource(R.drawable.ic_done);
			holder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
		}
		else
		{
			holder.selectionIcon.setImageBitmap(null);
			holder.selectionView.setBackgroundColor(Color.parseColor("#00000000"));
		}

	}



	private void animateEntrance(PhotoGridViewHolder holder)
	{
		if (!animationLocked)
		{
			// Locks one bind after lastPosition first reaches the last index. With itemCount 0 it
			// compares against -1 and never locks.
			if (lastPosition == itemCount - 1)
			{
				setAnimationLocked(true);
			}

			holder.cellLayout.setScaleY(0);
			holder.cellLayout.setScaleX(0);
			holder.cellLayout
					.animate()
					.scaleY(1)
					.scaleX(1)
					.setDuration(200)
					.setInterpolator(interpolator)
					.setStartDelay(500)
					.start();
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{

			case R.id.ivSelection:

				PhotoGridViewHolder holder = (PhotoGridViewHolder) view.getTag();
				// The layout position is read at click time, so it matches what the grid shows
				// even after items have moved.
				int selectionIndex = AppUtils.clipItems.get(holder.getLayoutPosition()).position;
				if (selectionIndex >= 0)
				{
					// Deselecting only resets this clip; numbers already given to other clips stay
					// as they are.
					AppUtils.clipItems.get(holder.getLayoutPosition()).position = -1;
					selectedCount--;
					holder.selectionIcon.setImageBitmap(null);
					holder.selectionView.setBackgroundColor(Color.parseColor("#00000000"));
				}
				else
				{
					// This class only ever advances the counter, so the numbers handed out here
					// increase in pick order across sessions.
					int newIndex = PreferenceManager.getSelectionCounter();
					AppUtils.clipItems.get(holder.getLayoutPosition()).position = newIndex;
					PreferenceManager.setSelectionCounter(newIndex + 1);
					selectedCount++;
					holder.selectionIcon.setImageResource(R.drawable.ic_done);
					holder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
				}

				break;

		}
	}
}
