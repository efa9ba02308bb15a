/*
 * Feeds a grid of Facebook photos from a FacebookImageManager, padded with blank cells, and asks
 * the manager for the next page as the user scrolls near the end. Only positions below the
 * manager's size are enabled or show images.
 */
package com.pelvobex.android.postagram.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.managers.FacebookImageManager;

public class FacebookPhotoGridAdapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater inflater;
    private FacebookImageManager fim;
    
    public FacebookPhotoGridAdapter(Context context, FacebookImageManager rFim) {
        fim = rFim;
        ctx = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return fim.getSize()+getExtraRow();
    }
    
    public int getExtraRow(){
        // Pads the count up to a multiple of four and then adds one more row of four blanks. For
        // example, 8 photos give 4 extra cells for 12 in all, 10 photos give 8 - 2 = 6 extra for
        // 16, and no photos give 4.
        return fim.getSize()%4==0 ? 4: 8-(fim.getSize()%4);
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
    
    @Override
    public boolean isEnabled(int position) {
        return position < fim.getSize();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
    
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // Any cell within the last eight positions triggers paging, unless a page is already
        // loading or no pages remain. The toast appears only once the grid holds more than 40
        // cells.
        if (pos+8>getCount()) {
            if (!fim.isLoading && fim.canLoadMorePages()){ // dont add more if we're waiting for images for prev pages
                if(getCount()>40)
                    Toast.makeText(ctx.getApplicationContext(), R.string.tab_facebook_loading_page, Toast.LENGTH_SHORT).show();
                fim.loadNextPage();
            }
        }
        // Padding cells are inflated fresh with no image, while photo cells reuse convertView.
        // Reuse works because both kinds come from the same layout, whose root is cast to
        // ImageView.
        if(pos>=fim.getSize()){
            convertView = inflater.inflate(R.layout.grid_image, parent, false);
        }else{
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.grid_image, parent, false);
            }
            ImageView iv = (ImageView) convertView;
            iv.setImageDrawable(fim.getImageAtIndex(pos));
            iv.setBackgroundColor(ctx.getResources().getColor(R.color.light_gray));
        }
        
        return convertView;
    }

}
