/*
 * Shows FolderItem thumbnails loaded with Glide from each item's path, with black shown while
 * loading and on error. Selected items get a check icon, an overlay card and a transparent card
 * background. A tap passes the holder's adapter position to an optional IndexCallback set through
 * setListener. The adapter never changes selection itself, so the caller must update the items and
 * notify the adapter.
 */
package images.tovideo.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import images.tovideo.callback.IndexCallback;
import images.tovideo.folder.FolderItem;

import top.app.moviemaker.weddingvideomaker.R;

public class FolderAdapter extends RecyclerView.Adapter {
	private Context context;
	private List<FolderItem> items;
	private IndexCallback listener;

	/**
	 * Package-private, so only classes in this package can build it. The list is held by
	 * reference, not copied.
	 */
	FolderAdapter(Context context, List<FolderItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createFolderHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindFolder((FolderViewHolder) holder, position);
	}

	public void bindFolder(FolderViewHolder holder, int position) {
		// The card colour below is set only for selected items and never reset. Marking the holder
		// as not recyclable keeps a reused holder from carrying that colour to an unselected item.
		holder.setIsRecyclable(false);
		FolderItem item = items.get(position);
		Glide.with(context).load(item.getPath()).apply(new RequestOptions().placeholder(R.color.black).error(R.color.black)).into(holder.thumbView);

		// Both markers follow the same flag, so they are always shown or hidden together.
		holder.selectIcon.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
		holder.selectedCard.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
		if (item.isSelected()) {
			holder.thumbCard.setCardBackgroundColor(context.getResources().getColor(R.color.colorTransparent));
		}
	}

	void setListener(IndexCallback listener) {
		this.listener = listener;
	}

	public FolderViewHolder createFolderHolder(ViewGroup parent, int viewType) {
		return new FolderViewHolder(LayoutInflater.from(context).inflate(R.layout.list_folder_data_item, parent, false));
	}

	public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private ImageView thumbView;
		private CardView thumbCard;
		private ImageView selectIcon;
		private CardView selectedCard;

		public FolderViewHolder(View itemView) {
			super(itemView);
			thumbView = (ImageView) itemView.findViewById(R.id.imgPic);
			thumbCard = (CardView) itemView.findViewById(R.id.cvPic);
			selectIcon = (ImageView) itemView.findViewById(R.id.imgSelect);
			selectedCard = (CardView) itemView.findViewById(R.id.cvSelected);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// With no listener set, taps are ignored.
			if (FolderAdapter.this.listener != null) {
				// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item is being
				// removed or an update is pending, and that value is passed on unchanged.
				FolderAdapter.this.listener.onIndexChanged(getAdapterPosition());
			}
		}
	}
}
