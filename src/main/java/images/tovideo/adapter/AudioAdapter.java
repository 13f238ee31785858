/*
 * Lists audio titles from a Cursor in a RecyclerView and returns the tapped one to
 * AudioSelectActivity. Binding and tapping both move the same cursor, so each reads right after
 * its own moveToPosition. On a tap, the cursor's _data column and its third column are sent back
 * as audiopath and audioname in a RESULT_OK intent. The activity, which the context must be, is
 * then finished.
 */
package images.tovideo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import images.tovideo.activity.AudioSelectActivity;

import top.app.moviemaker.weddingvideomaker.R;
import top.common.audio.AudioLoader;

public class AudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * Static, so one loader is shared by every adapter instance and outlives any one of them.
     */
    public static AudioLoader loader;
    private Context context;
    private Cursor cursor;

    public AudioAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    public static void setLoader(AudioLoader audioLoader) {
        loader = audioLoader;
    }

    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AudioViewHolder holder;
        View view = null;
        // Only type 1 is ever requested, since getItemViewType returns 1; any other type returns
        // null.
        if (viewType == 1) {
            view = LayoutInflater.from(this.context).inflate(R.layout.row_audio_list, parent, false);
            holder = new AudioViewHolder(view);
            holder.parentLayout = (LinearLayout) view.findViewById(R.id.llGridParentCell);
            holder.cellLayout = (ConstraintLayout) view.findViewById(R.id.rlGridCell);
            holder.cellLayout.setOnClickListener(this);
            holder.displayName = (TextView) view.findViewById(R.id.tvDisplayName);
            return holder;
        }
        return null;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        AudioViewHolder holder = (AudioViewHolder) viewHolder;
        if (getItemViewType(position) == 1) {
            bindAudioRow(position, holder);
        } else if (getItemViewType(position) == 2) {
            bindSeparator(holder);
        }
    }

    public int getItemViewType(int position) {
        return 1;
    }

    public int getItemCount() {
        // The cursor must be non-null; its row count is the item count.
        return this.cursor.getCount();
    }

    private void bindAudioRow(int position, AudioViewHolder audioViewHolder) {
        this.cursor.moveToPosition(position);
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no title column;
        // appending an empty string turns a null title into the text null.
        audioViewHolder.displayName.setText(this.cursor.getString(this.cursor.getColumnIndexOrThrow("title")) + "");
        audioViewHolder.cellLayout.setTag(position + "");
    }

    private void bindSeparator(AudioViewHolder audioViewHolder) {
    }

    /**
     * The old cursor is not closed here, so the caller keeps responsibility for it.
     */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlGridCell:
                this.cursor.moveToPosition(Integer.parseInt("" + view.getTag()));
                String audioPath = this.cursor.getString(this.cursor.getColumnIndexOrThrow("_data"));
                Intent intent = new Intent();
                intent.putExtra("audiopath", audioPath + "");
                // Column 2 is read by index, so the name depends on the cursor's projection order.
                intent.putExtra("audioname", this.cursor.getString(2) + "");
                ((AudioSelectActivity) this.context).setResult(Activity.RESULT_OK, intent);
                ((AudioSelectActivity) this.context).finish();
                return;
            default:
                return;
        }
    }

    public static class AudioViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout cellLayout;
        TextView displayName;
        LinearLayout parentLayout;

        public AudioViewHolder(View view) {
            super(view);
        }
    }
}
