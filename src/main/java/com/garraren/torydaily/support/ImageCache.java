/*
 * Two-level image store shared by the fetchers of one activity. Decoded bitmaps go in an LruCache
 * sized in kilobytes, and raw downloads go as files in a per-name folder of the app's cache
 * directory. getInstance finds or creates a RetainFragment per uniqueName and stores the cache in
 * it, so a configuration change hands back the same cache. The disk size is enforced only when
 * flush or close runs.
 */
package com.garraren.torydaily.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Memory cache (an LruCache of decoded bitmaps) in front of a disk cache (a folder of the
 * downloaded image files, named by the MD5 of their URL). One cache per uniqueName lives in a
 * retained headless fragment of the activity, so it outlives a rotation.
 */
public class ImageCache {
	private static final String TAG = "ImageCache_";

	public static class ImageCacheParams {
		public String uniqueName;
		public File diskCacheDir;
		/**
		 * sizeOf reports kilobytes, so entries and memCacheSize are measured in the same unit.
		 * diskCacheSize is compared with summed File.length values.
		 */
		public int memCacheSize;	// in kilobytes
		public long diskCacheSize;	// in bytes

		public ImageCacheParams(Context context, String uniqueName) {
			this.uniqueName = uniqueName;
			this.diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}
	}

	private ImageCacheParams params;
	private LruCache<String, Bitmap> memoryCache;

	private ImageCache(ImageCacheParams params) {
		this.params = params;
		memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Kilobytes rounded down, plus one, so no bitmap counts as zero. A 100×100
				// ARGB_8888 bitmap has 400-byte rows, or 40000 bytes, and counts as 40.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024 + 1;
			}
		};
	}

	/**
	 * The cache kept under this params' uniqueName in fm, made and retained on first use. Each
	 * type has its own tag, so two fetchers of one activity never share or close each other's.
	 */
	public static ImageCache getInstance(FragmentManager fm, ImageCacheParams params) {
		String tag = TAG + params.uniqueName;
		RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = new RetainFragment();
			// commitAllowingStateLoss lets this run even after the activity has saved its state.
			fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
		}
		// Params matter only the first time. Later calls get the existing cache, whatever params
		// they pass.
		if (fragment.cache == null) {
			fragment.cache = new ImageCache(params);
		}
		return fragment.cache;
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return memoryCache.get(url);
	}

	public void addBitmapToMemCache(String url, Bitmap bitmap) {
		memoryCache.put(url, bitmap);
	}

	/**
	 * The file the image of url is (or will be) kept in. Reading it marks it recently used.
	 */
	public File getDiskCacheFile(String url) {
		params.diskCacheDir.mkdirs();
		File file = new File(params.diskCacheDir, hashKeyForUrl(url));
		if (file.exists()) {
			// Updating the modification time on each lookup is what turns flush's oldest-first
			// order into a least-recently-used order.
			file.setLastModified(System.currentTimeMillis());
		}
		return file;
	}

	/**
	 * Deletes the least recently used files until the folder fits diskCacheSize.
	 */
	public void flush() {
		File[] files = params.diskCacheDir.listFiles();
		if (files == null) {
			return;
		}
		long size = 0;
		for (File f : files) {
			size += f.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
			}
		});
		// Example: files of 4, 3 and 5 MB, oldest first, with a 10 MB limit. The total of 12 MB is
		// over, so the 4 MB file goes; 8 MB fits and the loop stops.
		for (int i = 0; i < files.length && size > params.diskCacheSize; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}

	/**
	 * The disk cache is a plain folder with nothing held open, so closing only trims it.
	 */
	public void close() {
		flush();
	}

	private static String hashKeyForUrl(String url) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Signum 1 reads the digest bytes as a positive number. Its hex form drops leading
			// zeros, so names can be shorter than 32 characters.
			return new BigInteger(1, digest.digest(url.getBytes())).toString(16);
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(url.hashCode());
		}
	}

	public static class RetainFragment extends Fragment {
		ImageCache cache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retaining keeps this fragment, and its cache field with it, across activity
			// re-creation.
			setRetainInstance(true);
		}
	}
}
