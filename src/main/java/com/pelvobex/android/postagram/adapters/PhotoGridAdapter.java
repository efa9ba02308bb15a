/*
 * Feeds a grid one image cell per thumbnail held by a PhotoThumbnailManager, asking the manager
 * for its size and for the bitmap at each position whenever the grid draws. The adapter keeps no
 * copy of the thumbnails, so a redraw shows whatever the manager holds at that moment.
 */
package com.pelvobex.android.postagram.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.managers.PhotoThumbnailManager;

/**
 * One grid_image cell per thumbnail of the manager, in the manager's order (newest first).
 */
public class PhotoGridAdapter extends BaseAdapter {

	private static final String TAG = "Postagram/PhotoGridAdapter";

	private Context ctx;
	private LayoutInflater inflater;
	private PhotoThumbnailManager ptm;

	public PhotoGridAdapter(Context context, PhotoThumbnailManager rPtm) {
		ptm = rPtm;
		ctx = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The count is read on every call, so it always follows the manager's current size.
		return ptm.getSize();
	}

	@Override
	public Object getItem(int i) {
		// The item is the position itself, an Integer, and not the bitmap.
		return i;
	}

	@Override
	public long getItemId(int i) {
		// The id equals the position, so it names a slot rather than a particular photo.
		return i;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// The root of grid_image is cast directly to ImageView.
		if (convertView == null) {
			// Inflation happens only when the grid offers no recycled cell.
			convertView = inflater.inflate(R.layout.grid_image, parent, false);
		}
		ImageView iv = (ImageView) convertView;
		// The bitmap and background are set on every call because a recycled cell still shows the
		// image of its previous position.
		iv.setImageBitmap(ptm.getThumbAtIndex(pos));
		iv.setBackgroundColor(ctx.getResources().getColor(R.color.light_gray));
		return convertView;
	}
}
