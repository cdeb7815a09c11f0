/*
 * Holds app-wide constants for the photo filter screens: activity request and result codes, share
 * captions and email text, user messages, intent extra keys, storage folder and file names, and
 * the enums listing the frames and filters. There is no state or behaviour here. ImageUtil reads
 * the folder and file names, and ImageShareFacebookActivity reads the Facebook caption.
 */
package com.garraren.torydaily.photofilter.utils;

public class Global {
	
	/**
	 * Its value differs from every other request or result code in this class.
	 */
	public static final int CREATE_COMBINED_IMAGE = 1670;
	
	/**
	 * Gallery codes sit at 200 and 300, sharing codes at 110 to 113 and 130 to 132, and email at
	 * 400, so no two codes here share a value.
	 */
	public static final int PICK_EXISTING_PHOTO_RESULT_CODE = 200;
	public static final int PICK_PHOTO_FROM_GALLERY_REQUEST_CODE = 300;
	public static final int FB_PHOTO_UPLOAD_REQUEST_CODE = 110;
	public static final int TWITTER_PHOTO_UPLOAD_REQUEST_CODE = 130;
	/**
	 * Facebook results are 111 to 113 and Twitter results 131 and 132, just above their request
	 * codes 110 and 130.
	 */
	public static final int FB_PHOTO_UPLOAD_RESULT_SUCCESS_CODE = 111;
	public static final int FB_PHOTO_UPLOAD_RESULT_FAILED_CODE = 112;
	public static final int FB_PHOTO_UPLOAD_RESULT_BODY_MAKING_FAILED_CODE = 113;
	public static final int TWITTER_PHOTO_UPLOAD_RESULT_SUCCESS_CODE = 131;
	public static final int TWITTER_PHOTO_UPLOAD_RESULT_FAILED_CODE = 132;
	//email
	public static final int EMAIL_ACTIVITY_REQUEST_CODE = 400;

	public static final String SHARE_IMAGE_EMAIL_TITLE = "Check Out My Photo Using the Northwind Journal App";
	/**
	 * The body contains HTML line breaks and anchors, so it reads as written only where the email
	 * body is rendered as HTML.
	 */
	public static final String SHARE_IMAGE_EMAIL_BODY = "Northwind Atelier custom filters \u2013 now on the Northwind Journal app.<br/><br/>Download the free app for iOS.<br/><a href='https://itunes.apple.com/us/app/northwind-journal/id000000000'>https://itunes.apple.com/us/app/northwind-journal/id000000000</a><br/><br/>Download the free app for Android.<br/><a href='https://play.google.com/store/apps/details?id=com.example.northwindjournal'>https://play.google.com/store/apps/details?id=com.example.northwindjournal</a>";
	public static final String SHARE_IMAGE_TEXT_TWITTER = "Custom @northwindatelier filters \u2013 now on the Northwind Journal app.";
	/**
	 * Default caption in ImageShareFacebookActivity, whose counter starts at 140 minus this text's
	 * length.
	 */
	public static final String SHARE_IMAGE_TEXT_FACEBOOK = "Northwind Atelier custom filters \u2013 now on the Northwind Journal app.";

	public static final String MSG_IMAGE_SAVED_TO_GALLERY = "Your image was saved to your image gallery.";
	
	/**
	 * Intent extra keys: the sending and the receiving screen must use the same constant, and the
	 * key is this exact string.
	 */
	public static final String ACTIVITY_EXTRA_SELECTED_FRAME = "activity_extra_selected_frame";
	public static final String ACTIVITY_EXTRA_SELECTED_GALLERY_IMAGE_STR = "activity_extra_selected_gallery_image_uri";

	public static final String MSG_CAMERA_INITIALIZE_FAILED_TITLE = "Feature Unavailable";
	public static final String MSG_CAMERA_INITIALIZE_FAILED_MSG = "This feature is unavailable because we didn't find a camera on your device.";
	public static final String MSG_CAMERA_INITIALIZE_FAILED_CANCEL_BTN = "OK";
	public static final String MSG_CAMERA_STOPED_WORKIN_TITLE = "Unknown error occured";
	public static final String MSG_CAMERA_STOPED_WORKIN_MSG = "Please try again later.";
	public static final String MSG_CAMERA_STOPED_WORKIN_CANCEL_BTN = "OK";
	
	/**
	 * ImageUtil creates this folder at the root of external storage and writes public images
	 * straight into it.
	 */
	public static final String APP_FOLDER_NAME = "Northwind Journal";
	/**
	 * The leading dot hides the folder in file listings, and ImageUtil also puts a .nomedia file
	 * inside so the media scanner skips private images.
	 */
	public static final String APP_DATA_FOLDER_NAME = ".app_data";
	public static final String CAPTURED_IMAGE_SAVE_NAME = "tdpf_captured_image.png";
	/**
	 * These filtered and framed names have no extension, unlike CAPTURED_IMAGE_SAVE_NAME, and
	 * ImageUtil uses a name exactly as given. FILTERED_IMAGE_SAVE_NAME_BLANK is the captured image
	 * name without ".png".
	 */
	public static final String FILTERED_IMAGE_SAVE_NAME_BLACKANDWHITE = "tdpf_filtered_image_black_and_white";
	public static final String FILTERED_IMAGE_SAVE_NAME_THIRTYFIVEMM = "tdpf_filtered_image_35m";
	public static final String FILTERED_IMAGE_SAVE_NAME_SIXTYS = "tdpf_filtered_image_60s";
	public static final String FILTERED_IMAGE_SAVE_NAME_SEVENTYS = "tdpf_filtered_image_70s";
	public static final String FILTERED_IMAGE_SAVE_NAME_BLANK = "tdpf_captured_image";
	public static final String FRAMED_IMAGE_SAVE_NAME_BLANK = "tdpf_framed_image_blank";
	public static final String FRAMED_IMAGE_SAVE_NAME_FLORAL = "tdpf_framed_image_floral";
	public static final String FRAMED_IMAGE_SAVE_NAME_ORANGE = "tdpf_framed_image_orange";
	public static final String FRAMED_IMAGE_SAVE_NAME_WHITE = "tdpf_framed_image_white";
	/**
	 * ImageUtil.getProcessedImage puts this file in the hidden data folder, not the public one.
	 */
	public static final String PROCESSED_IMAGE_SAVE_NAME = "Northwind_Journal_Custom_Filter.png";
	
	
	
	/**
	 * Frame choices; only four of them have save-name constants above.
	 */
	public enum Frame
	{
		NO_FRAME,
		ORANGE_FRAME,
		PINK_FRAME,
		WHITE_FRAME,
		FLORAL_FRAME,
		MADURA_FRAME,
		GOLD_FRAME,
		DEVINE_FRAME, 
		STRIPE_FRAME, 
		FOXY_FRAME
	}
	
	public enum Filter{
		NO_FILTER,
		THIRTYFIVEm_FILTER,
		SIXTYs_FILTER, 
		SEVENTYs_FILTER, 
		BLACKANDWHITE_FILTER,
	}
	
}
