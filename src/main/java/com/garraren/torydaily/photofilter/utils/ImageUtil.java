/*
 * Manages the app's image files on external storage: a public folder named by
 * Global.APP_FOLDER_NAME and a hidden data subfolder inside it, marked with .nomedia. Every
 * accessor goes through the folder helpers, which create any missing folder on demand, so callers
 * never set them up first. saveImage writes a bitmap as PNG to either folder and notifies the
 * media scanner. The other methods look up, load or delete files by name in the data folder.
 */
package com.garraren.torydaily.photofilter.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

public class ImageUtil {
	
	private static File getAppFolder(String fName){
		File _Dir = Environment.getExternalStorageDirectory();
		File _dirFiles = new File(_Dir, fName);
		// Creates only this one level with mkdir. If that fails, the File is still returned, and a
		// later write into it fails inside saveImage's catch.
		if (!_dirFiles.exists() || !_dirFiles.isDirectory()) {
			try {
				_dirFiles.mkdir();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return _dirFiles; 
	}
	
	private static File getAppDataFolder(String fName) {
		
		File _dir = getAppFolder(fName);
		File _DirFiles = new File(_dir, Global.APP_DATA_FOLDER_NAME);

		if (!_DirFiles.exists() || !_DirFiles.isDirectory()) {
			try {
				_DirFiles.mkdir();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// The empty .nomedia file tells the media scanner to skip this folder, keeping private
		// images out of the gallery. It is recreated on any call that finds it missing.
		File nomediafile = new File(_DirFiles, ".nomedia");

		if (!nomediafile.exists() || !nomediafile.isFile()) {
			try {
				 nomediafile.createNewFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return _DirFiles; 		
	}

	private static void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        // Children are deleted before their parent, because delete removes a directory only
	        // when it is empty.
	        for (File child : fileOrDirectory.listFiles()) {
	            deleteRecursive(child);
	        }
	    }

	    fileOrDirectory.delete();
	}

	private static void scanPhoto(String imageFileName, Context context) {
		MediaScannerConnection.scanFile(context,
				new String[] { imageFileName }, null,
				null);
	}

	public static File getCapturedImage() {
		return new File(getAppDataFolder(Global.APP_FOLDER_NAME), Global.CAPTURED_IMAGE_SAVE_NAME);
	}

	public static URI getCapturedImageUri() {
		return getCapturedImage().toURI();
	}

	public static File getProcessedImage() {
		return new File(getAppDataFolder(Global.APP_FOLDER_NAME), Global.PROCESSED_IMAGE_SAVE_NAME);
	}

	public static URI getProcessedImageUri() {
		return getProcessedImage().toURI();
	}

	/**
	 * Skips null and already recycled bitmaps, so calling it twice on the same bitmap is harmless.
	 */
	public static void disposeBitmap(Bitmap bmp){
		if (bmp != null && !bmp.isRecycled()){
			bmp.recycle(); 
		}
	}
	
	/**
	 * Returns false if the image could not be written.
	 */
	public static boolean saveImage(Bitmap bmp, Context context, String fileName, boolean shouldDisposeBmp, boolean isPrivate){
		
		File imageFile;

		if (isPrivate) {
			imageFile = new File(getAppDataFolder(Global.APP_FOLDER_NAME), fileName);
		}
		else {
			imageFile = new File(getAppFolder(Global.APP_FOLDER_NAME), fileName);
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(imageFile);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		    scanPhoto(imageFile.toString(), context);
		    if (!isPrivate)
		    	putDataToGallery(context, imageFile);
		    
			// Recycles only after a successful write. If the write throws, the bitmap is left to
			// the caller even when shouldDisposeBmp is true.
			if (shouldDisposeBmp) 
				disposeBitmap(bmp);

		    // Sent for private and public saves alike, after the per-file scan above.
		    context.sendBroadcast(new Intent(
		            Intent.ACTION_MEDIA_MOUNTED,
		            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		    return true;
		} catch (Exception e) {
			e.printStackTrace();
			// The stream is closed on failure too.
			try {
				// out is still null if opening the stream threw, hence the check. Closing a
				// FileOutputStream that is already closed does nothing.
				if (out != null)
					out.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return false;
		} 
	}
	
	public static void putDataToGallery(Context context, File imageFile) {
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    Uri contentUri = Uri.fromFile(imageFile);
	    mediaScanIntent.setData(contentUri);
	    context.sendBroadcast(mediaScanIntent);
	}
	
	
	public static boolean isImageExist(String imageName){
		
		File imageFile = new File(getAppDataFolder(Global.APP_FOLDER_NAME), imageName);
		return imageFile.exists();
	}
	
	public static void removeImage(String imageName) {
		File imageFile = new File(getAppDataFolder(Global.APP_FOLDER_NAME), imageName);
		imageFile.delete();
	}
	
	public static Bitmap getPhoto(String fName){
		File imageFile = new File(getAppDataFolder(Global.APP_FOLDER_NAME), fName);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// decodeFile returns null when the file is missing or cannot be decoded. ARGB_8888 keeps 8
		// bits per channel, alpha included.
		Bitmap bitmap = BitmapFactory.decodeFile(imageFile.toString(),options);
		return bitmap; 
	}
	
	public static void removeAppDirectory(){
		// getAppDataFolder first recreates the data folder and its .nomedia if missing, and then
		// the whole data folder is deleted. The public app folder and the images in it stay.
		deleteRecursive(getAppDataFolder(Global.APP_FOLDER_NAME));
	}
}
