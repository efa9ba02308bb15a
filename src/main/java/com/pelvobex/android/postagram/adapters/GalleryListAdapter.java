/*
 * Shows a list of GalleryTab.GalleryItem entries, each as a row with its label and icon, with two
 * row backgrounds alternating by position. Rows reuse a ViewHolder stored in the view tag.
 */
package com.pelvobex.android.postagram.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.tabs.GalleryTab;

import java.util.ArrayList;

public class GalleryListAdapter extends BaseAdapter {

    private ArrayList<GalleryTab.GalleryItem> items;
    private LayoutInflater inflater;
    private Context ctx;

    /**
     * Holds the caller's list itself, so entries added or removed there appear after
     * notifyDataSetChanged.
     */
    public GalleryListAdapter(Context context, ArrayList<GalleryTab.GalleryItem> itemz) {
        items = itemz;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ctx = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // An index outside the list throws from ArrayList.get.
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Views without a tag are inflated again, since only rows made here carry a holder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.list_item_gallery, parent, false);

            holder = new ViewHolder();

            holder.label = (TextView) convertView.findViewById(R.id.gallery_list_item_title);

            holder.icon = (ImageView) convertView.findViewById(R.id.gallery_list_item_thumb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.label.setText(items.get(pos).label);
        holder.icon.setImageDrawable(items.get(pos).icon);


        // The background is set on every bind so a recycled row takes the stripe of its new
        // position: even positions get the off drawable and odd ones the on drawable.
        if (pos % 2 == 0) {
            convertView.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.bg_album_selector_off));
        } else {
            convertView.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.bg_album_selector_on));
        }

        return convertView;
    }

    static class ViewHolder {
        TextView label;
        ImageView icon;
    }

}
