/*
 * Feeds a spinner with theme names, using one layout for the closed spinner and another for its
 * drop-down rows. For display, each name loses the constructor's prefix followed by "_thumb_", has
 * its underscores turned into spaces, and gets its first letter upper-cased. Convert views are
 * tagged "DROPDOWN" or "NON_DROPDOWN" so that one kind of view is never reused as the other.
 */
package images.tovideo.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import images.tovideo.view.CustomTextView;

import java.util.ArrayList;

import top.app.moviemaker.weddingvideomaker.R;

public class ThemeSpinnerAdapter extends BaseAdapter
{
    /**
     * The adapter's own list of raw names, refilled by setItems.
     */
    ArrayList<String> items = new ArrayList<String>();
    Context context;
    LayoutInflater inflater;
    /**
     * Leading part of each raw name; together with "_thumb_" it is removed for display.
     */
    String prefix;

    public ThemeSpinnerAdapter(Context context,String prefix)
    {
        this.context=context;
        if (this.context==null)
        {
            Log.d("Acontext","aNull");
        }
        if (context==null)
        {
            Log.d("context","cNull");
        }
        this.prefix=prefix;
        // The inflater is looked up once and reused by both view methods.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private String getDisplayName(int position)
    {
        // Example: with prefix "love", the item "love_thumb_red_rose" is shown as "Red rose".
        String name= items.get(position).replace(prefix+"_thumb_", "").replace("_", " ");
        String displayName = "";
        if (position>= 0 && position < items.size())
            displayName = name.substring(0, 1).toUpperCase() + name.substring(1);

        return displayName;
    }

    public void setItems(ArrayList<String> items)
    {
        // Clears and refills the same list, then notifies the spinner.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        Log.d("Data Count",""+items.size());
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids are not stable across setItems.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // A recycled view whose tag is not "DROPDOWN" is discarded and a fresh drop-down layout is
        // inflated.
        if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN"))
        {

            convertView  = inflater.inflate(
                    R.layout.toolbar_spinner_item_dropdown, parent, false);
            convertView.setTag("DROPDOWN");
        }
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setText(getDisplayName(position));
        return convertView;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Mirrors getDropDownView with the action-bar layout and the "NON_DROPDOWN" tag.
        if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN"))
        {

            convertView  =
                    inflater.inflate(R.layout.toolbar_spinner_item_actionbar, parent, false);
            convertView.setTag("NON_DROPDOWN");
        }
        CustomTextView text = (CustomTextView) convertView
                .findViewById(R.id.tvSpHeader);
        text.setText(getDisplayName(position));
        return convertView;
    }
}
