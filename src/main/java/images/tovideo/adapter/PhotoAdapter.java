/*
 * Shows the photos of one album, taken from AppUtils.packItems at albumIndex, as a grid of cells
 * one third of the screen width high. A tap on a cell's overlay toggles its selection. Selection
 * is kept in the item's selectedIndex, with -1 meaning unselected, and in shared counters: the
 * static selectedCount here, AppUtils.counter, and the counter stored through PreferenceManager.
 * Each toggle also calls DisplayAlbumActivity.updateTitle. Cells scale in from zero as they are
 * first bound until the bound positions reach the end of the album, after which the animation is
 * switched off.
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
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;

import top.app.moviemaker.weddingvideomaker.R;

public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Static, so it counts selections across every instance, and this class never resets it.
     */
    public static int selectedCount = 0;
    ImageLoader imageLoader;
    int albumIndex = 0;
    int photoCount = 0;
    private Context context;
    /**
     * Highest position bound so far; animateEntry reads it to decide when to stop animating.
     */
    private int maxBoundPosition = 0;
    private static final Interpolator interpolator = new DecelerateInterpolator();
    private boolean suppressAnimation = false;


    public PhotoAdapter(Context context, ImageLoader imageLoader, int albumIndex) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.albumIndex = albumIndex;
        // The count is taken once here; photos added to the album later do not change the point
        // where animation stops.
        this.photoCount = getItemCount();
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        PhotoViewHolder holder = null;
        if (viewType == 1) {
            view = LayoutInflater.from(context).inflate(R.layout.row_photo_select, parent, false);
            holder = new PhotoViewHolder(view);
            holder.cell = (FrameLayout) view.findViewById(R.id.flGridCell);
            holder.photo = (ImageView) view.findViewById(R.id.ivPhoto);
            // One params object sizes both the photo and the selection overlay, so the two always
            // match: on a 1080-pixel-wide screen each is 360 pixels high.
            FrameLayout.LayoutParams photoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.getScreenWidth() / 3);
            holder.photo.setLayoutParams(photoParams);
            holder.selection = (ImageView) view.findViewById(R.id.ivSelection);
            holder.selection.setImageResource(R.drawable.square_white_corner);
            holder.selection.setOnClickListener(this);
            holder.selection.setLayoutParams(photoParams);
            holder.selectionIcon = (TextView) view.findViewById(R.id.ivSelectionIcon);

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
        if (getItemViewType(position) == 1) {
            bindPhoto(position, holder);
        } else if (getItemViewType(position) == 2) {
            bindSeparator(holder);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getItemCount() {

        if (AppUtils.packItems.size() > 0) {
            // albumIndex must be a valid index whenever packItems is not empty.
            return AppUtils.packItems.get(albumIndex).items.size();
        } else {
            return 0;
        }
    }

    private void bindPhoto(int position, PhotoViewHolder holder) {

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.transparent)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        imageLoader.displayImage(AppUtils.packItems.get(albumIndex).items.get(position).uri.toString(), holder.photo, options);

        // The holder is stored on the overlay so onClick can find which position was tapped.
        holder.selection.setTag(holder);
        // animateEntry runs before maxBoundPosition is raised for this position, so it sees the
        // previous maximum.
        animateEntry(holder);

        if (maxBoundPosition < position) {
            maxBoundPosition = position;
        }

        // A selectedIndex of 0 or more means selected and -1 means not selected. Selected cells
        // get a black overlay at alpha 0x66, about 40%.
        if (AppUtils.packItems.get(albumIndex).items.get(position).selectedIndex >= 0) {
            holder.selectionIcon.setBackgroundResource(R.drawable.circler_count);
            holder.selection.setBackgroundColor(Color.parseColor("#66000000"));
            // Bound cells show the number from PhotoSelectAdapter.selectionNumber for the stored
            // selectedIndex, while a fresh tap shows AppUtils.counter instead.
            holder.selectionIcon.setText(PhotoSelectAdapter.selectionNumber(AppUtils.packItems.get(albumIndex).items.get(position).selectedIndex) + "");
        } else {
            holder.selectionIcon.setBackgroundResource(R.drawable.circler_count_unselect);
            holder.selection.setBackgroundColor(Color.TRANSPARENT);
            holder.selectionIcon.setText("");
        }
    }

    private void bindSeparator(PhotoViewHolder holder) {
    }

    private void animateEntry(PhotoViewHolder holder) {
        if (!suppressAnimation) {
            // With 10 photos, binding position 9 still animates while the maximum is 8. The next
            // bind finds the maximum at 9, sets the flag and animates once more, and every later
            // bind skips the animation.
            if (maxBoundPosition == photoCount - 1) {
                setSuppressAnimation(true);
            }
            holder.cell.setScaleY(0);
            holder.cell.setScaleX(0);
            // Each cell grows from scale 0 to 1 over 200 ms after a 500 ms delay, slowing toward
            // the end.
            holder.cell.animate()
                    .scaleY(1)
                    .scaleX(1)
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .setStartDelay(500)
                    .start();
        }
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        FrameLayout cell;
        ImageView photo;
        ImageView selection;
        TextView selectionIcon;

        public PhotoViewHolder(View view) {
            super(view);

        }
    }

    public void setSuppressAnimation(boolean suppress) {
        suppressAnimation = suppress;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSelection:
                PhotoViewHolder holder = (PhotoViewHolder) v.getTag();
                if (AppUtils.packItems.get(albumIndex).items.get(holder.getLayoutPosition()).selectedIndex >= 0) {
                    // Deselecting sets -1 and lowers selectedCount and AppUtils.counter by one,
                    // but leaves the stored PreferenceManager counter as it is.
                    AppUtils.packItems.get(albumIndex).items.get(holder.getLayoutPosition()).selectedIndex = -1;
                    selectedCount--;
                    holder.selectionIcon.setBackgroundResource(R.drawable.circler_count_unselect);
                    holder.selection.setBackgroundColor(Color.TRANSPARENT);
                    AppUtils.counter--;
                    holder.selectionIcon.setText("");
                    DisplayAlbumActivity.updateTitle();
                } else {
                    // The item takes the stored counter as its selectedIndex and the stored value
                    // goes up by one: a counter of 4 gives this item 4 and stores 5.
                    int selectionIndex = PreferenceManager.getSelectionCounter();
                    AppUtils.packItems.get(albumIndex).items.get(holder.getLayoutPosition()).selectedIndex = selectionIndex;
                    PreferenceManager.setSelectionCounter(selectionIndex + 1);
                    selectedCount++;
                    holder.selectionIcon.setBackgroundResource(R.drawable.circler_count);
                    holder.selection.setBackgroundColor(Color.parseColor("#66000000"));
                    AppUtils.counter++;
                    holder.selectionIcon.setText(AppUtils.counter+"");
                    DisplayAlbumActivity.updateTitle();
                }
                break;
        }
    }

}
