package images.tovideo.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.c_2;

import java.util.List;

import images.tovideo.callback.IndexCallback;
import images.tovideo.model.FolderItem;

import top.app.moviemaker.weddingvideomaker.R;

/**
 * Shows FolderItem thumbnails with an overlay on selected items. Taps are passed on as an index
 * through IndexCallback.
 */
public class FolderAdapter extends RecyclerView.a_2 {
	private Context context;
	private List<FolderItem> items;
	private IndexCallback listener;

	/**
	 * Package-private like setListener, so only classes in images.tovideo.adapter can create it or
	 * attach the listener.
	 */
	FolderAdapter(Context context, List<FolderItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int a() {
		return items.size();
	}

	@Override
	public RecyclerView.x a(ViewGroup parent, int viewType) {
		return createFolderHolder(parent, viewType);
	}

	@Override
	public void a(RecyclerView.x holder, int position) {
		bindFolder((FolderViewHolder) holder, position);
	}

	public void bindFolder(FolderViewHolder holder, int position) {
		{
			holder.a(false);
			FolderItem item = items.get(position);
			c_2.b(context).a(item.getPath()).a(new com.bumptech.glide.f.e().a(R.color.black).b(R.color.black)).a(holder.thumbView);

			// Both views are set either way on every bind because holders are reused across
			// positions.
			holder.selectIcon.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
			holder.selectedCard.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
			if (item.isSelected()) {
				holder.thumbCard.setCardBackgroundColor(context.getResources().getColor(R.color.colorTransparent));
			}
		}
	}

	void setListener(IndexCallback listener) {
		this.listener = listener;
	}

	public FolderViewHolder createFolderHolder(ViewGroup parent, int viewType) {
		return new FolderViewHolder(LayoutInflater.from(context).inflate(R.layout.list_folder_data_item, parent, false));
	}

	public class FolderViewHolder extends RecyclerView.x implements View.OnClickListener {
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
			// Until a listener is attached, taps are ignored.
			if (FolderAdapter.this.listener != null) {
				FolderAdapter.this.listener.onIndexChanged(f());
			}
		}
	}
}
