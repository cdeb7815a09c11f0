/*
 * Lets the user edit a prefilled message and post it through TwitterConnect's shared client,
 * either as text alone or together with the processed image. In onCreate the UPDATE_TYPE extra
 * picks the mode, and the post button calls sharePost or uploadPhoto only when the URL-adjusted
 * length fits the limit. Both paths run the network call in an AsyncTask and lock the input behind
 * the progress bar meanwhile. On success they broadcast the matching event to this package and
 * close; on failure they show a toast and leave the screen open.
 */
package com.garraren.torydaily.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garraren.torydaily.photofilter.utils.ImageUtil;
import com.garraren.torydaily.support.AlertManager;
import com.vellazo.torydaily.R;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Implements a modal view for composing Twitter status updates.
 */
public class TwitterStatusUpdateActivity extends Activity 
{
	/**
	 * Extra holding the initial text; a missing value is shown as an empty field.
	 */
	public static final String STATUS_UPDATE_EDITABLE_TEXT = "STATUS_UPDATE_EDITABLE_TEXT";
	public static final String STATUS_UPDATE_EVENT = "STATUS_UPDATE_EVENT";
	public static final String UPDATE_STATUS = "UPDATE_STATUS";
	/**
	 * Result codes for the plain status flow, sent in UPDATE_STATUS with a STATUS_UPDATE_EVENT
	 * broadcast.
	 */
	public static final int UPDATE_STATUS_SUCCESS = 1;
	public static final int UPDATE_STATUS_FAILED = 2;
	public static final int UPDATE_STATUS_CANCELLED = 3;

	public static final String IMAGE_UPLOAD_EVENT = "IMAGE_UPLOAD_EVENT";
	public static final String UPLOAD_STATUS = "UPLOAD_STATUS";

	public static final String UPDATE_TYPE = "UPDATE_TYPE";
	/**
	 * Values for the UPDATE_TYPE extra; any value other than UPDATE_TYPE_STATUS makes the post
	 * button upload the image.
	 */
	public static final int UPDATE_TYPE_STATUS = 0x0A;
	public static final int UPDATE_TYPE_IMAGE = 0x0B;

	/**
	 * Upload codes use 4 to 6, keeping them distinct from the status update codes.
	 */
	public static final int UPLOAD_STATUS_SUCCESS = 4;
	public static final int UPLOAD_STATUS_FAILED = 5;
	public static final int UPLOAD_STATUS_CANCELLED = 6;

	
	/**
	 * Applied to the URL-adjusted length from getModifiedCharCount, not to the raw text length.
	 */
	private static final int TWITTER_MESSAGE_CHAR_COUNT = 140;
	
	// Number of characters a URL counts for once shortened to a t.co link
	private static final int TWITTER_SHORT_URL_LENGTH = 20;
	
	private EditText customMessageEditText;
	private TextView characterCountTextView;
	private Button postButton;
	private ProgressBar progressBar;

	private URLDetection urlDetector;

