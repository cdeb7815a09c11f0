/*
 * Application singleton that starts analytics and Urban Airship push when the process starts, and
 * registers IntentReceiver for push intents. It builds the shared ToryDailyModel that activities
 * reach through getModel, and it holds the photo flow's bitmaps between screens. Each bitmap
 * setter recycles the bitmap it held before and stores its own copy of the argument, so the caller
 * still owns the bitmap it passed in.
 */
package com.garraren.torydaily;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.analytics.tracking.android.EasyTracker;
import com.garraren.torydaily.gcm.ua.IntentReceiver;
import com.garraren.torydaily.model.ToryDailyModel;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.Date;

public class ToryDailyApp extends Application {
	
	/**
	 * Set in onCreate; getAppContext returns null before that.
	 */
	private static Context context;
	private ToryDailyModel model;
	private Bitmap capturedPhoto;
	private Bitmap filterdPhoto;
	private Bitmap framedPhoto;
	private String imageSaveName;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Initialize EasyTracker for GA
		EasyTracker.getInstance().setContext(this.getApplicationContext());

		// Initialize Urban Airship
		AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
		// takeOff must come before any PushManager call, as Urban Airship requires.
		UAirship.takeOff(this, options);
		
		PushManager.enablePush();
		PushManager.shared().setIntentReceiver(IntentReceiver.class);
		
		context = getApplicationContext();
		
		model = new ToryDailyModel(this);
	}
	public ToryDailyModel getModel() {
		return model;
	}  
	
	public static Context getAppContext() {
		return ToryDailyApp.context;
    }

	public Bitmap getCapturedPhoto() {
		return capturedPhoto;
	}

	/**
	 * The argument must be non-null. The previous bitmap is recycled first, so any reference that
	 * getCapturedPhoto handed out earlier becomes unusable.
	 */
	public void setCapturedPhoto(Bitmap capturedPhoto) {
		if ( (this.capturedPhoto != null) && ! this.capturedPhoto.isRecycled() ) {
			this.capturedPhoto.recycle();
			this.capturedPhoto = null;
		}
		
		// The copy keeps the source's config and mutability, so the caller may recycle its own
		// bitmap afterwards.
		this.capturedPhoto = capturedPhoto.copy(capturedPhoto.getConfig(), capturedPhoto.isMutable());
	}

	public Bitmap getFilterdPhoto() {
		return filterdPhoto;
	}

	public void setFilterdPhoto(Bitmap filterdPhoto) {
		if ( (this.filterdPhoto != null) && ! this.filterdPhoto.isRecycled() ) {
			this.filterdPhoto.recycle();
			this.filterdPhoto = null;
		}
		
		this.filterdPhoto = filterdPhoto.copy(filterdPhoto.getConfig(), filterdPhoto.isMutable());
	}

	public Bitmap getFramedPhoto() {
		return framedPhoto;
	}

	public void setFramedPhoto(Bitmap framedPhoto) {
		if ( (this.framedPhoto != null) && ! this.framedPhoto.isRecycled() ) {
			this.framedPhoto.recycle();
			this.framedPhoto = null;
		}
		
		this.framedPhoto = framedPhoto.copy(framedPhoto.getConfig(), framedPhoto.isMutable());
	}

	public String getImageSaveName() {
		return imageSaveName;
	}

	/**
	 * Builds a fresh name from the current time in milliseconds; a time of 1000 gives
	 * "tory_daily_1000.png". getImageSaveName returns null until this has been called.
	 */
	public void setImageSaveName() {
		imageSaveName = "tory_daily_" + String.valueOf(new Date().getTime()) + ".png";
	}
	
	
}
