/*
 * Builds an in-memory list of image IDs from the device's external MediaStore image table and
 * serves them to a UI as IDs, content URIs and micro thumbnails, with position 0 mapped to the
 * last stored ID. load() scans every row on a worker thread, appending each ID whose thumbnail
 * could be fetched to stList and reporting progress. checkForUpdates() later appends only rows at
 * or past the last known count mSize. Results reach the registered PhotoThumbnailListener through
 * mHandler, and thumbnails are fetched lazily by getThumbAtIndex into a 48-entry LRU cache keyed
 * by the ID string.
 */
package com.pelvobex.android.postagram.managers;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class PhotoThumbnailManager {

    private static final String TAG = "Postagram/PhotoThumbnailManager";

    /**
     * Callbacks delivered from mHandler: ready after a full load; failed with a string resource id
     * (0 for a generic failure, R.string.no_photos when the table is empty); updateThumbnails
     * after checkForUpdates; and postProgress with the total row count and the current row index.
     */
    public interface PhotoThumbnailListener {
        public void photoThumbnailManagerReady();
        public void photoThumbnailManagerFailed(int stringResource);
        public void updateThumbnails(int currentRow);
        public void postProgress(int numTotal, int current);
    }

    /**
     * Capacity of the thumbnail LRU cache; clear() builds its replacement cache with the same
     * size.
     */
    private static final int MAX_IMAGES = 48;

    /**
     * Message codes posted from the worker threads to mHandler; each one maps to a single listener
     * callback.
     */
    private static final int OPERATION_SUCCESS = 1001;
    private static final int OPERATION_FAILURE = 1002;
    private static final int OPERATION_UPDATE_SUCCESS = 1003;
    private static final int OPERATION_NO_PHOTOS = 1004;
    private static final int OPERATION_POST_PROGRESS = 1005;

    //Images lists
    private ArrayList<String> stList;
    /**
     * Keyed by the decimal string form of the image ID, the same strings stored in stList, so a
     * list entry can be used directly as a cache key.
     */
    private LruCache<String, Bitmap> images;
    private PhotoThumbnailListener mListener;
    private Activity act;
    /**
     * Row count of the media query at the end of the last load or update; checkForUpdates treats
     * rows from this index onward as new.
     */
    private int mSize;
    /**
     * When false, getSize reports 0 so the list appears empty without discarding stList; it is
     * true at construction and changed only by toggle.
     */
    private boolean onOff;

    public PhotoThumbnailManager(Activity act) {
        this.act = act;

        stList = new ArrayList<String>();

        images = new LruCache<String, Bitmap>(MAX_IMAGES) {

            @Override
            protected void entryEvicted(String key, Bitmap val) {
                    super.entryEvicted(key, val);
            }

        };

        onOff = true;

    }

    public void registerListener(PhotoThumbnailListener mListener) {
        this.mListener = mListener;
    }

    /**
     * After this, messages still arriving from a running load are dropped, because every handler
     * branch checks for a null listener.
     */
    public void unregisterListener() {
        this.mListener = null;
    }

    /**
     * Returns at once, and results arrive later through mHandler. IDs are added to stList without
     * clearing it first, so calling load twice without clear() stores each ID twice.
     */
    public void load() {

        new Thread() {
            public void run() {
                String[] projection = { Media._ID };
                try {
                    // The projection asks only for _ID, with no selection and no sort order, so
                    // rows come back in the provider's default order. If the query returns null,
                    // the next line throws NullPointerException, which is reported below as
                    // OPERATION_FAILURE.
                    Cursor myCursor = act.managedQuery(Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
                    final int _ID = myCursor.getColumnIndexOrThrow(Media._ID);
                    final int count = myCursor.getCount();
                    // An empty table is reported separately, so the listener can show
                    // R.string.no_photos instead of a generic failure.
                    if(count == 0) {
                        mHandler.sendEmptyMessage(OPERATION_NO_PHOTOS);
                    } else {
                        // The first progress message carries the row count as the total and 0 as
                        // current, and is sent before any thumbnail work starts.
                        Message msg = Message.obtain();
                        msg.what = OPERATION_POST_PROGRESS;
                        msg.arg1 = myCursor.getCount();
                        msg.arg2 = 0;
                        mHandler.sendMessage(msg);
                        int counter = 0;
                        // Rewinds to before the first row, so the moveToNext loop visits row 0
                        // first.
                        myCursor.moveToPosition(-1);
                        while (myCursor.moveToNext()) {
                            int imageID   = myCursor.getInt(_ID);
                            try {
                                // Fetching the micro thumbnail also serves as a check that the
                                // image is readable. A row whose thumbnail comes back null is not
                                // added to stList and sends no progress.
                                Bitmap b = Thumbnails.getThumbnail(act.getContentResolver(), imageID, Thumbnails.MICRO_KIND, null);
                                if(b != null) {
                                    if(counter > myCursor.getCount() + MAX_IMAGES) {
                                        images.put(imageID + "", b);
                                    } else {
                                        b.recycle();
                                    }

                                    // IDs are stored in cursor order; the index accessors read
                                    // this list from its end.
                                    stList.add(imageID + "");

                                    Message msg2 = Message.obtain();
                                    msg2.what = OPERATION_POST_PROGRESS;
                                    msg2.arg1 = count;
                                    // Progress reports the zero-based cursor position, which
                                    // counts every row, including skipped ones. For 10 rows, the
                                    // last value sent is 9.
                                    msg2.arg2 = counter;
                                    mHandler.sendMessage(msg2);

                                }
                            } catch(OutOfMemoryError oome) {
                                // An OutOfMemoryError on one thumbnail drops only that row;
                                // counter still advances below, so later positions stay aligned
                                // with the cursor.
                                oome.printStackTrace();
                            }

                            counter++;
                        }
                        // Counts every row, including rows left out of stList. For example, with
                        // 10 rows where 2 gave null thumbnails, stList holds 8 IDs but mSize is
                        // 10, which is the index checkForUpdates resumes from.
                        mSize = myCursor.getCount();
                        myCursor.close();
                        // The cursor came from managedQuery, so after closing it is also detached
                        // from the activity.
                        act.stopManagingCursor(myCursor);
                        mHandler.sendEmptyMessage(OPERATION_SUCCESS);
                    }
                } catch(NullPointerException e) {
                    // Only a NullPointerException leads to a failure callback, which the listener
                    // receives with code 0.
                    mHandler.sendEmptyMessage(OPERATION_FAILURE);

                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Only rows with an index of mSize or higher are examined, so new images are expected to
     * appear at the end of the query order. If the table shrank, nothing is added and mSize keeps
     * its old value, but OPERATION_UPDATE_SUCCESS is still sent.
     */
    public void checkForUpdates() {

        new Thread() {
            public void run() {
                    String[] projection = { Media._ID };

                    try {
                        Cursor myCursor = act.managedQuery(Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
                        final int _ID = myCursor.getColumnIndexOrThrow(Media._ID);

                        int size = myCursor.getCount();
                        if(size != 0) {
                            if(size < mSize) {
                                //do nothing!
                            } else {
                                // For example, with mSize 10 and 13 rows now, rows 10, 11 and 12
                                // are checked.
                                for(int x = mSize; x < size; x++) {
                                    myCursor.moveToPosition(x);
                                    int imageID   = myCursor.getInt(_ID);
                                    try {
                                        Bitmap b = Thumbnails.getThumbnail(act.getContentResolver(), imageID, Thumbnails.MICRO_KIND, null);
                                        if(b != null) {
                                            // The bitmap only confirms that the thumbnail exists
                                            // and is released at once; getThumbAtIndex fetches it
                                            // again when it is needed.
                                            b.recycle();
                                            stList.add(imageID + "");
                                        }
                                    } catch(OutOfMemoryError oome) {
                                        oome.printStackTrace();
                                    }
                                }

                                mSize = size;
                            }
                        }
                        myCursor.close();
                        act.stopManagingCursor(myCursor);
                        mHandler.sendEmptyMessage(OPERATION_UPDATE_SUCCESS);
                    } catch (Exception e) {
                        // Any exception here, including a null cursor, ends in a failure callback
                        // with code 0.
                        mHandler.sendEmptyMessage(OPERATION_FAILURE);

                        e.printStackTrace();
                    }
            }
        }.start();

    }

    public void toggle(boolean onOff) {
        this.onOff = onOff;
    }

    public int getSize() {
        if(stList != null && onOff) {
            return stList.size();
        }
        return 0;
    }

    /**
     * Positions count back from the end of stList: with 5 IDs, position 0 reads index 4 and
     * position 4 reads index 0. A position outside 0 to size-1 throws IndexOutOfBoundsException.
     */
    public String getObjectAtIndex(int position) {
        int actualPosition = stList.size() - 1 - position;

        return stList.get(actualPosition);
    }

    public Uri getUriAtIndex(int position) {
        int actualPosition = stList.size() - 1 - position;

        String imageId = stList.get(actualPosition);


        // Forms the item's content URI by appending the numeric ID as a path segment to the
        // external images URI.
        return Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, imageId);
    }

    /**
     * Returns the cached bitmap when it is present and not recycled; otherwise it fetches the
     * micro thumbnail again and caches it. Returns null if the fetch runs out of memory.
     */
    public Bitmap getThumbAtIndex(int position) {
        int actualPosition = stList.size() - 1 - position;
        String imageId = stList.get(actualPosition);

        Bitmap bitmap = null;
        try {
            bitmap = images.get(imageId);
            if(bitmap == null || bitmap.isRecycled()) {
                // Every stored key came from the integer _ID column, so parseInt gets a valid
                // number.
                bitmap = Thumbnails.getThumbnail(act.getContentResolver(), Integer.parseInt(imageId), Images.Thumbnails.MICRO_KIND, null);
                images.put(imageId, bitmap);
            }
        } catch(OutOfMemoryError oome) {
            oome.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Replaces both the list and the cache with empty ones. mSize is left as it was, so a later
     * checkForUpdates still starts from the previous row count.
     */
    public void clear() {
        stList = null;
        images = null;
        stList = new ArrayList<String>();
        images = new LruCache<String, Bitmap>(MAX_IMAGES);
    }

    /**
     * Created during construction, so it binds to the constructing thread's Looper; that thread
     * must have one. Every listener call therefore runs there, not on the worker threads.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch(msg.what) {
                case OPERATION_SUCCESS:
                    if(mListener != null) {
                        mListener.photoThumbnailManagerReady();
                    }
                    break;
                case OPERATION_FAILURE:
                    if(mListener != null) {
                        mListener.photoThumbnailManagerFailed(0);
                    }
                    break;
                case OPERATION_UPDATE_SUCCESS:
                    if(mListener != null) {
                        mListener.updateThumbnails(0);
                    }
                    break;
                case OPERATION_NO_PHOTOS:
                    if(mListener != null) {
                        mListener.photoThumbnailManagerFailed(R.string.no_photos);
                    }
                    break;
                case OPERATION_POST_PROGRESS:
                    if(mListener != null) {
                        mListener.postProgress(msg.arg1, msg.arg2);
                    }
                    break;
            }
        }
    };

    private Bitmap decodeFile(File f, int targetWidth){
        Bitmap bitmap = null;
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f),null,o);

            //The new size we want to scale to
            final int REQUIRED_SIZE = targetWidth;

            //Find the correct scale value. It should be the power of 2.
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            o2.inPurgeable = true;
            bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {}
        return bitmap;
    }

}
