/*
 * Binds image URLs to ImageViews in three steps. First comes a synchronous memory-cache hit.
 * Otherwise an AsyncTask on the thread pool takes the disk file or downloads it, decodes it
 * subsampled and adds it to the memory cache, and the result is shown on the main thread. The
 * tasks map is touched only from loadImage and onPostExecute, which run on the main thread; it
 * tracks the single pending load per view so a stale result is dropped. addImageCache must run
 * before loadImage, flushCache or closeCache, since they all use imageCache.
 */
package com.garraren.torydaily.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.HashMap;

/**
 * Loads image URLs into ImageViews off the main thread: from the memory cache at once, else from
 * the disk cache or a plain HTTP GET (kept in the disk cache), decoded down to about imageSize
 * pixels. A new load into an ImageView cancels the one it had.
 */
public class ImageFetcher {
	private static final String TAG = "ImageFetcher";
	/**
	 * Fade length in milliseconds. TIMEOUT is both the connect limit and the read limit, in
	 * milliseconds.
	 */
	private static final int FADE_IN_TIME = 200;
	private static final int TIMEOUT = 15000;

	private Resources resources;
	private int imageSize;
	private ImageCache imageCache;
	private boolean fadeIn;
	private boolean exitTasksEarly;
	/**
	 * Keyed by view, so a reused view such as a list row has at most one pending load.
	 */
	private Map<ImageView, LoadTask> tasks = new HashMap<ImageView, LoadTask>();

	/**
	 * imageSize: bitmaps are halved while both sides stay at least this size
	 * (Integer.MAX_VALUE keeps the full size).
	 */
	public ImageFetcher(Context context, int imageSize) {
		this.resources = context.getResources();
		this.imageSize = imageSize;
	}

	public void addImageCache(FragmentManager fm, ImageCache.ImageCacheParams cacheParams) {
		imageCache = ImageCache.getInstance(fm, cacheParams);
	}

	public void setImageFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	/**
	 * While true, loads in flight end without fetching or showing their image.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
	}

	public void flushCache() {
		imageCache.flush();
	}

	public void closeCache() {
		imageCache.close();
	}

	/**
	 * A null url only clears the view.
	 */
	public void loadImage(String url, ImageView imageView) {
		LoadTask previous = tasks.remove(imageView);
		if (previous != null) {
			// cancel(false) does not interrupt a download already running, and the task checks
			// isCancelled only before it starts. A cancelled task's onPostExecute is not called,
			// so its result is never shown.
			previous.cancel(false);
		}
		Bitmap bitmap = (url == null) ? null : imageCache.getBitmapFromMemCache(url);
		if (bitmap != null) {
			imageView.setImageDrawable(new BitmapDrawable(resources, bitmap));
		} else {
			// Clearing first keeps a reused view from showing its old image while the new one
			// loads.
			imageView.setImageDrawable(null);
			if (url != null) {
				LoadTask task = new LoadTask(url, imageView);
				tasks.put(imageView, task);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private String url;
		private ImageView imageView;

		LoadTask(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (isCancelled() || exitTasksEarly) {
				return null;
			}
			// An existing file skips the network. A fresh download lands in the same file for next
			// time.
			File file = imageCache.getDiskCacheFile(url);
			if (!file.exists() && !download(url, file)) {
				return null;
			}
			Bitmap bitmap = decodeFile(file.getPath());
			if (bitmap != null) {
				imageCache.addBitmapToMemCache(url, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Another loadImage for this view has replaced or removed this task. Its bitmap is
			// already in the memory cache but is not shown here.
			if (tasks.get(imageView) != this) {
				return;
			}
			tasks.remove(imageView);
			if (bitmap == null || exitTasksEarly) {
				return;
			}
			Drawable drawable = new BitmapDrawable(resources, bitmap);
			if (fadeIn) {
				TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
						new ColorDrawable(Color.TRANSPARENT), drawable });
				imageView.setImageDrawable(transition);
				transition.startTransition(FADE_IN_TIME);
			} else {
				imageView.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * GETs url into file (through a temporary file, so a broken download leaves nothing).
	 */
	private boolean download(String url, File file) {
		HttpURLConnection connection = null;
		File tmp = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "HTTP " + connection.getResponseCode() + " for " + url);
				return false;
			}
			// The temporary file sits in the target's own folder, so renameTo stays on one file
			// system.
			tmp = File.createTempFile("download", ".tmp", file.getParentFile());
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			// After a successful rename, tmp no longer names a file, so the delete in finally
			// removes only a partial download.
			return tmp.renameTo(file);
		} catch (IOException e) {
			Log.w(TAG, "Cannot load " + url, e);
			return false;
		} finally {
			if (tmp != null) {
				tmp.delete();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Bitmap decodeFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles the sample size while the next halving still keeps both sides at least
		// imageSize. Example: 1600×1200 with imageSize 300 reaches 4, giving 400×300, and stops
		// there because 8 would give 200×150.
		while (options.outWidth / (sampleSize * 2) >= imageSize
				&& options.outHeight / (sampleSize * 2) >= imageSize) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
