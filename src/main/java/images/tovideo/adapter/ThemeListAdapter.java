/*
 * Shows theme cards. Each card has a thumbnail drawn over a shared background frame, a title built
 * from the theme name, and marks for the chosen and selected theme. Tapping a card's image or
 * title does one of two things through ThemeListFragment: a downloadable theme is downloaded, and
 * any other theme has its title recorded in AppUtils and its full-size image applied. When an
 * interstitial ad is loaded it is shown first, and the action runs once the ad closes. While a
 * title is selected, a tap on an image, title or frame only clears the selection and redraws the
 * list. Binding reads the same statics, so the marks follow whatever AppUtils holds at bind time.
 */
package images.tovideo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import images.tovideo.ads.AdHelper;
import images.tovideo.album.ThemeListFragment;
import images.tovideo.data.Theme;
import images.tovideo.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;

import top.app.moviemaker.weddingvideomaker.R;

/**
 * Cards of themes. Selection state lives in the AppUtils statics titleText, textValue and
 * filterIndex, not in this adapter.
 */
public class ThemeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener
{

    ArrayList<Theme> themes;
    ImageLoader imageLoader;
    String backgroundPath;
    /**
     * Name of the theme whose file AppUtils.textValue points to, with "thumb_" and ".png" removed.
     * It stays empty when textValue is null or the file is missing.
     */
    String selectedName = "";
    int selectedPosition = 0;
    ThemeListFragment fragment;
    int lastPosition = 0;
    private final Context context;

    @Override
    public void onClick(View view)
    {
        // Each clickable view carries its holder as a tag, set in bindThemeRow.
        final ThemeViewHolder holder = (ThemeViewHolder) view.getTag();
        int id =view.getId();
        // While a title is selected, a tap only clears the selection
        if (AppUtils.titleText != null)
        {
            AppUtils.titleText = null;
            // This card's marks are hidden here; the rebind below clears the selected card's.
            holder.selectionMark.setVisibility(View.GONE);
            holder.addLayout.setVisibility(View.GONE);
            // The two other shared values are cleared together with the title.
            AppUtils.textValue = null;
            AppUtils.filterIndex=-1;
            notifyDataSetChanged();
        } else
        {
            // Only the thumbnail and the title start an action. A frame tap reaches this point and
            // does nothing while no title is selected.
            if (id==R.id.ivCard||id==R.id.tvCard)
            {
                // Both branches do the same work; with an ad ready, that work is deferred to the
                // ad's close callback.
                if (AdHelper.themeInterstitial.isLoaded())
                {
                    AdHelper.showThemeInterstitial(context);
                    // The listener is attached after show is called and replaces any earlier
                    // listener on the shared ad object.
                    AdHelper.themeInterstitial.setAdListener(new AdListener()
                    {
                        @Override
                        public void onAdClosed()
                        {
                            super.onAdClosed();
                            // A fresh ad is requested first so that one can be ready for the next
                            // tap.
                            AdHelper.themeInterstitial.loadAd(new AdRequest.Builder().build());
                            holder.selectionMark.setVisibility(View.VISIBLE);
                            holder.addLayout.setVisibility(View.VISIBLE);
                            // The layout position is read when the ad closes, not when the card
                            // was tapped.
                            if (themes.get(holder.getLayoutPosition()).downloadable)
                            {
                                // Example: "Love Theme" becomes "love". The full list and the
                                // holder's position are passed as well.
                                fragment.downloadTheme(themes.get(holder.getLayoutPosition()).name.replace(" Theme", "").toLowerCase(), holder.getLayoutPosition(), themes);
                            } else
                            {
                                // A built-in theme becomes the selection, and the thumbnail path
                                // with "_thumb" removed names the image to apply. Example:
                                // ".../rose_thumb.png" becomes ".../rose.png".
                                AppUtils.titleText = holder.titleView.getText() + "";
                                fragment.applyTheme(themes.get(holder.getLayoutPosition()).thumbPath.replace("_thumb", "") + "");
                            }
                        }
                    });
                }
                else{
                    holder.selectionMark.setVisibility(View.VISIBLE);
                    holder.addLayout.setVisibility(View.VISIBLE);
                    if (themes.get(holder.getLayoutPosition()).downloadable)
                    {
                        fragment.downloadTheme(themes.get(holder.getLayoutPosition()).name.replace(" Theme", "").toLowerCase(), holder.getLayoutPosition(), themes);
                    } else
                    {
                        AppUtils.titleText = holder.titleView.getText() + "";
                        fragment.applyTheme(themes.get(holder.getLayoutPosition()).thumbPath.replace("_thumb", "") + "");
                    }
                }
            }
        }
    }

    public static class ThemeViewHolder extends RecyclerView.ViewHolder
    {
        ImageView thumbnail;
        ImageView thumbBackground;
        TextView titleView;
        CardView cardView;
        ImageButton downloadButton;
        ImageView selectionMark;
        LinearLayout contentLayout;
        LinearLayout downloadLayout;
        LinearLayout addLayout;
        FrameLayout frame;

