/*
 * Shows a small centered progress spinner until an image view is supplied, then replaces the
 * spinner with that view, also centered. The opacity is kept in a field, so alpha set before the
 * image arrives is applied when it is attached, and alpha set afterward goes straight to the
 * attached view.
 */
package com.pelvobex.android.postagram.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Wrapper for an ImageView that removes the indicator when the ImageView is set
 */
public class ImageIndicatorView extends RelativeLayout {

	/**
	 * 0xFF is full opacity on ImageView.setAlpha(int)'s 0 to 255 scale, used until setImageAlpha
	 * changes it.
	 */
	private int mImageOpacity = 0xFF;
	private ProgressBar mIndicatorView;
	private ImageView mImageView;

	public ImageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ImageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageIndicatorView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mIndicatorView = new ProgressBar(context, null, android.R.attr.progressBarStyleSmallInverse);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mIndicatorView.setLayoutParams(layoutParams);

		addView(mIndicatorView);
	}

	public void setImageView(ImageView v) {
		mImageView = v;
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mImageView.setLayoutParams(layoutParams);
		mImageView.setAlpha(mImageOpacity);
		removeView(mIndicatorView);
		addView(mImageView);
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public void setImageAlpha(int alpha) {
		mImageOpacity = alpha;
		// Before setImageView runs there is no view, so the value is only stored for later.
		if(mImageView != null)
			mImageView.setAlpha(alpha);
	}

}
