/*
 * Lists Facebook albums from a FacebookAlbumManager as rows with a title, a thumbnail, an optional
 * updated date and an optional photo count, plus one blank row after the last album. That extra
 * row is disabled and never bound. Album rows alternate two backgrounds by position and reuse a
 * ViewHolder stored in the view tag.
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
import com.pelvobex.android.postagram.managers.FacebookAlbumManager;

public class FacebookAlbumListAdapter extends BaseAdapter {
    private static final String TAG = "Postagram/FacebookAlbumListAdapter";

    private FacebookAlbumManager fam;
    private LayoutInflater inflater;
    private Context ctx;

    public FacebookAlbumListAdapter(Context context, FacebookAlbumManager rFAM) {
        fam = rFAM;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ctx = context;
    }

    @Override
    public int getCount() {
        // One more than the album count, because the last position is the blank trailing row. For
        // example, 3 albums give 4 rows with the blank one at position 3.
        return fam.getSize() + 1;
    }

    @Override
    public Object getItem(int i) {
        // Returns null for every position, so callers must use the position to look albums up in
        // the manager.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
    
    @Override
    public boolean areAllItemsEnabled() {
        // Returned false so the list consults isEnabled and leaves the trailing row disabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != getCount() - 1;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The trailing row is always inflated fresh and gets no tag. If it is later recycled for
        // an album position, the tag check below inflates a new view instead of reading a missing
        // holder. This row always takes the off background, whatever its position parity.
        if (pos == getCount()-1) {
            convertView = inflater.inflate(R.layout.list_item_fb_album, parent, false);
            convertView.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.bg_album_selector_off));
        } else {
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.list_item_fb_album, parent, false);
    
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.fb_album_list_item_title);
                holder.date = (TextView) convertView.findViewById(R.id.fb_album_list_item_date);
                holder.count = (TextView) convertView.findViewById(R.id.fb_album_list_item_count);
                holder.icon = (ImageView) convertView.findViewById(R.id.fb_album_list_item_thumb);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.label.setText(fam.getAlbumTitleAtIndex(pos));
            holder.icon.setImageDrawable(fam.getImageAtIndex(pos));
            
                // A null date or count clears the text; without that, a recycled row would keep
                // the previous album's values. A count of 12 shows as "(12)".
                if (fam.getAlbumDateAtIndex(pos)!=null)
                    holder.date.setText(ctx.getResources().getString(R.string.tab_facebook_updated)+" "+fam.getAlbumDateAtIndex(pos));
                else
                    holder.date.setText("");
                if (fam.getAlbumCountAtIndex(pos)!=null)
                    holder.count.setText("("+fam.getAlbumCountAtIndex(pos)+")");
                else
                    holder.count.setText("");
                
                // Even positions get the off background and odd ones the on background, which
                // gives alternating stripes.
                if (pos % 2 == 0) {
                    convertView.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.bg_album_selector_off));
                } else {
                    convertView.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.bg_album_selector_on));
                }
        }

        return convertView;
    }

    static class ViewHolder {
        TextView label;
        TextView date;
        TextView count;
        ImageView icon;
    }

}
