/*
 * Pages through a list of MediaItem photos, one page per photo loaded by Glide from its path. Each
 * page has an edit button that starts PhotoEditorActivity for that position and a delete button
 * that asks for confirmation first. A confirmed delete removes the remembered position from
 * AppUtils.templateItems and AppUtils.editItems, then asks the pager to rebuild. Because
 * getItemPosition returns POSITION_NONE, the pager drops and recreates every page on
 * notifyDataSetChanged, which refreshes the positions captured by the click listeners.
 */
package images.tovideo.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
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

import top.app.moviemaker.weddingvideomaker.R;
import top.images.editpack.PhotoEditorActivity;

public class PhotoBannerAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<MediaItem> photos;
    private BannerLayout.OnBannerItemClickListener bannerListener;
    /**
     * Position of the last photo whose delete button was pressed; deletePhoto reads it when the
     * dialog is confirmed.
     */
    int selectedPosition = 0;

    public PhotoBannerAdapter(Context context, ArrayList<MediaItem> photos) {
        this.photos = photos;
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_image, container, false);

        ImageView photoView = (ImageView) view.findViewById(R.id.image_banner);
        ImageView editButton = (ImageView) view.findViewById(R.id.editimagebanner);
        ImageView deleteButton = (ImageView) view.findViewById(R.id.deleteimagebanner);
        Glide.with(this.context)
                .load(photos.get(position).path)
                .into(photoView);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, PhotoEditorActivity.class);
                // The editor receives the page index, not the path, plus viewsave set to 0.
                intent.putExtra("position", position);
                intent.putExtra("viewsave", 0);
                context.startActivity(intent);
            }
        });


        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembered before the dialog opens because the dialog's listeners have no
                // position of their own.
                selectedPosition = position;
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppDialogTheme);
                builder.setMessage("Are you sure to delete this photo?");
                builder.setPositiveButton("OK",new DeleteConfirmListener());
                builder.setNegativeButton("Cancel",new CancelListener());

                AlertDialog dialog = builder.create();
                dialog.show();
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // Copies the dialog window's current attributes so that only width, height and
                // margin change.
                lp.copyFrom(dialog.getWindow().getAttributes());

                // Screens at least 720 pixels wide get a fixed 320 dp dialog. Narrower ones fill
                // the width with an 8 dp margin given as a fraction of the screen: if 8 dp is 12
                // pixels on a 480-pixel screen, the margin is 0.025.
                if (AppUtils.getScreenWidth() >= 720) {
                    lp.width = AppUtils.dpToPx(320);
                } else {
                    lp.width = WindowManager.LayoutParams.FILL_PARENT;
                    lp.horizontalMargin = (float) AppUtils.dpToPx(8) / AppUtils.getScreenWidth();
                }
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(lp);
            }
        });
        container.addView(view);
        return view;
    }

    public void setBannerListener(BannerLayout.OnBannerItemClickListener bannerListener) {
        this.bannerListener = bannerListener;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Confirms the delete of selectedPosition and closes the dialog.
     */
    class DeleteConfirmListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            deletePhoto();
            dialogInterface.dismiss();
        }
    }
    class CancelListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
        }
    }
    /**
     * The same index is removed from both templateItems and editItems, so the two lists must stay
     * aligned.
     */
    public void deletePhoto() {
        AppUtils.templateItems.remove(selectedPosition);
        AppUtils.editItems.remove(selectedPosition);
        notifyDataSetChanged();
    }
}
