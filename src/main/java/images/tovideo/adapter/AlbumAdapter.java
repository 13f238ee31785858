/*
 * Feeds a RecyclerView with one cell per album: a rounded cover image loaded by Universal Image
 * Loader, the album name and a photo count. Rows are matched by position to AppUtils.packItems,
 * which supplies the count, so that list must be at least as long as albums. Each cell carries its
 * position as a string tag. A tap parses the tag back and hands it to openAlbum on the context,
 * which must therefore be an AlbumListActivity.
 */
package images.tovideo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import images.tovideo.activity.AlbumListActivity;
import images.tovideo.data.Album;
import images.tovideo.utils.AppUtils;

import java.util.ArrayList;

import top.app.moviemaker.weddingvideomaker.R;

public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private Context context;
    ImageLoader imageLoader;

    ArrayList<Album> albums;

    public AlbumAdapter(Context context, ImageLoader imageLoader, ArrayList<Album> albums) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.albums = albums;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        AlbumViewHolder holder = null;
        // getItemViewType always returns 1, so this branch always runs; any other type would yield
        // a null holder.
        if (viewType == 1) {
            view = LayoutInflater.from(context).inflate(R.layout.row_album_list, parent, false);
            holder = new AlbumViewHolder(view);

            holder.gridParent = (LinearLayout) view.findViewById(R.id.llGridParentCell);
            holder.gridCell = (LinearLayout) view.findViewById(R.id.llGridCell);
            holder.gridCell.setOnClickListener(this);
            holder.albumPhoto = (ImageView) view.findViewById(R.id.ivAlbumPhoto);
            holder.albumName = (TextView) view.findViewById(R.id.tvAlbumName);
            // Selected so the name can scroll as a marquee if the layout's TextView is set to
            // ellipsize that way.
            holder.albumName.setSelected(true);
            holder.flCount = (FrameLayout) view.findViewById(R.id.flCount);
            holder.photoCount = (TextView) view.findViewById(R.id.tvCount);

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        AlbumViewHolder holder = (AlbumViewHolder) viewHolder;
        if (getItemViewType(position) == 1) {
            bindAlbum(position, holder);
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
        return albums.size();
    }

    private void bindAlbum(int position, AlbumViewHolder holder) {
        // A rounded displayer with radius 15, a transparent placeholder while loading, memory and
        // disk caching, and RGB_565 decoding, which uses two bytes per pixel instead of four.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(15))
                .showImageOnLoading(android.R.color.transparent)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        imageLoader.displayImage(albums.get(position).coverUri.toString(), holder.albumPhoto, options);

        holder.albumName.setText(albums.get(position).name + "");
        holder.gridCell.setTag(position + "");
        // The count shown comes from packItems at the same position, not from the album's
        // itemCount field.
        int photoCount = AppUtils.packItems.get(position).items.size();
        holder.photoCount.setText(photoCount + " Photos");
    }

    private void bindSeparator(AlbumViewHolder holder) {
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        LinearLayout gridParent;
        LinearLayout gridCell;
        ImageView albumPhoto;
        TextView albumName;
        FrameLayout flCount;
        TextView photoCount;


        public AlbumViewHolder(View view) {
            super(view);

        }
    }

    /**
     * Stores the count on the album and rebinds every row, though bindAlbum does not read
     * itemCount.
     */
    public void setAlbumCount(int position, int count) {
        albums.get(position).itemCount = count;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llGridCell:
                // Tags are set in bindAlbum as strings, so they are parsed back to an int here.
                int adapterPosition = Integer.parseInt("" + v.getTag());
                ((AlbumListActivity) context).openAlbum(adapterPosition);
                break;
        }
    }
}
