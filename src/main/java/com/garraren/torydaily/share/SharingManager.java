/*
 * Shows share popups anchored to the bottom of the screen and runs the channel the user picks:
 * email, Facebook or Twitter for content, plus Instagram for images. shareContent and shareImage
 * store the calling activity and build a SharingTask. The SharingTask inflates the popup and sends
 * each button click to this class's helpers, dismissing the popup after the helper starts.
 * Uploading an image to Facebook takes two steps. First, authenticateFacebookForImageUpload opens
 * a session or asks for publish permission, and the result is reported through call to the
 * activity cast as FacebookToActivityCommmunicator. Second, shareImageOnFacebook posts the framed
 * photo only when that permission is present. Most actions also log an EasyTracker event.
 */
package com.garraren.torydaily.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.photofilter.FacebookToActivityCommmunicator;
import com.garraren.torydaily.photofilter.utils.ImageUtil;
import com.vellazo.torydaily.R;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Manages all the shares for the whole app
 */
public class SharingManager implements Session.StatusCallback {
	
	/**
	 * The latest activity passed in. Session opening and permission requests use it, and it is
	 * cast to the communicator.
	 */
	private Activity mActivity;
	/**
	 * Set only by shareImage and shareImageOnFacebook. authenticateFacebookForImageUpload and call
	 * report through it, so one of those two must run before them.
	 */
	private FacebookToActivityCommmunicator mCommunicator;
	
	/**
	 * Only shareContent records its task here. hidePopUp therefore reaches content popups, not
	 * image popups.
	 */
	private SharingTask currentShareTask;
	
	//Methods
	