        public ThemeViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    public ThemeListAdapter(ThemeListFragment fragment,Context context, ArrayList<Theme> data, ImageLoader imageLoader)
    {
        this.themes = new ArrayList<>();
        this.context = context;
        this.themes.addAll(data);
        this.imageLoader = imageLoader;
        this.fragment=fragment;
        // A new adapter picks up a selection made earlier. Example: textValue ".../thumb_love.png"
        // gives selectedName "love".
        if (AppUtils.textValue != null)
        {
            File themeFile = new File(AppUtils.textValue);
            if (themeFile.exists())
            {
                selectedName = themeFile.getName().replace("thumb_", "").replace(".png", "");
            }
        }
        backgroundPath="file://" + Environment.getExternalStorageDirectory().getPath()+"/"+this.context.getResources().getString(R.string.app_folder_name)+"/QyzxcTmp/frame_00001.jpg";
    }

    @Override
    public int getItemCount()
    {
        return themes.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every card is type 1, so onCreateViewHolder always inflates and onBindViewHolder always
        // calls bindThemeRow.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        ThemeViewHolder holder = null;
        if (viewType == 1)
        {
            View itemView = LayoutInflater.from(this.context).inflate(R.layout.row_card_themelist, parent, false);
            holder = new ThemeViewHolder(itemView);
            holder.cardView = (CardView) itemView.findViewById(R.id.card_view);
            holder.contentLayout = (LinearLayout) itemView.findViewById(R.id.llCard);
            holder.selectionMark = (ImageView) itemView.findViewById(R.id.ivSelection);
            holder.thumbBackground = (ImageView)itemView.findViewById(R.id.ivBCard);
            holder.thumbnail = (ImageView) itemView.findViewById(R.id.ivCard);
            // The thumbnail, the frame and the title all route to onClick. The download button has
            // no listener here.
            holder.thumbnail.setOnClickListener(this);
            holder.downloadLayout = (LinearLayout) itemView.findViewById(R.id.llBtnCard);
            holder.addLayout = (LinearLayout) itemView.findViewById(R.id.ll_addview);
            holder.downloadButton = (ImageButton) itemView.findViewById(R.id.ivBtnCard);
            holder.frame = (FrameLayout) itemView.findViewById(R.id.flCard);
            holder.frame.setOnClickListener(this);
            holder.titleView = (TextView) itemView.findViewById(R.id.tvCard);
            holder.titleView.setOnClickListener(this);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ThemeViewHolder viewHolder = (ThemeViewHolder) holder;
        if (getItemViewType(position) == 1)
        {
            bindThemeRow(position, viewHolder);
        } else if (getItemViewType(position) == 2)
        {
            bindHeaderRow(viewHolder);
        }
    }

    private void bindThemeRow(int position, ThemeViewHolder holder)
    {

        // Uses a transparent placeholder and caches in memory and on disk. RGB_565 stores two
        // bytes per pixel and has no alpha.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.transparent).cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        String url = themes.get(position).thumbPath.toString();
        imageLoader.displayImage(url, holder.thumbnail, options);
        // Every card gets the same background image.
        imageLoader.displayImage(backgroundPath, holder.thumbBackground, options);
        // Downloadable themes show the download icon. For the others, INVISIBLE hides the button
        // area but keeps its space.
        if (themes.get(position).downloadable)
        {
            holder.downloadLayout.setVisibility(View.VISIBLE);
            holder.downloadButton.setImageResource(R.drawable.ic_file_download);
        } else
        {
            holder.downloadLayout.setVisibility(View.INVISIBLE);
        }
        String name = themes.get(position).name.replace(".png", "");
        // Example: the name "thumb_rose_gold.png" becomes "rose_gold" and is shown as "Rose gold".
        String displayName = "" + Character.toUpperCase(name.replace("thumb_","").charAt(0)) + name.replace("thumb_","").substring(1).replace("_", " ");
        // The chosen theme shows the chosen icon in the button area, even when it is downloadable.
        if (selectedName.equalsIgnoreCase(name.replace("thumb_", "")))
        {
            holder.downloadLayout.setVisibility(View.VISIBLE);
            holder.downloadButton.setImageResource(R.drawable.theme_chosen);
        } else
        {

            // Downloadable rows already got the download icon back above. Here, non-downloadable
            // rows hide the area, which may still show a recycled chosen icon, and get a light
            // transparent background.
            if (!themes.get(position).downloadable)
            {
                holder.downloadLayout.setVisibility(View.INVISIBLE);
                holder.downloadLayout.setBackgroundColor(context.getResources().getColor(R.color.colorLightTransparent));
            }
        }

        // equalsIgnoreCase returns false for a null titleText, so with no selection every card's
        // marks are hidden.
        if (displayName.equalsIgnoreCase(AppUtils.titleText))
        {
            holder.selectionMark.setVisibility(View.VISIBLE);
            holder.addLayout.setVisibility(View.VISIBLE);
        } else
        {
            holder.selectionMark.setVisibility(View.GONE);
            holder.addLayout.setVisibility(View.GONE);
        }

        holder.contentLayout.setVisibility(View.VISIBLE);

        holder.titleView.setText(displayName);
        // The holder is stored as a tag so that onClick can reach the row's views and position.
        holder.thumbnail.setTag(holder);
        holder.downloadButton.setTag(holder);
        holder.titleView.setTag(holder);
        holder.thumbnail.setTag(holder);
        holder.selectionMark.setTag(holder);
        holder.frame.setTag(holder);

    }

    private void bindHeaderRow(ThemeViewHolder holder)
    {

    }

    public void setThemes(ArrayList<Theme> themes)
    {
        // Builds a new list from the argument, then redraws every card.
        this.themes = new ArrayList<>();
        this.themes.addAll(themes);
        notifyDataSetChanged();
    }


}
