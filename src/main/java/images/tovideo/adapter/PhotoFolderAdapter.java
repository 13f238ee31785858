/*
 * Lists photo folders; each row shows the folder name above a horizontal strip of that folder's
 * images. Every bind builds a new FolderAdapter for the strip. Taps on the strip's images, on the
 * row itself and on its "view all" text are all reported to one IndexCallback as the folder's
 * position. The caller registers that callback with setListener, and until then taps do nothing.
 */
package images.tovideo.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import images.tovideo.folder.PhotoFolder;

import java.util.List;

import top.app.moviemaker.weddingvideomaker.R;

public class PhotoFolderAdapter extends RecyclerView.Adapter
{
    private Context context;
    /**
     * Held by reference, not copied, so the caller's changes appear after a notify.
     */
    private List<PhotoFolder> folders;

    /**
     * A single listener shared by row clicks and by every nested strip; it may be null.
     */
    private images.tovideo.callback.IndexCallback listener;

    public PhotoFolderAdapter(Context context, List<PhotoFolder> folders)
    {
        this.context = context;
        this.folders = folders;
    }

    @Override
    public int getItemCount()
    {
        return folders.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createFolderViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder always returns a FolderViewHolder.
        bindFolder((FolderViewHolder) holder, position);
    }

    public void bindFolder(FolderViewHolder holder, int position)
    {
        // Rows are kept out of the recycled pool, so a holder is not reused for another position.
        holder.setIsRecyclable(false);
        final PhotoFolder item = folders.get(position);
        holder.folderName.setText(item.getName());

        // The strip does not take part in nested scrolling, so vertical drags go to the outer
        // list. A fixed size lets it skip relayout when its contents change.
        holder.folderRecycler.setNestedScrollingEnabled(false);
        holder.folderRecycler.setHasFixedSize(true);
        FolderAdapter adapter = new FolderAdapter(context, item.getImages());
        // A one-row grid laid out horizontally gives a single scrolling line of images.
        holder.folderRecycler.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));
        holder.folderRecycler.setAdapter(adapter);
        // A tap on any image of the folder reports the folder's position
        adapter.setListener(new images.tovideo.callback.IndexCallback()
        {
            @Override
            public void onIndexChanged(int newIndex)
            {
                if (listener != null)
                {
                    listener.onIndexChanged(position);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener. Existing rows read this field at tap time, so they need no
     * rebind.
     */
    public void setListener(images.tovideo.callback.IndexCallback listener)
    {
        this.listener = listener;
    }

    public FolderViewHolder createFolderViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.list_select_photo_item, parent, false);
        return new FolderViewHolder(view);
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        private TextView folderName;
        private TextView viewAllView;
        private RecyclerView folderRecycler;

        public FolderViewHolder(View itemView)
        {
            super(itemView);
            this.folderName = (TextView) itemView.findViewById(R.id.txtFolderName);
            this.viewAllView = (TextView) itemView.findViewById(R.id.txtViewAll);
            this.folderRecycler = (RecyclerView) itemView.findViewById(R.id.rvFolderData);
            // The whole row and the view-all text report the same index.
            itemView.setOnClickListener(this);
            this.viewAllView.setOnClickListener(this);
        }

        public void onClick(View view)
        {
            if (listener != null)
            {
                // getAdapterPosition is read at click time. It returns NO_POSITION (-1) while the
                // holder is not bound to a position.
                listener.onIndexChanged(getAdapterPosition());
            }
        }
    }
}