	/**
	 * Hides an open window (if exists).
	 */
	public void hidePopUp() {
		if (currentShareTask != null) {
			try {
				currentShareTask.popUp.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens a share pane for the given content.
	 * 
	 * @param content			Content to publish.
	 * @param activity			Activity.
	 * @param parentView		View the popup is shown on.
	 * @param showRichEmail - Whether the content body is included in the email
	 */
    public SharingTask shareContent(final ToryDailyContent content, 
    		final Activity activity, final View parentView, boolean showRichEmail) {
    	// For Facebook authentication.
        this.mActivity = activity;
        
    	// A popup still showing from an earlier share is dismissed before its task is replaced.
    	hidePopUp();
    	SharingTask shareTask = new SharingTask(activity, content, parentView, showRichEmail);
    	this.currentShareTask = shareTask;
    	shareTask.performShare();
    	
    	return shareTask;
    }
    
    /**
     * Opens a share pane for the given image.
     * 
     * @param activity			Activity.
     * @param parentView		View the popup is shown on.
     */
    public SharingTask shareImage(final Activity activity, final View parentView) {
    	// For Facebook authentication.
    	this.mActivity = activity;
    	// The cast throws ClassCastException if the activity does not implement
    	// FacebookToActivityCommmunicator.
    	this.mCommunicator = (FacebookToActivityCommmunicator) mActivity;
    	
    	SharingTask shareTask = new SharingTask(activity, parentView);
    	shareTask.performImageShare();
    	
    	return shareTask;
    }
    
    //Internal classes
    
    /**
     * Class that handles displaying and processing the share popup.
     */
    public class SharingTask {
    	private Activity activity;
    	/**
    	 * Stays null in tasks built for images. The image-share branches of the click listener
    	 * never read it.
    	 */
    	private ToryDailyContent content;
    	private View parentView;
    	/**
    	 * Created by performShare or performImageShare. dismiss and isShowing need one of those to
    	 * have run first.
    	 */
    	private PopupWindow popUp;
    	private boolean withBody;
        
        public SharingTask(Activity activity, ToryDailyContent content, final View parentView, boolean withBody) {
        	this.activity = activity;
        	this.content = content;
        	this.parentView = parentView;
        	this.withBody = withBody;
        }
        
        public SharingTask(Activity activity, final View parentView) {
        	this.activity = activity;
        	this.parentView = parentView;
        }
        
        public void dismiss(){
        	popUp.dismiss();
        }
        
        public boolean isShowing() {
        	return popUp.isShowing();
        }
        
        /**
         * A task that is reused first closes its own earlier popup, so only one popup per task is
         * on screen.
         */
        public void performShare() {
            if (popUp!=null && popUp.isShowing())
            {
            	popUp.dismiss();
            }
           
            View mView = activity.getLayoutInflater().inflate(R.layout.popup_share, null);
            
            Button emailBtn = (Button)mView.findViewById(R.id.emailBtn);
            emailBtn.setOnClickListener(clickListner);
            
            Button fbBtn = (Button)mView.findViewById(R.id.fbBtn);
            fbBtn.setOnClickListener(clickListner);
            
            Button twitterBtn = (Button) mView.findViewById(R.id.twitterBtn);
            twitterBtn.setOnClickListener(clickListner);
            
            Button cancelBtn = (Button)mView.findViewById(R.id.cancelBtn);
            cancelBtn.setOnClickListener(clickListner);
            
            // Full width, height from content, and not focusable.
            popUp = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            
            // Pinned with no offset to the bottom edge of the window that holds parentView.
            popUp.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
        }
        
        public void performImageShare() {
        	if (popUp!=null && popUp.isShowing())
            {
            	popUp.dismiss();
            }
           
            View mView = activity.getLayoutInflater().inflate(R.layout.popup_image_share, null);
            
            Button emailBtn = (Button)mView.findViewById(R.id.imageShareEmailBtn);
            emailBtn.setOnClickListener(clickListner);
            
            Button fbBtn = (Button)mView.findViewById(R.id.imageShareFbBtn);
            fbBtn.setOnClickListener(clickListner);
            
            Button twitterBtn = (Button) mView.findViewById(R.id.imageShareTwitterBtn);
            twitterBtn.setOnClickListener(clickListner);
            
            Button instagramBtn = (Button) mView.findViewById(R.id.imageShareIntagramBtn);
            instagramBtn.setOnClickListener(clickListner);
            
            Button cancelBtn = (Button)mView.findViewById(R.id.imageShareCancelBtn);
            cancelBtn.setOnClickListener(clickListner);
            
            popUp = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            
            popUp.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
        }
        
        /**
         * One listener serves both layouts and dispatches on the clicked view's id, so content and
         * image buttons share it. The popup is dismissed right after each action starts; the
         * Facebook and Twitter flows then continue asynchronously.
         */
        private View.OnClickListener clickListner = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                if(v.getId() == R.id.cancelBtn)
                {
                    EasyTracker.getTracker().sendEvent("Share", "Cancel", "", -1L);
                    popUp.dismiss();
                }
                else if(v.getId() == R.id.emailBtn)
                {
                	sendEmail(activity, content, withBody);
                    popUp.dismiss();
                }
                else if(v.getId() == R.id.fbBtn)
                {
                    shareOnFacebook(activity,content);
                    popUp.dismiss();
                }
                else if(v.getId() == R.id.twitterBtn)
                {
                    shareOnTwitter(activity, content, false);
                    popUp.dismiss();
                }
                else if(v.getId() == R.id.imageShareCancelBtn)
                {
                    popUp.dismiss();
                }
                else if(v.getId() == R.id.imageShareEmailBtn)
                {
                	sendEmailWithImage(activity);
                    popUp.dismiss();
                }
                else if(v.getId() == R.id.imageShareFbBtn)
                {
                    // Calls the outer manager, whose mCommunicator was set by shareImage before
                    // this popup existed.
                    SharingManager.this.authenticateFacebookForImageUpload();
                    popUp.dismiss();
                }
                else if(v.getId() == R.id.imageShareTwitterBtn)
                {
                	// content is null here, but with imageShare true neither shareOnTwitter nor
                	// showStatusUpdateUI reads it.
                	shareOnTwitter(activity, content, true);
                    popUp.dismiss();
                }
                else if(v.getId() == R.id.imageShareIntagramBtn)
                {
                	sendImageToIntagram(activity);
                    popUp.dismiss();
                }
                
            }
        };
        
    }
    
    /**
     * Handle share with email.
     * 
     * @param content			Content to send.
     */
    private void sendEmail(Activity activity, ToryDailyContent content, boolean withBody) {
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Tory Daily: " + content.title);
        intent.putExtra(Intent.EXTRA_TEXT, 
        		SharingManager.this.emailBodyForContent(activity.getApplicationContext(),content, withBody));
        try {
        	activity.startActivity(intent);
        }catch(ActivityNotFoundException e) {
        	Toast.makeText(activity.getApplicationContext(), 
        			"There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
        // Logged even when no email client was found.
        EasyTracker.getTracker().sendEvent("Share", "Email", content.postId, -1L);
    }
    
   
    /**
     * Handle share with Facebook.
     * 
     * @param content			Content to share.
     */
    private void shareOnFacebook(final Activity activity, final ToryDailyContent content) {
    	
    	// If the active session exists, open the dialog. If not, create session.
        if (Session.getActiveSession() != null 
        	    && !Session.getActiveSession().isClosed()) {
        	this.publishFeedDialog(activity, content);
        } else {
    		// The true flag allows the login UI. Only a callback with an opened session goes on to
    		// the feed dialog; other states end without a message.
    		Session.openActiveSession(activity, true, new Session.StatusCallback() {
        		
    			@Override
            	public void call(Session session, SessionState state, Exception exception) {
                	if (session.isOpened()) {
    	        		SharingManager.this.publishFeedDialog(activity, content);
                	}
            	}
        	});
    	}
    	
    	// Logged when the share starts, before any outcome is known.
    	EasyTracker.getTracker().sendEvent("Share", "Facebook", content.postId, -1L);
    }
    
    /**
     * Handle share with Twitter.
     * 
     * @param content			Content to share.
     */
    private void shareOnTwitter(final Activity activity, final ToryDailyContent content, final boolean imageShare) {
    	TwitterConnect twitter = TwitterConnect.getSharedInstance();
        if (twitter.isLoggedIn()) {
        	// Already logged in: the status UI opens directly, without the login step.
        	this.showStatusUpdateUI(activity, content, imageShare);
        } else {
        	twitter.showLogin(new TwitterConnect.TwitterCallback() {
				
				@Override
				public void statusUpdateCallBack(
						TwitterConnect twitterConnect, int responseCode) {
				}
				
				 @Override
			     public void loginCallBack(TwitterConnect twitterConnect, int responseCode) {
				     // Only STATUS_SUCCESS continues to the status UI. Any other code ends the
				     // flow silently.
				     if (responseCode == STATUS_SUCCESS) {
					     SharingManager.this.showStatusUpdateUI(activity, content, imageShare);
				     }
			     }

				@Override
				public void imageUploadCallBack(TwitterConnect twitterConnect,
						int responseCode) {
				}
		    });
        }
        
        // Content shares log the post id. Image shares log under a separate category with an empty
        // label.
        if (!imageShare) {
	        EasyTracker.getTracker().sendEvent("Share", "Twitter", content.postId, -1L);
        } else {
        	EasyTracker.getTracker().sendEvent("ShareImage", "Twitter", "", -1L);
        }
    }
    
    /* HELPER METHODS */
    
    private void showStatusUpdateUI(final Activity activity, ToryDailyContent content, boolean imageShare) {
    	String message;
    	if (!imageShare) {
    		// The tweet text is the content title, a fixed suffix, and the sharing URL on a second
    		// line.
    		message = String.format(Locale.US, 
    	    		"Tory Daily: %1$s (via Tory Daily App)\n%2$s", 
    	    		content.title, content.sharingURL);
    	} else {
    		message = "Custom @vellazo filters \u2013 now on the Tory Daily app.";
    	}
    	
        // The imageShare flag is passed through. Success arrives on statusUpdateCallBack for text
        // and on imageUploadCallBack for images, and either one shows the same toast.
        TwitterConnect.getSharedInstance().showStatusUpdateUI(message, new TwitterConnect.TwitterCallback() {
		     @Override
		     public void statusUpdateCallBack(TwitterConnect twitterConnect, int responseCode) {
		    	 if (responseCode == STATUS_SUCCESS) {
		              Toast.makeText(activity.getApplicationContext(), "Shared", Toast.LENGTH_SHORT).show();
		         }
		     }
			@Override
			public void loginCallBack(TwitterConnect twitterConnect,
					int responseCode) {
			}
			@Override
			public void imageUploadCallBack(TwitterConnect twitterConnect,
					int responseCode) {
				 if (responseCode == STATUS_SUCCESS) {
		              Toast.makeText(activity.getApplicationContext(), "Shared", Toast.LENGTH_SHORT).show();
		         }
			}
	
    	},imageShare);
    }
    
    /**
     * Publishes a feed dialog for the given content.
     * 
     * @param activity			Activity
     * @param content			Content to publish
     */
    private void publishFeedDialog(final Activity activity, ToryDailyContent content) {
        Bundle params = new Bundle();
        // name and link describe the story. actions carries a JSON array with one object whose
        // name and link come from string resources.
        params.putString("name", String.format(Locale.US,
				"Tory Daily: %1$s %2$s (via Tory Daily App)", 
				content.title, content.sharingURL));
        params.putString("link", content.sharingURL);
        
        String actionText = "Get " + activity.getResources().getString(R.string.fb_app_name);
        String actionLink = activity.getResources().getString(R.string.fb_app_url);
        params.putString("actions", 
        		String.format(Locale.US, 
        				"[{\"name\":\"%1$s\",\"link\":\"%2$s\"}]",
        				actionText,
        				actionLink));
     

        WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(activity,
                Session.getActiveSession(),
                params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                        FacebookException error) {
                        // A null error with a post_id means the story was posted. A null error
                        // without one, or a cancel exception, ends quietly. Any other error shows
                        // a failure toast.
                        if (error == null) {
                            // When the story is posted, report the success.
                            final String postId = values.getString("post_id");
                            if (postId != null) {
                                Toast.makeText(activity.getApplicationContext(),
                                    "Shared",
                                    Toast.LENGTH_SHORT).show();
                            } else {
                                // User clicked the Cancel button
                            }
                        } else if (error instanceof FacebookOperationCanceledException) {
                            // User clicked the "x" button
                        } else {
                            // Generic, ex: network error
                            Toast.makeText(activity.getApplicationContext(), 
                                "Error posting story", 
                                Toast.LENGTH_SHORT).show();
                        }
                    }

                }).build();
        feedDialog.show();
    }
    
    /**
     * Prepares the body for the email sharing option.
     * Returned text is built from HTML so it should be shown in an HTML compatible object.
     * 
     * @param content	Content to be shared.
     * 
     * @return Prepared body.
     */
	private Spanned emailBodyForContent(final Context ctx,  ToryDailyContent content, boolean includeBody) {
		// The body stays empty unless it was asked for and is not null, so the last div is then
		// empty.
		String body = "";
		if (includeBody && content.body != null) {
			body = content.body;
		}
			
		String rawStringBody = String.format(Locale.US, 
				"I saw this and thought you would like it.<br/>"
				+ "<a href='%1$s'>%2$s</a> (via Tory Daily App)<br/>"
				+ "<br/><div>%3$s</div>",
				content.sharingURL, content.title, body);
		// Html.fromHtml turns the markup into styled text, which goes straight into EXTRA_TEXT.
		return Html.fromHtml(rawStringBody);
	}
	
	
    /**
     * An open session without publish_actions triggers a permission request. An open session with
     * it reports success at once. A session that is neither closed nor opened does nothing here. A
     * missing or closed session is opened with this manager as the callback, so call handles the
     * result.
     */
    public void authenticateFacebookForImageUpload(){
    	Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
        	if (session!= null && session.isOpened()) {
        		if(!session.getPermissions().contains("publish_actions")){
        			requestPublishPermission(session);
        		}else{
        			mCommunicator.authenticatedForPhotoUplod();
        		}
        	}
        } else {
    		Session.openActiveSession(mActivity, true, this);
    	}
 	
    }

