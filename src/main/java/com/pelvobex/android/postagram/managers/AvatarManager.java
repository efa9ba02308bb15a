/*
 * Holds avatar image URIs as strings, loaded once from AvatarModel when the manager is built, and
 * turns them into small bitmaps through UtilityImage on each request. Adds go through the model,
 * and removals save the whole list back.
 */
package com.pelvobex.android.postagram.managers;

import android.graphics.Bitmap;
import android.net.Uri;

import com.pelvobex.android.postagram.models.AvatarModel;
import com.pelvobex.android.postagram.util.UtilityImage;

import java.util.ArrayList;

public class AvatarManager {
	private AvatarModel am = new AvatarModel();
	private static final String TAG = "Postagram/AvatarManager";
	private ArrayList<String> list = am.load();
	
	public Bitmap getImageAtIndex(int pos){
		UtilityImage ui = new UtilityImage(Uri.parse(list.get(pos)));
		return ui.getBitmapSmall();
	}
	public Bitmap getLastImage(){
		// Expects a non-empty list; the last entry is at size minus one.
		UtilityImage ui = new UtilityImage(Uri.parse(list.get(list.size()-1)));
		return ui.getBitmapSmall();
	}
	
	public UtilityImage getUtilityImageAtIndex(int pos){
		return new UtilityImage(Uri.parse(list.get(pos)));
	}
	public void addAvatarWithUri(Uri uri){
		am.add(uri, list);
	}
	public void addAvatarWithBitmap(Bitmap bm){
		am.add(bm, list);
	}
	public void removeAvatarAtIndex(int pos){
		list.remove(pos);
		am.save(list);
	}
	public int size(){
		return list.size();
	}
}
