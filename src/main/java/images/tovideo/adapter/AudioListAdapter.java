/*
 * Shows a list of audio file names and lets the user either pick one or ask for it to be
 * downloaded. The adapter keeps its own copy of the names. Each row's click targets get the row
 * position as a string tag, and the shared onClick parses that tag back to find the name. Picking
 * a row builds a path in the music directory of the app folder on external storage. Only if that
 * file exists is the path returned as a result to the hosting AudioSelectActivity, which is then
 * finished. The download button passes the name to the fragment, and the fragment's static
 * localMusic collection decides whether that button shows.
 */
package images.tovideo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import images.tovideo.activity.AudioSelectActivity;

import java.io.File;
import java.util.ArrayList;

import top.app.moviemaker.weddingvideomaker.R;

public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener
{

    /**
     * The adapter's own list of file names, filled by the constructor and refilled by setItems;
     * the position tags index into it.
     */
    ArrayList<String> items;
    /**
     * Receives download requests from the download button of each row.
     */
    images.tovideo.album.MusicListFragment fragment;
    private Context context;

    public static class AudioViewHolder extends RecyclerView.ViewHolder
    {
        ImageView downloadButton;
        LinearLayout parentCell;
        ConstraintLayout gridCell;
        TextView displayName;

        public AudioViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    public AudioListAdapter(Context context, ArrayList<String> data, images.tovideo.album.MusicListFragment fragment)
    {
        // A new list is filled from data, so later changes to the caller's list do not reach the
        // adapter.
        this.items = new ArrayList<>();
        this.context = context;
        this.fragment = fragment;
        this.items.addAll(data);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every row is type 1, so onCreateViewHolder always takes its inflate branch and
        // onBindViewHolder always calls bindAudioRow.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder holder = null;
        if (viewType == 1)
        {
            View itemView = LayoutInflater.from(this.context).inflate(R.layout.row_audio_list, parent, false);
            AudioViewHolder viewHolder = new AudioViewHolder(itemView);
            viewHolder.parentCell = (LinearLayout) itemView.findViewById(R.id.llGridParentCell);
            viewHolder.gridCell = (ConstraintLayout) itemView.findViewById(R.id.rlGridCell);
            // The cell and the download button both use this adapter as their listener; onClick
            // tells them apart by view id.
            viewHolder.gridCell.setOnClickListener(this);
            viewHolder.displayName = (TextView) itemView.findViewById(R.id.tvDisplayName);
            viewHolder.downloadButton = (ImageView) itemView.findViewById(R.id.ivBtnDownload);
            viewHolder.downloadButton.setOnClickListener(this);
            holder = viewHolder;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        AudioViewHolder viewHolder= (AudioViewHolder) holder;
        if (getItemViewType(position)==1)
        {
            bindAudioRow(position,viewHolder);
        }else  if (getItemViewType(position)==2)
        {
            bindHeaderRow(viewHolder);
        }
    }

    private void bindAudioRow(int position,AudioViewHolder holder)
    {
        String name=""+items.get(position);
        // Example: "Rain.mp3" is shown as "Rain". The full name, extension included, is what gets
        // checked against localMusic.
        holder.displayName.setText(""+name.replaceAll(".mp3",""));
        // The else branch is needed because a recycled row keeps the visibility that was set for
        // its previous item.
        if (images.tovideo.album.MusicListFragment.localMusic.contains(name))
        {
            holder.downloadButton.setVisibility(View.GONE);
        }
        else
        {
            holder.downloadButton.setVisibility(View.VISIBLE);
        }
        // Positions are stored as strings and parsed back with Integer.parseInt in onClick.
        holder.gridCell.setTag(""+position);
        holder.downloadButton.setTag(""+position);
    }

    private void bindHeaderRow(AudioViewHolder holder)
    {

    }

    /**
     * Clears and refills the same list instead of replacing the reference, then redraws every row.
     */
    public void setItems(ArrayList<String> items)
    {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view)
    {
        int id=view.getId();
        if (id==R.id.rlGridCell)
        {
            int pos=Integer.parseInt(""+view.getTag());
            // Example: with app folder name "Movies" and item "Rain.mp3", the path is the external
            // storage root followed by /Movies/music/Rain.mp3.
            String audioPath=Environment.getExternalStorageDirectory().getPath()+"/"+context.getResources().getString(R.string.app_folder_name)+"/music/" +items.get(pos);
            File audioFile=new File(audioPath);
            // Only a track already saved in the music folder can be picked
            if (audioFile.exists())
            {
                // The name without ".mp3" goes under "audioname". The context must be an
                // AudioSelectActivity or the cast below fails.
                Intent intent = new Intent();
                intent.putExtra("audiopath", "" + audioPath);
                intent.putExtra("audioname","" +items.get(pos).replace(".mp3",""));
                ((AudioSelectActivity)context).setResult(Activity.RESULT_OK,intent);
                ((AudioSelectActivity)this.context).finish();
            }
        }
        else if (id==R.id.ivBtnDownload)
        {
            int pos=Integer.parseInt(""+view.getTag());
            // The download is left entirely to the fragment. The button's visibility changes only
            // when the row is bound again, for example after setItems.
            fragment.downloadMusic(items.get(pos));
        }
    }
}