	private int updateType = UPDATE_TYPE_STATUS;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_status_update);
		
		urlDetector = new URLDetection();
		
		characterCountTextView = (TextView) findViewById(R.id.characters_textview);
		
		customMessageEditText = (EditText) findViewById(R.id.status_edittext);
		String editableText = getIntent().getExtras().getString(STATUS_UPDATE_EDITABLE_TEXT);
		customMessageEditText.setText(getEmptyIfNull(editableText));

		updateType = getIntent().getExtras().getInt(UPDATE_TYPE, UPDATE_TYPE_STATUS);
		// Recomputes the counter on every edit; the explicit call after registration covers the
		// prefilled text, which setText applied before this listener existed.
		customMessageEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateRemainingCharacterCount();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		updateRemainingCharacterCount();
		
		postButton = (Button) findViewById(R.id.post_button);
		postButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Uses the same adjusted count as the on-screen counter, so posting is refused
				// exactly when the counter shows a negative number.
				if (getModifiedCharCount() > getMaxCharCount()) 
				{
					String errorMessage = String.format(Locale.US, "Twitter messages can only be up to %d characters long.", TWITTER_MESSAGE_CHAR_COUNT);

					AlertManager.showAlert(TwitterStatusUpdateActivity.this, null, errorMessage,
							"OK", null, null, null);
				} 
				else
				{
					if(updateType == UPDATE_TYPE_STATUS){
						sharePost();
					} else {
						uploadPhoto();
					}

				}
			}
		});
		
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
	}
	
	private String getEmptyIfNull(String input) {
		return ((input == null) ? "" : input);
	}
	
	private void updateRemainingCharacterCount()
	{
		// Example: 150 characters containing one 40-character URL count as 150 - 40 + 20 = 130,
		// leaving 10.
		int remainingCharCount = getMaxCharCount() - getModifiedCharCount();
		characterCountTextView.setText(Integer.toString(remainingCharCount));
		
		if (remainingCharCount >= 0) 
		{
			characterCountTextView.setTextColor(Color.BLACK);
		}
		else
		{
			characterCountTextView.setTextColor(Color.RED);
		}
	}
	
	private int getMaxCharCount()
	{
		return TWITTER_MESSAGE_CHAR_COUNT;
	}
	
	/**
	 * Returns the message length with each detected URL counted as its shortened (t.co) length.
	 */
	private int getModifiedCharCount()
	{
		String message = customMessageEditText.getText().toString();
		int messageCount = message.length();
		
		// Modify message length based on detected URLs
		List<URLDetection.Entity> urls = urlDetector.extractURLsWithIndices(message);
		for (URLDetection.Entity url : urls)
		{
			// Each URL's span, end minus start, is replaced by the fixed short length, so a
			// 12-character URL raises the count by 8 rather than lowering it.
			messageCount = messageCount - (url.getEnd() - url.getStart()) + TWITTER_SHORT_URL_LENGTH;
		}
		
		return messageCount;
	}
	
	private void sharePost()
	{
		// Get the message the user posted
		EditText twitterMessageEditText = (EditText)findViewById(R.id.status_edittext);
		// Read on the UI thread and captured as final so the background task never touches the
		// view.
		final String twitterMessage = twitterMessageEditText.getText().toString();
		
		showProgressBar(true);
		
		// Make the Twitter status update call in the background
		AsyncTask<Integer, Integer, twitter4j.Status> task = new AsyncTask<Integer, Integer, twitter4j.Status>()
		{
			@Override
			protected twitter4j.Status doInBackground(Integer... params) 
			{
				Twitter twitter = TwitterConnect.getSharedInstance().getTwitterInstance();
				twitter4j.Status status = null;
				try 
				{
					// A TwitterException leaves status null, which onPostExecute treats as
					// failure.
					status = twitter.updateStatus(twitterMessage);
				}
				catch (TwitterException e)
				{
					e.printStackTrace();
				}

				return status;
			}
			
			@Override
			protected void onPostExecute(twitter4j.Status result) 
			{
				showProgressBar(false);
				
				// Once complete broadcast the post status (and display error msg if failed)
				if (result != null)
				{
					Intent intent = new Intent(STATUS_UPDATE_EVENT);
					intent.setPackage(getPackageName());
					intent.putExtra(UPDATE_STATUS, UPDATE_STATUS_SUCCESS);
					sendBroadcast(intent);

					// Closes only after success; on failure showProgressBar(false) has re-enabled
					// input, so the user can edit and retry.
					finish();
				}
				else
				{
					Toast toast = Toast.makeText(TwitterStatusUpdateActivity.this, "Post failed", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		};
		task.execute(0);
		
		// Runs right after the task is queued, while the post is still in progress.
		hideKeyboard();
	}


	/**
	 * Posts the message together with the processed image, if there is one.
	 */
	private void uploadPhoto()
	{
		// Get the message the user posted
		EditText twitterMessageEditText = (EditText)findViewById(R.id.status_edittext);
		final String twitterMessage = twitterMessageEditText.getText().toString();

		showProgressBar(true);

		// Make the Twitter status update call in the background
		AsyncTask<Integer, Integer, twitter4j.Status> task = new AsyncTask<Integer, Integer, twitter4j.Status>()
		{
			@Override
			protected twitter4j.Status doInBackground(Integer... params)
			{
				Twitter twitter = TwitterConnect.getSharedInstance().getTwitterInstance();
				twitter4j.Status status = null;
				try
				{
					StatusUpdate statusUpdate = new StatusUpdate(twitterMessage);
					// File(URI) accepts only an absolute file: URI.
					URI imageUri = ImageUtil.getProcessedImageUri();
					// With no processed image URI the status goes out as text only and is still
					// reported through IMAGE_UPLOAD_EVENT.
					if(imageUri != null){
						statusUpdate.setMedia(new File(imageUri));
					}
					status = twitter.updateStatus(statusUpdate);

				}
				catch (TwitterException e)
				{
					e.printStackTrace();
				}

				return status;
			}

			@Override
			protected void onPostExecute(twitter4j.Status result)
			{
				showProgressBar(false);

				// Once complete broadcast the post status (and display error msg if failed)
				if (result != null)
				{
					Intent intent = new Intent(IMAGE_UPLOAD_EVENT);
					intent.setPackage(getPackageName());
					intent.putExtra(UPLOAD_STATUS, UPLOAD_STATUS_SUCCESS);
					sendBroadcast(intent);

					finish();
				}
				else
				{
					Toast toast = Toast.makeText(TwitterStatusUpdateActivity.this, "Post failed", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		};
		task.execute(0);

		hideKeyboard();
	}

	private void showProgressBar(boolean show)
	{
		progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		// Disabling the field and the button while a request runs keeps a second post from
		// starting before the first finishes.
		customMessageEditText.setEnabled(!show);
		postButton.setEnabled(!show);
	}
	
	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Uses the edit text's window token, so it hides the keyboard opened for that field.
		imm.hideSoftInputFromWindow(customMessageEditText.getWindowToken(), 0);
	}
}
