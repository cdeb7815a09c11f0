/*
 * Maps a numeric image kind to ImageCacheParams: a folder name, a memory budget as a fraction of
 * the heap limit in kilobytes, and a disk limit in bytes. Any type other than 1, 2 or 3 gets the
 * slideshow settings.
 */
package com.garraren.torydaily.support;

import android.content.Context;

/**
 * Cache settings per kind of image: 1 home pages, 2 images in a post, 3 list thumbnails, 4 full
 * images of the slideshow. Each kind has its own disk folder.
 */
public class ImageProvider {
	private static final long MB = 1024 * 1024;

	public static ImageCache.ImageCacheParams getCacheParamsForType(int type, Context context) {
		// Example: a 64 MB heap limit gives 65536 KB, so type 1 gets 8192 KB of bitmaps and type 4
		// gets 16384 KB.
		int memoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		ImageCache.ImageCacheParams params;
		switch (type) {
		case 1:
			params = new ImageCache.ImageCacheParams(context, "home_images");
			params.memCacheSize = memoryKb / 8;
			params.diskCacheSize = 10 * MB;
			break;
		case 2:
			params = new ImageCache.ImageCacheParams(context, "content_images");
			params.memCacheSize = memoryKb / 8;
			params.diskCacheSize = 10 * MB;
			break;
		case 3:
			params = new ImageCache.ImageCacheParams(context, "thumb_images");
			params.memCacheSize = memoryKb / 16;
			params.diskCacheSize = 5 * MB;
			break;
		default:
			params = new ImageCache.ImageCacheParams(context, "slideshow_images");
			params.memCacheSize = memoryKb / 4;
			params.diskCacheSize = 20 * MB;
			break;
		}
		return params;
	}
}
