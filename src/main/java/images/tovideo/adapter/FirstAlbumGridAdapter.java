/*
 * Lists every image of the first pack in a RecyclerView, loading each through the given
 * ImageLoader. Selected cells show a check icon and a dark overlay. Tapping a cell's overlay
 * toggles the image. Selecting stores the persisted selection counter in the image's selectedIndex
 * and advances that counter; deselecting sets -1. Either way the static selectedCount moves by
 * one. Cells scale in as they are bound until the last position has been bound, and then animation
 * stops for good.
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
 * Grid of the images in the first pack, AppUtils.packItems index 0, with a tap-to-select overlay
 * on each cell. An image's selectedIndex holds its selection state: 0 or more means selected,
 * below 0 means not.
 */
public class FirstAlbumGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener
{
    private static final Interpolator interpolator;
    /**
     * Static and shared by all instances, and not reset by the constructor. It tracks net taps
     * rather than recounting the images.
     */
    public static int selectedCount;
    /**
     * Snapshot of the pack size taken in the constructor; later changes to the pack do not update
     * it.
     */
    int itemCount;
    /**
     * Highest position bound so far; animateCellIn compares it with itemCount to decide when to
     * stop animating.
     */
    private int animatedUpTo;
    private boolean skipAnimation;
    private Context context;
    ImageLoader imageLoader;
    
    static {
        interpolator = new DecelerateInterpolator();
        FirstAlbumGridAdapter.selectedCount = 0;
    }
    
    public FirstAlbumGridAdapter(final Context context, final ImageLoader imageLoader) {
        // getItemCount reads packItems.get(0), so the pack list must hold at least one pack when
        // the adapter is built.
        this.itemCount = this.getItemCount();
        this.animatedUpTo = 0;
        this.skipAnimation = false;
        this.context = context;
        this.imageLoader = imageLoader;
    }
    
    private void bindPhoto(final int position, final PhotoViewHolder photoViewHolder) {
        this.imageLoader.displayImage(AppUtils.packItems.get(0).items.get(position).uri.toString(), photoViewHolder.photoView, new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build());
        // The holder is stored on the overlay so onClick can find the clicked position.
        photoViewHolder.selectionView.setTag(photoViewHolder);
        // Runs before animatedUpTo is updated. With 10 images, binding position 9 still animates
        // and only sets animatedUpTo to 9. The next bind sees 9 == itemCount - 1, sets
        // skipAnimation, and animates once more before animation stops.
        this.animateCellIn(photoViewHolder);
        if (this.animatedUpTo < position) {
            this.animatedUpTo = position;
        }
        if (AppUtils.packItems.get(0).items.get(position).selectedIndex >= 0) {
            photoViewHolder.selectionIcon.setImageResource(R.drawable.ic_done);
            // Same overlay color that onClick applies when an image is selected.
            photoViewHolder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
        }
        else {
            photoViewHolder.selectionIcon.setImageBitmap(null);
            photoViewHolder.selectionView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
    
    private void animateCellIn(final PhotoViewHolder photoViewHolder) {
        if (!this.skipAnimation) {
            if (this.animatedUpTo == this.itemCount - 1) {
                this.setSkipAnimation(true);
            }
            photoViewHolder.cellLayout.setScaleY(0.0f);
            photoViewHolder.cellLayout.setScaleX(0.0f);
            // Each cell grows from zero to full size over 200 ms after a 500 ms delay.
            photoViewHolder.cellLayout.animate().scaleY(1.0f).scaleX(1.0f).setDuration(200L).setInterpolator(FirstAlbumGridAdapter.interpolator).setStartDelay(500L).start();
        }
    }
    
    @Override
    public int getItemCount() {
        // Counted live from the pack on every call, unlike the itemCount snapshot.
        return AppUtils.packItems.get(0).items.size();
    }
    
    @Override
    public int getItemViewType(int position) {
        // Returns 0 for every position.
        return 0;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(this.context).inflate(R.layout.row_photo_list, parent, false);
        final PhotoViewHolder photoViewHolder = new PhotoViewHolder(view);
        photoViewHolder.cellLayout = (FrameLayout)view.findViewById(R.id.flGridCell);
        photoViewHolder.photoView = (ImageView)view.findViewById(R.id.ivPhoto);
        // Height is a third of the screen width, so a 1080 px screen gives 360 px. The same params
        // object sizes both the photo and the overlay, keeping them aligned.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.getScreenWidth() / 3);
        photoViewHolder.photoView.setLayoutParams(layoutParams);
        photoViewHolder.selectionView = (ImageView)view.findViewById(R.id.ivSelection);
        // Only the overlay listens for taps, and it routes them to this adapter's onClick.
        photoViewHolder.selectionView.setOnClickListener(this);
        photoViewHolder.selectionView.setLayoutParams(layoutParams);
        photoViewHolder.selectionIcon = (ImageView)view.findViewById(R.id.ivSelectionIcon);
        return photoViewHolder;
    }
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        this.bindPhoto(position, (PhotoViewHolder)holder);
    }
    
    public void setSkipAnimation(final boolean skipAnimation) {
        this.skipAnimation = skipAnimation;
    }
    
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            default: {
                break;
            }
            case R.id.ivSelection: {
                final PhotoViewHolder photoViewHolder = (PhotoViewHolder)view.getTag();
                // The holder's layout position identifies which pack image was tapped.
                if (AppUtils.packItems.get(0).items.get(photoViewHolder.getLayoutPosition()).selectedIndex >= 0) {
                    AppUtils.packItems.get(0).items.get(photoViewHolder.getLayoutPosition()).selectedIndex = -1;
                    --FirstAlbumGridAdapter.selectedCount;
                    photoViewHolder.selectionIcon.setImageBitmap(null);
                    photoViewHolder.selectionView.setBackgroundColor(Color.TRANSPARENT);
                    break;
                }
                // Each new selection gets the current counter, which then advances, so later taps
                // get larger values: a counter of 4 gives selectedIndex 4 and stores 5.
                // Deselecting never lowers the counter.
                int selectionIndex = PreferenceManager.getSelectionCounter();
                AppUtils.packItems.get(0).items.get(photoViewHolder.getLayoutPosition()).selectedIndex = selectionIndex;
                PreferenceManager.setSelectionCounter(++selectionIndex);
                ++FirstAlbumGridAdapter.selectedCount;
                photoViewHolder.selectionIcon.setImageResource(R.drawable.ic_done);
                photoViewHolder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
                break;
            }
        }
    }
    
    /**
     * The view fields are filled in by onCreateViewHolder, not by this constructor.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder
    {
        FrameLayout cellLayout;
        ImageView photoView;
        ImageView selectionIcon;
        ImageView selectionView;
        
        public PhotoViewHolder(final View view) {
            super(view);
        }
    }
}