	@Override
	public void call(Session session, SessionState state, Exception exception) {

		// The else-if groups as (OPENED and has permission) or OPENED_TOKEN_UPDATED. A token
		// update therefore reports success without checking permissions. Every other state, and
		// any exception, reports failure.
		if (session.isOpened() && exception == null) {
			if((state == SessionState.OPENED) && (!session.getPermissions().contains("publish_actions")))
				requestPublishPermission(session);
			else if((state == SessionState.OPENED) 
					&& (session.getPermissions().contains("publish_actions")) 
					|| (state == SessionState.OPENED_TOKEN_UPDATED))
				mCommunicator.authenticatedForPhotoUplod();
			else {
				mCommunicator.authenticateFailedForPhotoUpload();
			}
		}else {
			mCommunicator.authenticateFailedForPhotoUpload();
		}
	}
	
	private void requestPublishPermission(Session session){
		String[] PERMISSION_ARRAY_PUBLISH = new String[] {"publish_actions"};
		List<String> permissionList = Arrays.asList(PERMISSION_ARRAY_PUBLISH);
		// Asks the session for publish_actions, using the stored activity as the request's host.
		session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mActivity, permissionList));
	}

	/**
	 * Sets both fields itself, so it does not depend on an earlier shareImage call. It reads the
	 * active session directly, which needs authentication to have run first.
	 */
	public void shareImageOnFacebook(Activity activity, String title){
		this.mActivity = activity;
		mCommunicator = (FacebookToActivityCommmunicator) mActivity;
		Session session = Session.getActiveSession();
        if (session.isOpened() && session.getPermissions().contains("publish_actions")) {
            postToFbWall(session, title);
        }else {
        	mCommunicator.photoUploadFinished(false, "permission couldn't grant");
        }
	}
	
	private void postToFbWall(Session session, String title)
	{
		// The photo to post comes from the application object, not from the parameters.
		Bitmap bmp = ((ToryDailyApp)mActivity.getApplication()).getFramedPhoto();
		try {
			Bundle parameters = new Bundle();
	        parameters.putParcelable("source", bmp);    
		    parameters.putString("message",title);
		    // POSTs the bitmap and caption to the me/photos graph path. Success needs a graph
		    // object and no error. The activity is told either way through photoUploadFinished.
		    Request request = new Request(Session.getActiveSession(), "me/photos", parameters,
		            HttpMethod.POST, new Request.Callback() {
		               
		                @Override
		                public void onCompleted(Response response) {
		                	if(response.getGraphObject() != null && response.getError() == null){
		                		FacebookToActivityCommmunicator ftac = (FacebookToActivityCommmunicator) mActivity;
		                		ftac.photoUploadFinished(true, "SuccessFully uploaded");
		                	}else{
		                		FacebookToActivityCommmunicator ftac = (FacebookToActivityCommmunicator) mActivity;
		                		ftac.photoUploadFinished(false, 
		                				response.getError().getErrorMessage());
		                	}
		                	
		                }
		            });
		    // The request runs asynchronously, so this method returns before the upload finishes.
		    request.executeAsync();
		   
		} catch (Exception e) {
		}
		
		
		// Logged once the request is queued, whatever the upload result.
		EasyTracker.getTracker().sendEvent("ShareImage", "Facebook", "", -1L);
	}
	
	private void sendEmailWithImage(Activity activity) {
    	// The processed image file is attached through a file URI.
    	Uri pngUri = Uri.fromFile(ImageUtil.getProcessedImage());
    	
    	String rawStringBody = String.format(Locale.US, 
				"Tory Burch custom filters \u2013 now on the Tory Daily app.<br/><br/>"
				+ "Download the free app for iOS.<br/>"
				+ "<a href='https://itunes.apple.com/us/app/tory-daily/id531525679'>https://itunes.apple.com/us/app/tory-daily/id531525679</a><br/><br/>"
				+ "Download the free app for Android.<br/>"
				+ "<a href='https://play.google.com/store/apps/details?id=com.vellazo.torydaily'>https://play.google.com/store/apps/details?id=com.vellazo.torydaily</a>");
    	        
    	// The message/rfc822 type narrows the chooser to mail handlers. NEW_TASK lets the chooser
    	// start in its own task.
    	Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
    	intent.setType("message/rfc822");
    	intent.putExtra(Intent.EXTRA_EMAIL, "");
    	intent.putExtra(Intent.EXTRA_SUBJECT, "Check Out My Photo Using the Tory Daily App");
    	intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(rawStringBody));
    	intent.putExtra(Intent.EXTRA_STREAM, pngUri);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	try {
    		activity.startActivity(Intent.createChooser(intent, "Email:"));
    	}catch(ActivityNotFoundException e) {
    		Toast.makeText(activity.getApplicationContext(), 
    				"There are no email clients installed.", Toast.LENGTH_SHORT).show();
    	}
    	
        EasyTracker.getTracker().sendEvent("ShareImage", "Email", "", -1L);
    }
	
	
	
	private void sendImageToIntagram(Activity activity){
		
		// A non-null launch intent means the app is installed. Otherwise the else branch opens its
		// store listing.
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
		if(null != intent)
		{
		  Intent shareIntent = new Intent();
		  shareIntent.setAction(Intent.ACTION_SEND);                          
		  shareIntent.setPackage("com.instagram.android");                                           
		  String path = ImageUtil.getProcessedImage().getAbsolutePath();   
		  try {
			// insertImage copies the file into the media store and returns a content URI string,
			// which becomes the stream extra. If the file is missing, the exception is printed and
			// the share still starts without an attachment.
			shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), path, "", "")));
		  } catch (FileNotFoundException e) {
			e.printStackTrace();
		  }                    
		  shareIntent.setType("image/jpeg");  
		  activity.startActivity(shareIntent);	
		  EasyTracker.getTracker().sendEvent("ShareImage", "Instagram", "", -1L);
		}
		else
		{
       	 // A market: URI opens the store page for the package.
       	 intent = new Intent(Intent.ACTION_VIEW);
       	 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=com.instagram.android"));
            activity. startActivity(intent);
		}
	}
	
	
}
