/*
 * Builds a horizontal strip of filter previews. createView inflates the layout, then
 * populateFilters decodes a saved first frame from external storage, crops it to a 100x100
 * thumbnail and renders it once per filter name, tagging each tile with its index. A tap stores
 * that index in AppUtils.filterIndex, shows the activity's edit menus and asks it to reload its
 * pager. The context must be a VideoMakerActivity, since it is cast to one for the UI thread, the
 * inflater and the callbacks.
 */
package top.images.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import images.tovideo.filter.BitmapFilter;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.ImageUtils;
import images.tovideo.view.CustomTextView;

import java.io.File;

import top.app.moviemaker.weddingvideomaker.R;
import top.app.moviemaker.weddingvideomaker.VideoMakerActivity;

public class FilterPanel {
    /**
     * Assigned in createView; populateFilters adds cells to it, so createView must run before
     * populating.
     */
    LinearLayout filterContainer;
    LayoutInflater inflater;
    Context context;

    /**
     * One listener serves every tile and tells them apart only by the tile's tag.
     */
    View.OnClickListener itemClickListener = new FilterClickListener();

    public FilterPanel(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("InflateParams")
    public View createView() {

        View inflateView = inflater.inflate(R.layout.view_preview_filter, null);

        filterContainer = (LinearLayout) inflateView.findViewById(R.id.ll_hs_container);

        // filterContainer is already assigned at this point, which the posted runnable needs when
        // it adds cells.
        populateFilters();

        return inflateView;
    }



    private void populateFilters() {
        // Fixed location of the first extracted frame: the app folder name from resources, then a
        // temporary folder, then a numbered jpg.
        final String path = Environment.getExternalStorageDirectory().getPath()
                + "/" + context.getResources().getString(R.string.app_folder_name)
                + "/QyzxcTmp" + "/frame_00001" + ".jpg";
        File imgFile = new File(path);

        // When the frame is absent, no tiles are added and no error is raised, so the strip stays
        // empty.
        if (imgFile.exists()) {
            final Bitmap frameBitmap = BitmapFactory.decodeFile(path);
            // extractThumbnail scales and centre-crops to exactly 100x100, whatever the frame's
            // aspect ratio.
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(frameBitmap, 100, 100);
            final BitmapFilter filterHelper = new BitmapFilter(context, thumbnail);
            // The position of each name is the index given to applyFilter and stored in the tag,
            // so reordering the array changes which filter a label shows and which index a tap
            // stores.
            final String[] filterNames = {"Original", "Grayscale", "Aamro", "Solarise",
                    "Gradient", "Posterise", "Rescale", "Exposure", "Vignette"};
            ((VideoMakerActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < filterNames.length; i++) {
                        LinearLayout cell = new LinearLayout(context);
                        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        cell.setLayoutParams(layoutParams);
                        cell.setGravity(Gravity.CENTER);
                        cell.setPadding(AppUtils.dpToPx(5), 0, AppUtils.dpToPx(5), 0);

                        View inflateView = (((VideoMakerActivity) context)
                                .getLayoutInflater().inflate(R.layout.view_filter_thumb, null));

                        LinearLayout llThumb = (LinearLayout) inflateView.findViewById(R.id.llThumb);
                        CustomTextView tvTitle = (CustomTextView) inflateView.findViewById(R.id.tvTitle);
                        ImageView ivThumb = (ImageView) inflateView.findViewById(R.id.ivThumb);

                        ivThumb.setImageBitmap(ImageUtils.toThumbBitmap(filterHelper.applyFilter(i,
                                true), 0));
                        tvTitle.setText(filterNames[i]);
                        // The index goes in as a string; for example, the third tile gets tag "2",
                        // which onClick parses back to 2.
                        llThumb.setTag(i + "");
                        llThumb.setOnClickListener(itemClickListener);
                        cell.addView(inflateView);
                        filterContainer.addView(cell);
                    }
                }
            });
        }
    }

    class FilterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The tag is rebuilt as a string and parsed, so it must hold a plain integer such as
            // "2".
            AppUtils.filterIndex = Integer.parseInt("" + v.getTag());
            VideoMakerActivity.editMenu.setVisibility(View.VISIBLE);
            VideoMakerActivity.subMenu.setVisibility(View.VISIBLE);
            ((VideoMakerActivity) context).reloadPager();
        }
    }

}
