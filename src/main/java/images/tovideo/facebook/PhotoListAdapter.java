/*
 * Shows one album's photos from the shared AppUtils.facebookItems list as a grid and toggles a
 * photo's selection when its overlay is tapped. A selection stamps the photo with the next value
 * of a counter kept in PreferenceManager, adjusts the static selectedCount and AppUtils.counter,
 * and asks AlbumPhotosListActivity to refresh its title. Unselecting resets the photo to -1 and
 * reverses the counts. bindPhoto loads the thumbnail, redraws the selection state and plays a
 * pop-in scale animation, which stops once the last position has been bound.
 */
package images.tovideo.facebook;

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

public class PhotoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private static final Interpolator interpolator = new DecelerateInterpolator();
    private Context context;
    ImageLoader imageLoader;
    /**
     * Index into AppUtils.facebookItems of the album shown; it is set once in the constructor.
     */
    int albumIndex = 0;
    /**
     * Cached in the constructor; animateCell compares against it to find the last cell.
     */
    int photoCount = 0;
    /**
     * Static, so every instance of this adapter shares the count, and creating a new adapter does
     * not reset it.
     */
    public static int selectedCount = 0;

    public PhotoListAdapter(Context context, ImageLoader imageLoader, int albumIndex) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.albumIndex = albumIndex;
        // albumIndex must be assigned first, because getItemCount reads the album through it.
        this.photoCount = getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.row_photo_list, parent, false);
            PhotoViewHolder viewHolder = new PhotoViewHolder(view);
            viewHolder.cellFrame = (FrameLayout)view.findViewById(R.id.flGridCell);
            viewHolder.photoView = (ImageView) view.findViewById(R.id.ivPhoto);
            // Cell height is a third of the screen width, for example 360 px on a 1080 px wide
            // screen; the overlay gets the same params so it covers the photo exactly.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, AppUtils.getScreenWidth() / 3);
            viewHolder.photoView.setLayoutParams(layoutParams);

            viewHolder.selectionView = (ImageView) view.findViewById(R.id.ivSelection);
            // The overlay, not the photo, receives taps; bindPhoto tags it with its holder.
            viewHolder.selectionView.setOnClickListener(this);
            viewHolder.selectionView.setLayoutParams(layoutParams);
            viewHolder.selectionIcon = (ImageView) view.findViewById(R.id.ivSelectionIcon);

            return viewHolder;

        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;

        if (getItemViewType(position) == 1) {
            bindPhoto(position, photoViewHolder);
        } else if (getItemViewType(position) == 2) {
            bindPlaceholder(photoViewHolder);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getItemCount() {
        return AppUtils.facebookItems.get(albumIndex).photos.size();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.ivSelection){
            PhotoViewHolder photoHolder = (PhotoViewHolder)view.getTag();
            // getLayoutPosition gives the holder's current position, so the right photo is toggled
            // even after the cell has been recycled.
            if(AppUtils.facebookItems.get(albumIndex).photos.get(photoHolder.getLayoutPosition()).selectionIndex>=0){
                //Unselect photo if it was already selected
                AppUtils.facebookItems.get(albumIndex).photos.get(photoHolder.getLayoutPosition()).selectionIndex = -1;
                selectedCount--;
                photoHolder.selectionIcon.setImageBitmap(null);
                photoHolder.selectionView.setBackgroundColor(Color.TRANSPARENT);

                AppUtils.counter -= 1;
                AlbumPhotosListActivity.updateTitle();

            } else{
                //Select photo if it was unselected
                int selIndex = PreferenceManager.getSelectionCounter();
                // The photo keeps the counter value as its selection order, and the stored counter
                // goes up by one; a counter of 4 gives this photo 4 and leaves 5 for the next
                // pick.
                AppUtils.facebookItems.get(albumIndex).photos.get(photoHolder.getLayoutPosition()).selectionIndex = selIndex;

                PreferenceManager.setSelectionCounter(selIndex+1);

                selectedCount++;
                photoHolder.selectionIcon.setImageResource(R.drawable.ic_done);
                photoHolder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));

                AppUtils.counter += 1;
                AlbumPhotosListActivity.updateTitle();

            }
        }
    }

    /**
     * Highest position bound so far; animateCell reads it before bindPhoto updates it.
     */
    private int maxBoundPosition = 0;
    private void bindPhoto(int index, PhotoViewHolder photoHolder) {

        imageLoader.displayImage(AppUtils.facebookItems.get(albumIndex).photos.get(index).pictureUrl,
                photoHolder.photoView,
                new DisplayImageOptions.Builder()
                        .showImageOnLoading(android.R.color.transparent)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build());

        // The overlay carries its holder so onClick can find the tapped position.
        photoHolder.selectionView.setTag(photoHolder);
        animateCell(photoHolder);

        if (maxBoundPosition < index)
            maxBoundPosition = index;

        // Recycled cells keep the previous photo's overlay, so both the selected and the
        // unselected state are redrawn on every bind.
        if(AppUtils.facebookItems.get(albumIndex).photos.get(index).selectionIndex>=0){
            photoHolder.selectionIcon.setImageResource(R.drawable.ic_done);
            photoHolder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
        } else {
            photoHolder.selectionIcon.setImageBitmap(null);
            photoHolder.selectionView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void bindPlaceholder(PhotoViewHolder photoHolder){
    }

    private void animateCell(PhotoViewHolder cellHolder) {

        if (!animationSuppressed) {

            // bindPhoto updates maxBoundPosition after this call, so suppression begins on the
            // bind after the last position. With 10 photos, binding position 9 still animates and
            // sets the maximum to 9. The next bind animates once more and turns suppression on,
            // and later binds skip the animation.
            if (maxBoundPosition == photoCount-1) {
                //last photo, no more animation needed
                setAnimationSuppressed(true);
            }

            // Each cell starts at zero scale and grows to full size over 200 ms after a 500 ms
            // delay, slowing as it ends.
            cellHolder.cellFrame.setScaleY(0);
            cellHolder.cellFrame.setScaleX(0);
            cellHolder.cellFrame.animate()
                    .scaleY(1)
                    .scaleX(1)
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .setStartDelay(500)
                    .start();

        }
    }

    private boolean animationSuppressed = false;

    /**
     * Lets a caller turn the pop-in animation off or back on.
     */
    public void setAnimationSuppressed(boolean value){
        animationSuppressed = value;
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        FrameLayout cellFrame;
        ImageView photoView;
        ImageView selectionView;
        ImageView selectionIcon;

        public PhotoViewHolder(View view) {
            super(view);
        }
    }

}
