/*
 * Shows the photos of one album, held in PhotoListFragment.photos, as a grid with a numbered badge
 * on each pick. Each entry carries a selectedIndex and a position within its pack. A pick stores a
 * new index from PreferenceManager's counter in both the fragment's entry and the matching entry
 * of AppUtils.packItems.get(albumIndex), so picks are also recorded in the pack list and numbered
 * across all packs. On bind, the badge shows selectionNumber's rank. A tap also updates
 * AppUtils.counter and the static selectedCount and refreshes DisplayAlbumActivity's title.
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import images.tovideo.activity.DisplayAlbumActivity;
import images.tovideo.album.PhotoListFragment;
import images.tovideo.data.PackItem;
import images.tovideo.data.PhotoEntry;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;

import top.app.moviemaker.weddingvideomaker.R;

public class PhotoSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener
{
	private static final Interpolator	interpolator	= new DecelerateInterpolator();
	/**
	 * Static net pick count shared by all instances; it is raised on select and lowered on
	 * deselect.
	 */
	public static int selectedCount=0;

	ImageLoader imageLoader;

	private Context	context;
	/**
	 * Index of this album in AppUtils.packItems, used to reach the pack copy of each photo.
	 */
	int albumIndex =0;
	int itemCount=0;

	public PhotoSelectAdapter(Context context,ImageLoader imageLoader,int albumIndex)
	{
		this.context = context;
		this.imageLoader = imageLoader;
		// getItemCount reads the static photo list, so the list must be filled before
		// construction.
		itemCount=getItemCount();
		this.albumIndex = albumIndex;
	}

	public static class PhotoViewHolder extends RecyclerView.ViewHolder
	{
		FrameLayout cellLayout;
		ImageView photoView;

		public PhotoViewHolder(View itemView)
		{
			super(itemView);
		}
		ImageView selectionView;
		TextView selectionIcon;
	}

	@Override
	public int getItemCount()
	{
		return PhotoListFragment.photos.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		// Every row reports type 1, and onCreateViewHolder builds a holder only for that type.
		return 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder holder = null;

			switch (viewType)
			{
				case 1:

					View itemView = LayoutInflater.from(context).inflate(R.layout.row_photo_select, parent, false);
					holder = new PhotoViewHolder(itemView);

					((PhotoViewHolder) holder).cellLayout = (FrameLayout) itemView.findViewById(R.id.flGridCell);
					((PhotoViewHolder) holder).photoView = (ImageView) itemView.findViewById(R.id.ivPhoto);

					// The photo and the overlay share one params object, so the tap area covers
					// the whole photo. For example, a screen width of 1080 gives cells 360 high.
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.getScreenWidth()/3);
					((PhotoViewHolder) holder).photoView.setLayoutParams(layoutParams);

					((PhotoViewHolder) holder).selectionView = (ImageView) itemView.findViewById(R.id.ivSelection);
					((PhotoViewHolder) holder).selectionView.setOnClickListener(this);
					((PhotoViewHolder) holder).selectionView.setLayoutParams(layoutParams);

					((PhotoViewHolder) holder).selectionIcon = (TextView) itemView.findViewById(R.id.ivSelectionIcon);
					break;
			}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		PhotoViewHolder photoHolder = ((PhotoViewHolder) holder);

		switch (getItemViewType(position))
		{
			case 1:
				bindPhoto(position, photoHolder);

				break;

			case 2:
				prepareHolder(photoHolder);
				break;
		}
	}

	private void prepareHolder(PhotoViewHolder holder)
	{

			}


	int													lastAnimatedPosition	= 0;
	private boolean	animationLocked					= false;

	public void setAnimationLocked(boolean locked)
	{
		animationLocked = locked;
	}

	private void bindPhoto(int position, PhotoViewHolder holder)
	{
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader.displayImage(PhotoListFragment.photos.get(position).uri.toString(), holder.photoView, options);
		// The holder goes into the overlay's tag, so onClick can read the row's current layout
		// position.
		holder.selectionView.setTag(holder);
		animateEntrance(holder);
		if (lastAnimatedPosition < position)
		{
			lastAnimatedPosition = position;
		}

		// Both branches set the badge, overlay and text, so a recycled holder never keeps an
		// earlier row's pick.
		if (PhotoListFragment.photos.get(position).selectedIndex >= 0)
		{
			holder.selectionIcon.setBackgroundResource(R.drawable.circler_count);
			holder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
			holder.selectionIcon.setText(selectionNumber(PhotoListFragment.photos.get(position).selectedIndex) + "");
		}
		else
		{
			holder.selectionIcon.setBackgroundResource(R.drawable.circler_count_unselect);
			holder.selectionView.setBackgroundColor(Color.parseColor("#00000000"));
			holder.selectionIcon.setText("");
		}

	}

	/**
	 * A selected photo's place among the selected photos of every pack, in pick order and from 1:
	 * the number its badge shows.
	 */
	static int selectionNumber(int selectedIndex)
	{
		// Counts the picked entries whose index is at or below the given one. For example, if the
		// packs hold indexes 3, 7, -1 and 5, then selectionNumber(5) counts 3 and 5 and returns 2.
		int number = 0;
		// Scans every entry of every pack on each call, so the cost grows with the total number of
		// photos.
		for (PackItem pack : AppUtils.packItems)
		{
			for (PhotoEntry entry : pack.items)
			{
				if (entry.selectedIndex >= 0 && entry.selectedIndex <= selectedIndex)
				{
					number++;
				}
			}
		}
		return number;
	}



	private void animateEntrance(PhotoViewHolder holder)
	{
		if (!animationLocked)
		{
			// Locks one bind after lastAnimatedPosition first reaches itemCount - 1. With
			// itemCount 0 it never locks.
			if (lastAnimatedPosition == itemCount - 1)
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

				PhotoViewHolder holder = (PhotoViewHolder) view.getTag();
				int selectionIndex = PhotoListFragment.photos.get(holder.getLayoutPosition()).selectedIndex;
				// The entry's position field locates the same photo inside its pack's item list.
				int itemIndex = PhotoListFragment.photos.get(holder.getLayoutPosition()).position;
				if (selectionIndex >= 0)
				{
					PhotoListFragment.photos.get(holder.getLayoutPosition()).selectedIndex = -1;
				 	// Both copies are reset, so the pack list and later selectionNumber calls no
				 	// longer count this photo.
				 	AppUtils.packItems.get(albumIndex).items.get(itemIndex).selectedIndex = -1;
					selectedCount--;
					holder.selectionIcon.setBackgroundResource(R.drawable.circler_count_unselect);
					holder.selectionView.setBackgroundColor(Color.parseColor("#00000000"));

					// AppUtils.counter falls with each deselect and rises with each select, just
					// as selectedCount does.
					AppUtils.counter--;
					holder.selectionIcon.setText("");

					// The activity's title is refreshed through a static method, with no instance
					// reference needed.
					DisplayAlbumActivity.updateTitle();
				}
				else
				{
					// The counter is advanced after use, so each pick gets a larger index than
					// every earlier pick.
					int newIndex = PreferenceManager.getSelectionCounter();
					PhotoListFragment.photos.get(holder.getLayoutPosition()).selectedIndex = newIndex;
					AppUtils.packItems.get(albumIndex).items.get(itemIndex).selectedIndex = newIndex;
					PreferenceManager.setSelectionCounter(newIndex + 1);
					selectedCount++;
					holder.selectionIcon.setBackgroundResource(R.drawable.circler_count);
					holder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));

					AppUtils.counter++;
					// On a tap the badge shows AppUtils.counter after the increment. The next
					// rebind replaces it with selectionNumber's value.
					holder.selectionIcon.setText(AppUtils.counter+"");

					DisplayAlbumActivity.updateTitle();
				}

				break;
		}
	}
}
