/*
 * Shows saved videos as fixed-width cards, each with a thumbnail, a title, and delete and share
 * buttons. setVideos replaces the list and records its size, and the entrance animation uses that
 * size to stop animating once the last row has been bound. A thumbnail tap opens VideoViewActivity
 * with the video path. Delete asks for confirmation, removes the file and its content entry, then
 * has VideoListFragment drop the row. Share sends the file through a chooser, after an
 * interstitial ad if one is loaded. Each clickable view carries its row position as a string tag,
 * which onClick parses back.
 */
package images.tovideo.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import images.tovideo.activity.VideoViewActivity;
import images.tovideo.ads.AdHelper;
import images.tovideo.data.VideoItem;
import images.tovideo.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;

import top.app.moviemaker.weddingvideomaker.R;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener
{


    /**
     * Held by reference from setVideos, not copied; it starts empty.
     */
    ArrayList<VideoItem> videos;
    ImageLoader imageLoader;
    private Context context;
    /**
     * List size at the last setVideos, compared with maxPosition in animateIn.
     */
    int videoCount=0;
    /**
     * Highest position bound so far.
     */
    private int  maxPosition = 0;
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
    /**
     * Once true, rows bind without the pop-in animation. setAnimationSkipped can also set it from
     * outside.
     */
    private boolean skipAnimation = false;
    /**
     * Told which position to drop after a confirmed delete.
     */
    images.tovideo.album.VideoListFragment deleteListener;


    public static class VideoViewHolder extends RecyclerView.ViewHolder
    {
        ImageView thumbnail;
        TextView titleView;
        ImageView deleteButton;
        ImageView shareButton;
        CardView cardView;
        LinearLayout contentLayout;

        public VideoViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    public VideoListAdapter(Context context, ImageLoader imageLoader,images.tovideo.album.VideoListFragment videoListFragment)
    {
        this.videos = new ArrayList<>();
        this.context = context;
        this.imageLoader = imageLoader;
        this.deleteListener=videoListFragment;
    }

    @Override
    public int getItemCount()
    {
        return videos.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // A single view type, so every row is created the same way.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.row_cardvideo_list, parent, false);
        VideoViewHolder holder = new VideoViewHolder(itemView);
        holder.cardView = (CardView) itemView.findViewById(R.id.card_view);
        // Fixed-width card, centred horizontally
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AppUtils.dpToPx(320), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Example: on a 1080 px wide screen where 320 dp is 840 px, each side margin is (1080 -
        // 840) / 2 = 120 px.
        int leftMargin=(AppUtils.getScreenWidth()-AppUtils.dpToPx(320))/2;
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(leftMargin, AppUtils.dpToPx(8), leftMargin, AppUtils.dpToPx(8));
        holder.cardView.setLayoutParams(params);
        holder.thumbnail = (ImageView) itemView.findViewById(R.id.ivVideoThumb);
        holder.contentLayout=(LinearLayout)itemView.findViewById(R.id.ll_contentView);
        holder.thumbnail.setOnClickListener(this);
        holder.titleView = (TextView) itemView.findViewById(R.id.tvVideoTitle);
        holder.deleteButton=(ImageView)itemView.findViewById(R.id.ivBtnDelete);
        holder.deleteButton.setOnClickListener(this);
        holder.shareButton=(ImageView)itemView.findViewById(R.id.ivBtnShare);
        holder.shareButton.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindVideoRow(position,(VideoViewHolder) holder);
    }

    private void bindVideoRow(int position,final VideoViewHolder holder)
    {
        String fileURL=videos.get(position).uri.toString();
        // Decodes full-colour ARGB_8888 bitmaps, scaled down by a power of two, after a 100 ms
        // delay, with memory and disk caching.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.trans).cacheInMemory(true)
                .cacheOnDisk(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888)
                .delayBeforeLoading(100)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
        // The thumbnail is loaded without a target view and set once it is ready, if the holder
        // still shows this video; a reused holder keeps the video it was bound to last.
        holder.thumbnail.setTag(R.id.ivVideoThumb, fileURL);
        // The decode target is 320 by 280 dp with crop scaling, independent of the thumbnail
        // view's current size.
        imageLoader.displayImage(fileURL, new com.nostra13.universalimageloader.core.imageaware.NonViewAware(new com.nostra13.universalimageloader.core.assist.ImageSize(AppUtils.dpToPx(320), AppUtils.dpToPx(280)), com.nostra13.universalimageloader.core.assist.ViewScaleType.CROP), options, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String imageUri, View view)
            {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap)
            {

                // Compares with the URL stored under the ivVideoThumb key. That keyed tag is
                // separate from the plain tag, which later holds the position.
                if (imageUri.equals(holder.thumbnail.getTag(R.id.ivVideoThumb)))
                {
                    holder.thumbnail.setImageBitmap(bitmap);
                    holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason)
            {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view)
            {

            }
        });

        // Visibility is reset first because a recycled holder may still be GONE from an earlier
        // row.
        holder.contentLayout.setVisibility(View.VISIBLE);
        // Boolean.TRUE.equals treats a null selected flag as not selected.
        if (AppUtils.shouldHideVideoDetails(this.context) && Boolean.TRUE.equals(videos.get(position).selected))
        {
            holder.contentLayout.setVisibility(View.GONE);
        }
        holder.titleView.setText("" + videos.get(position).name.replace(".mp4",""));
        // These plain tags carry the position for onClick.
        holder.thumbnail.setTag(""+position);
        holder.deleteButton.setTag(""+position);
        holder.shareButton.setTag(""+position);
        // The animation runs before maxPosition is updated, so animateIn sees the highest position
        // bound before this row.
        animateIn(holder);
        if (maxPosition < position)
        {
            maxPosition = position;
        }
    }

    // Pops the thumbnail in until the last item has been shown once
    private void animateIn(VideoViewHolder holder)
    {
        if (!skipAnimation)
        {
            // Example: with 5 videos, position 4 animates and sets maxPosition to 4. The next bind
            // sets the skip flag and still animates, and later binds do not.
            if (maxPosition == videoCount - 1)
            {
                setAnimationSkipped(true);
            }
            // Scale starts at zero and grows to full size over 200 ms after a 500 ms delay.
            holder.thumbnail.setScaleY(0);
            holder.thumbnail.setScaleX(0);
            holder.thumbnail.animate().scaleY(1).scaleX(1).setDuration(200)
                    .setInterpolator(decelerateInterpolator).setStartDelay(500)
                    .start();
        }
    }

    public void setVideos(ArrayList<VideoItem> videos)
    {
        // Takes the caller's list itself. videoCount is read right after, and maxPosition and the
        // skip flag keep their values.
        this.videos = videos;
        videoCount=getItemCount();
        notifyDataSetChanged();
    }
    /**
     * Redraws every row without changing the list.
     */
    public void refresh()
    {
        notifyDataSetChanged();
    }
    public void setAnimationSkipped(boolean status)
    {
        skipAnimation=status;
    }

    @Override
    public void onClick(View view)
    {
        // Every view with this listener holds its position as a plain string tag. The thumbnail's
        // keyed URL tag does not affect getTag().
        final int position=Integer.parseInt(""+view.getTag());
        switch (view.getId())
        {
            case R.id.ivBtnDelete:
                if (context!=null)
                {
                    AlertDialog.Builder builder=new AlertDialog.Builder(context,R.style.AppDialogTheme);
                    builder.setMessage("Are you sure to delete this video?");
                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                            // position is captured when the button is tapped. The file and its
                            // content entry are removed only if the file exists, but the fragment
                            // is told to drop the row either way.
                            String filePath=videos.get(position).path;
                            Uri fileUri=videos.get(position).uri;
                            File videoFile=new File(filePath);
                            if (videoFile.exists())
                            {
                                videoFile.delete();
                                try
                                {
                                    // Exceptions from the content resolver are printed and do not
                                    // stop the row from being removed.
                                    context.getContentResolver().delete(fileUri, null, null);
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            deleteListener.deleteVideo(position);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Cancel",new CancelDialogListener());
                    Dialog dialog = builder.create();
                    dialog.show();
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    // On screens at least 720 px wide the dialog is 320 dp wide; narrower screens
                    // get a full-width dialog.
                    if (AppUtils.getScreenWidth()>=720)
                    {
                        lp.width = AppUtils.dpToPx(320);
                    }
                    else {
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.horizontalMargin=AppUtils.dpToPx(8);
                    }
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    // The attributes are applied after show(), once the dialog's window exists.
                    dialog.getWindow().setAttributes(lp);
                }
                break;
            case R.id.ivVideoThumb:
                // The file path, not the content uri, is passed to the player under "videourl",
                // with "fromactivity" set to "main".
                String videoURL=videos.get(position).path;
                Intent intent = new Intent(this.context, VideoViewActivity.class);
                intent.putExtra("videourl", videoURL);
                intent.putExtra("fromactivity", "main");
                context.startActivity(intent);
                break;
            case R.id.ivBtnShare:
                // file:// streams are allowed, as in VideoViewActivity's share.
                android.os.StrictMode.setVmPolicy(new android.os.StrictMode.VmPolicy.Builder().build());
                // Same share as the else branch, run only when the ad closes, after a new ad has
                // been requested.
                if (AdHelper.shareInterstitial.isLoaded())
                {
                    AdHelper.showShareInterstitial(context);
                    AdHelper.shareInterstitial.setAdListener(new com.google.android.gms.ads.AdListener()
                    {
                        @Override
                        public void onAdClosed()
                        {
                            super.onAdClosed();
                            AdHelper.shareInterstitial.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
                            // Uses the position captured at tap time, so a list change while the
                            // ad is shown changes which item is shared.
                            Uri uri = Uri.fromFile(new File(videos.get(position).path));
                            Intent videoShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            videoShareIntent.setType("video/*");
                            videoShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            // A missing handler for a video ACTION_SEND is reported with a long
                            // toast instead of an exception.
                            videoShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try
                            {
                                context.startActivity(Intent.createChooser(videoShareIntent, "Share Video using"));
                            } catch (android.content.ActivityNotFoundException e)
                            {
                                Toast.makeText(context, "No application found to open this file.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else
                {
                    Uri uri = Uri.fromFile(new File(videos.get(position).path));
                    Intent videoShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    videoShareIntent.setType("video/*");
                    videoShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    videoShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try
                    {
                        context.startActivity(Intent.createChooser(videoShareIntent, "Share Video using"));
                    } catch (android.content.ActivityNotFoundException e)
                    {
                        Toast.makeText(context, "No application found to open this file.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Cancel only dismisses the dialog; nothing is deleted.
     */
    class CancelDialogListener implements DialogInterface.OnClickListener
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
        }
    }
}
