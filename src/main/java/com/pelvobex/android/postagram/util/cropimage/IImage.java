package com.pelvobex.android.postagram.util.cropimage;

/**
 * One image of an IImageList.
 */
public interface IImage {
}
