/*
 * Shows the photos in a RecyclerView, one card per MediaItem, with edit and delete buttons. The
 * photo is loaded with Glide from the item's path. Edit taps go straight to the
 * OverlayTouchCallback. Delete taps first store the card's position in pendingDeletePosition and
 * show a confirmation dialog; confirming removes that index from the shared AppUtils lists and
 * redraws every card.
 */
package images.tovideo.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.example.library.banner.BannerLayout;

import images.tovideo.data.MediaItem;
import images.tovideo.utils.AppUtils;

import java.util.ArrayList;

import top.common.callback.OverlayTouchCallback;
import top.app.moviemaker.weddingvideomaker.R;

/**
 * Every holder it hands out is an ImageViewHolder, so the cast in onBindViewHolder always holds.
 */
public class PhotoAdapter extends RecyclerView.Adapter {

	private ArrayList<MediaItem> items;
    private Context context;
    private BannerLayout.OnBannerItemClickListener bannerListener;
    private OverlayTouchCallback itemActionListener;

    public PhotoAdapter(Context context, ArrayList<MediaItem> items) {
        this.context = context;
    	this.items = items;
    }

    public void setBannerListener(BannerLayout.OnBannerItemClickListener listener) {
        this.bannerListener = listener;
    }

    public void setItemActionListener(OverlayTouchCallback listener) {
        this.itemActionListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createImageViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast is valid because onCreateViewHolder only ever builds ImageViewHolder instances.
        bindItem((ImageViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
    	// A null list counts as empty, so the RecyclerView shows no cards instead of failing.
    	if(items != null)
    		return items.size();
    	
    	return 0;
    }

    public ImageViewHolder createImageViewHolder(ViewGroup parent, int viewType) {
        return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false));
    }

    /**
     * Holds the position of the delete button last tapped, between that tap and the OK in the
     * dialog; with more than one dialog open, the latest tap wins.
     */
    int pendingDeletePosition = 0;
    
    /**
     * The click listeners keep the position they were bound with. After a delete,
     * notifyDataSetChanged rebinds every card, so the captured positions match the list again.
     */
    public void bindItem(ImageViewHolder holder, final int position) {
    	if(items == null || items.isEmpty())
    		return;
    	
    	Glide.with(context)
                .load(items.get(position).path)
                .into(holder.photoView);

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends action code 0 for edit. There is no null check, so setItemActionListener
                // must be called before any edit tap.
                itemActionListener.onItemAction(position, 0);
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingDeletePosition = position;

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppDialogTheme);
                builder.setMessage("Are you sure to delete this photo?");
                builder.setPositiveButton("OK", new DeleteConfirmListener());
                builder.setNegativeButton("Cancel", new CancelDeleteListener());
                Dialog alertDialog = builder.create();
                alertDialog.show();

                // The size is applied after show() so that it affects the window as displayed. It
                // starts from a copy of the current attributes so only width, height and margin
                // change.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(alertDialog.getWindow().getAttributes());
                if(AppUtils.getScreenWidth() >= 720) {
                    lp.width = AppUtils.dpToPx(320);
                } else {
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    // The horizontal margin is a fraction of the screen width; the float cast
                    // stops integer division from giving 0. For example, 16 px of margin on a 480
                    // px screen gives about 0.033.
                    lp.horizontalMargin = (float) AppUtils.dpToPx(8) / AppUtils.getScreenWidth();
                }
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                alertDialog.getWindow().setAttributes(lp);
            }
        });
    }

    class DeleteConfirmListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            removeDeletedItem();
            dialog.dismiss();
        }

    }

    /**
     * Removes the same index from both AppUtils.templateItems and AppUtils.editItems, which keeps
     * the two lists aligned. An index that is out of range in either list throws.
     */
    public void removeDeletedItem() {
        AppUtils.templateItems.remove(pendingDeletePosition);
        AppUtils.editItems.remove(pendingDeletePosition);

        notifyDataSetChanged();
    }

    class CancelDeleteListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView photoView, editButton, deleteButton;

        ImageViewHolder(View itemView) {
            super(itemView);

            photoView = (ImageView) itemView.findViewById(R.id.image_banner);
            editButton = (ImageView)itemView.findViewById(R.id.editimagebanner);
            deleteButton = (ImageView)itemView.findViewById(R.id.deleteimagebanner);
        }
    }

}
