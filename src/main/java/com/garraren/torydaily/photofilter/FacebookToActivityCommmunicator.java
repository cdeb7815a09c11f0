package com.garraren.torydaily.photofilter;

/**
 * A custom class interface that handles the Facebook 
 * upload authentication.
 * 
 *
 */
public interface FacebookToActivityCommmunicator {
	
	public void authenticatedForPhotoUplod();
	public void authenticateFailedForPhotoUpload();
	/**
	 * Reports the upload outcome, with a message for a failed upload.
	 */
	public void photoUploadFinished(boolean upLoadSuccessful, String uploadFailedMessage);
}
