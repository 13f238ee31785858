/*
 * Shows each album in the shared AppUtils.facebookItems list as a grid cell with a rounded
 * thumbnail, a name and a selected-photo badge, and passes taps to the hosting album list
 * activity. RecyclerView creates the cells in onCreateViewHolder and fills them in bindAlbum
 * through onBindViewHolder. The adapter itself is the only click listener, and it reads the album
 * index back from the tag that bindAlbum stores on each cell. The item count and every bound value
 * come straight from the shared list, so the grid shows whatever that list holds when the cells
 * are bound.
 */
package images.tovideo.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import images.tovideo.utils.AppUtils;
import images.tovideo.view.CustomTextView;

import top.app.moviemaker.weddingvideomaker.R;

public class AlbumListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  implements View.OnClickListener {

    /**
     * Must be an FbAlbumListActivity, because onClick casts it to call openAlbum.
     */
    private Context context;
    ImageLoader imageLoader;

    public AlbumListAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;

        this.imageLoader = imageLoader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.row_album_list, parent, false);
            AlbumViewHolder viewHolder = new AlbumViewHolder(view);
            viewHolder.parentCell = (LinearLayout)view.findViewById(R.id.llGridParentCell);

            viewHolder.cellLayout = (LinearLayout)view.findViewById(R.id.llGridCell);
            // One listener, this adapter, serves every cell; the tapped album comes from the tag
            // set in bindAlbum, not from the listener.
            viewHolder.cellLayout.setOnClickListener(this);

            viewHolder.thumbnail = (ImageView) view.findViewById(R.id.ivAlbumPhoto);

            viewHolder.nameText = (CustomTextView) view.findViewById(R.id.tvAlbumName);

            viewHolder.countFrame = (FrameLayout)view.findViewById(R.id.flCount);
            viewHolder.countText = (CustomTextView) view.findViewById(R.id.tvCount);

            return viewHolder;

        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;

        if (getItemViewType(position) == 1) {
            bindAlbum(position, albumViewHolder);
        } else if (getItemViewType(position) == 2) {
           bindPlaceholder(albumViewHolder);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses the album cell type, the only type onCreateViewHolder builds.
        return 1;
    }

    @Override
    public int getItemCount() {
            // Reads the shared list on every call, so the count follows albums that FbMainActivity
            // adds or clears.
            return AppUtils.facebookItems.size();
    }

    @Override
    public void onClick(View view) {
        // The tag is the album index that bindAlbum stored as a string; a tag of "3" opens album
        // 3.
        if(view.getId() == R.id.llGridCell){
            ((FbAlbumListActivity)context).openAlbum(Integer.parseInt("" + view.getTag()));
        }
    }

    private void bindAlbum(int index, AlbumViewHolder albumHolder) {

        // Empty or failed loads show a transparent color, and images are cached in memory and on
        // disk. RGB_565 stores two bytes per pixel instead of four, and the 1000 px corner radius
        // rounds the thumbnail's corners.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.color.trans)
                .showImageOnFail(R.color.trans)
                .displayer(new RoundedBitmapDisplayer(1000))
                .showImageOnLoading(android.R.color.transparent)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The album's first photo serves as its cover; photos must not be null, and FbMainActivity
        // always creates the list before storing an album.
        if(AppUtils.facebookItems.get(index).photos.size() > 0) {
            imageLoader.displayImage(AppUtils.facebookItems.get(index).photos.get(0).pictureUrl.toString(), albumHolder.thumbnail, options);
        } else {
            imageLoader.displayImage("drawable://"+ R.drawable.list_item_holder_album,
                    albumHolder.thumbnail, options);
        }

        albumHolder.nameText.setText("" + AppUtils.facebookItems.get(index).albumName);
        // A zero count hides the badge completely, with blank text and a transparent frame; any
        // other count shows the number on the badge background.
        if(AppUtils.facebookItems.get(index).selectedCount == 0) {
            albumHolder.countText.setText("");
            albumHolder.countFrame.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            albumHolder.countText.setText("" + AppUtils.facebookItems.get(index).selectedCount);
            albumHolder.countFrame.setBackgroundResource(R.drawable.album_select_countbg);
        }

        // Cells are recycled, so the tag must be rewritten on each bind, or a reused cell would
        // open the album it showed before.
        albumHolder.cellLayout.setTag("" + index);
    }

    private void bindPlaceholder(AlbumViewHolder albumHolder){
    }

    /**
     * Its fields are filled in by onCreateViewHolder, not by the constructor.
     */
    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        LinearLayout parentCell;
        LinearLayout cellLayout;
        ImageView thumbnail;
        CustomTextView nameText;
        FrameLayout countFrame;
        CustomTextView countText;

        public AlbumViewHolder(View view) {
            super(view);
        }
    }

}
