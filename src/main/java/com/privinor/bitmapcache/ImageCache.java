/*
 * Two-level bitmap cache. An LruCache, sized in kilobytes, holds bitmaps in memory, and flush
 * writes each cached entry into a directory under the app's cache folder. The constructor sizes
 * the memory cache from ImageCacheParams and creates the directory. close flushes and then empties
 * memory. Images are only written to disk here, never read back.
 */
package com.privinor.bitmapcache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * 图片缓存: 内存缓存 (LruCache) 和一个磁盘缓存目录
 */
public class ImageCache {

	private LruCache<String, Bitmap> mMemoryCache;
	private File mDiskCacheDir;

	public ImageCache(ImageCacheParams params) {
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			// sizes are counted in KB
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// For example, a 200x200 ARGB_8888 bitmap has 160000 bytes, which counts as 156 KB
				// against the limit.
				return bitmap.getByteCount() / 1024;
			}
		};
		mDiskCacheDir = params.diskCacheDir;
		mDiskCacheDir.mkdirs();
	}

	/**
	 * 把内存缓存中的图片写入磁盘缓存目录
	 */
	public void flush() {
		// snapshot gives a copy of the entries, so the loop sees a fixed set even if the cache
		// changes meanwhile.
		for (Map.Entry<String, Bitmap> entry : mMemoryCache.snapshot().entrySet()) {
			try {
				// The file is named after the key's hashCode in decimal, which may carry a minus
				// sign. Keys with equal hashes write to the same file.
				FileOutputStream out = new FileOutputStream(new File(mDiskCacheDir, String.valueOf(entry.getKey().hashCode())));
				entry.getValue().compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void close() {
		// Flushing comes first; after evictAll the bitmaps are no longer in the cache to be
		// written.
		flush();
		mMemoryCache.evictAll();
	}

	public static class ImageCacheParams {
		public File diskCacheDir;
		// KB
		public int memCacheSize = 1024;

		public ImageCacheParams(Context context, String dir) {
			diskCacheDir = new File(context.getCacheDir(), dir);
		}

		/**
		 * 内存缓存大小设为应用可用内存的 percent (0.25f 即四分之一)
		 */
		public void setMemCacheSizePercent(Context context, float percent) {
			int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			// memoryClass is in MB, so the result is in KB. For example, 64 MB at 0.25f gives
			// 16384 KB.
			memCacheSize = Math.round(percent * memoryClass * 1024);
		}
	}
}
