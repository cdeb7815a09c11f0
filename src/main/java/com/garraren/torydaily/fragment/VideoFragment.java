/*
 * Shows a video post: onCreateView inflates the page, registers a receiver for the activity's full
 * screen and page-selected broadcasts, and calls setContent to build either a VideoView or a
 * WebView in the video frame. Full screen moves the player view into the activity's full screen
 * layout and records it in fullScreenView, which the touch listener, the chrome client and
 * hideFullScreen all test. hideFullScreen is the one way back, reached from the broadcast, from
 * the page and from onDestroyView.
 */
package com.garraren.torydaily.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.garraren.torydaily.BaseActivity;
import com.garraren.torydaily.activity.content.ContentDetailActivity;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.support.Utils;
import com.vellazo.torydaily.R;

/**
 * A video post: the article with its video above the body, a video-file in a VideoView (a tap
 * plays it full screen) or the video-embed HTML in a WebView (full screen when the page asks).
 * Full screen is the activity's full screen layout; it is left when the activity broadcasts
 * STOP_FULLSCREEN_BROADCAST (Back) for this page. The video pauses when another page is selected.
 */
public class VideoFragment extends ContentFragment
{
	private FrameLayout videoFrame;
	private VideoView videoView;
	private WebView videoWebView;
	private View fullScreenView;
	/**
	 * The page's callback while its custom view is full screen; null otherwise.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback;

	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A broadcast without an index reads as -1.
			int index = intent.getIntExtra(ContentDetailActivity.INTENT_FILTER_EXTRA_INDEX, -1);
			if (ContentDetailActivity.STOP_FULLSCREEN_BROADCAST.equals(intent.getAction()))
			{
				if (index == getIndex())
				{
					hideFullScreen();
				}
			}
			else if (index != getIndex())
			{
				// Another page was selected: a playing VideoView is paused and the WebView's
				// content is paused.
				if (videoView != null && videoView.isPlaying())
				{
					videoView.pause();
				}
				if (videoWebView != null)
				{
					videoWebView.onPause();
				}
			}
			else if (videoWebView != null)
			{
				// This page was selected, so the WebView resumes; a paused VideoView stays paused.
				videoWebView.onResume();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.activity_video, container, false);
		super.initializeViews(v);
		videoFrame = (FrameLayout) v.findViewById(R.id.video_framelayout);

		IntentFilter filter = new IntentFilter(ContentDetailActivity.STOP_FULLSCREEN_BROADCAST);
		filter.addAction(ContentDetailActivity.INTENT_FILTER_PAGE_SELECTED);
		// Registered here and unregistered in onDestroyView, so the pair follows the view's life,
		// not the fragment's.
		getActivity().registerReceiver(receiver, filter);

		// A setContent call made before videoFrame existed skipped the video, so the content is
		// applied again now.
		setContent(content);
		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Leaving full screen first returns the player to the page and turns off the activity's
		// full screen mode before the view goes.
		hideFullScreen();
		getActivity().unregisterReceiver(receiver);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void setContent(ToryDailyContent content)
	{
		super.setContent(content);

		if (content != null && content.video != null && videoFrame != null)
		{
			// Clears any earlier player so repeated calls don't stack them; a video file wins over
			// embed HTML when both are present.
			videoFrame.removeAllViews();
			if (Utils.IsNotNull(content.video.videoFile))
			{
				videoView = new VideoView(getActivity());
				videoView.setVideoURI(Uri.parse(content.video.videoFile));
				videoView.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View view, MotionEvent event)
					{
						// inline every touch is ours; in full screen the VideoView shows its controls
						boolean inline = (fullScreenView == null);
						if (inline && event.getAction() == MotionEvent.ACTION_UP)
						{
							showVideoFullScreen();
						}
						// Returning true inline consumes the touch, so the VideoView's own tap
						// handling runs only in full screen, where its MediaController can show.
						return inline;
					}
				});
				videoFrame.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			else if (Utils.IsNotNull(content.video.videoEmbed))
			{
				videoWebView = new WebView(getActivity());
				videoWebView.getSettings().setJavaScriptEnabled(true);
				videoWebView.setWebChromeClient(new VideoChromeClient());
				videoWebView.loadDataWithBaseURL(null, content.video.videoEmbed, "text/html", "UTF-8", null);
				videoFrame.addView(videoWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
	}

	private void showVideoFullScreen()
	{
		// Read before the view is detached: leaving the window destroys its surface, which makes
		// VideoView release its player, so playback resumes through seekTo.
		int position = videoView.getCurrentPosition();
		// A view that has a parent can't be added to another, so it leaves the frame first.
		videoFrame.removeView(videoView);
		showFullScreen(videoView);
		videoView.setMediaController(new MediaController(getActivity()));
		videoView.seekTo(position);
		videoView.start();
	}

	private void showFullScreen(View view)
	{
		BaseActivity activity = (BaseActivity) getActivity();
		activity.getFullScreenLayout().addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		activity.enableFullScreenMode(true);
		// Set last; everything that checks for full screen reads this field.
		fullScreenView = view;
	}

	/**
	 * Puts the VideoView back in the page, paused where it was; a WebView's video is told it left.
	 */
	private void hideFullScreen()
	{
		if (fullScreenView == null)
		{
			return;
		}
		View view = fullScreenView;
		// Cleared before onCustomViewHidden is called, so an onHideCustomView that the page sends
		// in return stops at the check above.
		fullScreenView = null;
		// Embed video in full screen has no position to restore, so 0 is read and never used for
		// it.
		int position = (view == videoView) ? videoView.getCurrentPosition() : 0;
		BaseActivity activity = (BaseActivity) getActivity();
		activity.getFullScreenLayout().removeView(view);
		activity.enableFullScreenMode(false);

		if (view == videoView)
		{
			videoView.pause();
			videoView.setMediaController(null);
			videoFrame.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			videoView.seekTo(position);
		}
		else if (customViewCallback != null)
		{
			WebChromeClient.CustomViewCallback callback = customViewCallback;
			customViewCallback = null;
			callback.onCustomViewHidden();
		}
	}

	private class VideoChromeClient extends WebChromeClient
	{
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback)
		{
			if (fullScreenView != null)
			{
				// A second full screen request while one is shown is refused by telling the page
				// its view is hidden.
				callback.onCustomViewHidden();
				return;
			}
			customViewCallback = callback;
			showFullScreen(view);
		}

		@Override
		public void onHideCustomView()
		{
			hideFullScreen();
		}

		@Override
		public View getVideoLoadingProgressView()
		{
			return LayoutInflater.from(getActivity()).inflate(R.layout.video_loading_progress, null);
		}

		@Override
		public Bitmap getDefaultVideoPoster()
		{
			return BitmapFactory.decodeResource(getResources(), R.drawable.default_video_poster);
		}
	}
}
