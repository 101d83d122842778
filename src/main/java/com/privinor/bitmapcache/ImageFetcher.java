/*
 * Holds the settings for loading channel-logo images and owns at most one ImageCache, which
 * addImageCache creates. flushCache and closeCache forward to that cache only when one exists.
 * closeCache also drops it, so later calls do nothing until addImageCache runs again.
 */
package com.privinor.bitmapcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 台标图片的获取器, 目前只持有缓存 (还没有加载图片的调用)
 */
public class ImageFetcher {

	private Context mContext;
	private int mImageSize;
	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = true;
	private boolean mExitTasksEarly = false;

	public ImageFetcher(Context context, int imageSize) {
		mContext = context;
		mImageSize = imageSize;
	}

	public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
		// Calling this again replaces the old cache without flushing it.
		mImageCache = new ImageCache(cacheParams);
	}

	public void setLoadingImage(int resId) {
		// Decodes the resource at once, so the bitmap is ready before any image is shown.
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	// the cache may not be added yet
	public void flushCache() {
		if (mImageCache != null)
			mImageCache.flush();
	}

	public void closeCache() {
		if (mImageCache != null) {
			mImageCache.close();
			mImageCache = null;
		}
	}
}
