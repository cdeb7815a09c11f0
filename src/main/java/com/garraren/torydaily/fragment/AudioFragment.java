/*
 * Shows one content item with a cover image and a playlist page, and plays a short preview of a
 * chosen track. The playlist page, built from a bundled HTML template, signals choices by
 * navigating to custom-scheme URLs. The WebViewClient intercepts these: a play request starts a
 * background search that maps the artist and title to a track id, then signs a clip URL with OAuth
 * and streams it through a MediaPlayer. The one shared player field is released on any page
 * navigation or resource load, on a page-selected broadcast, and on pause, stop or destroy, and
 * clearAll tells the page to reset. onCreateView must run the base initializeViews before
 * initialize, because initialize uses views that the base class finds.
 */
package com.garraren.torydaily.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garraren.torydaily.activity.content.ContentDetailActivity;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.support.Utils;
import com.vellazo.torydaily.R;

import java.io.IOException;
import java.net.URLEncoder;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.signature.HmacSha1MessageSigner;
import oauth.signpost.signature.QueryStringSigningStrategy;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint check is suppressed because the playlist page needs script: clearAll runs a page
 * function and alerts come through the chrome client.
 */
@SuppressLint("SetJavaScriptEnabled") public class AudioFragment extends ContentFragment
{
	/**
	 * Consumer credentials used only in onPostExecute to HMAC-SHA1 sign the preview clip URL.
	 */
	public static final String CONSUMER_KEY	= "YOUR_7DIGITAL_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_7DIGITAL_CONSUMER_SECRET";
	/**
	 * Sent as the id bucket in the search query, so the returned tracks carry foreign ids from
	 * this catalog.
	 */
	public static final String AUDIO_PROVIDER_NAME = "7digital-US";
	/**
	 * Appended to the song_search_url resource. The three %s slots take the URL-encoded artist,
	 * title and provider name, in that order, and results=1 limits the answer to one song.
	 */
	public static final String AUDIO_PREVIEW_URL = "?api_key=YOUR_ECHONEST_API_KEY&format=json&results=1&artist=%s&title=%s&bucket=id:%s&bucket=tracks";
	private ImageView imageView;
	private WebView playlistWebView;
	/**
	 * The single preview player, null when nothing is playing or preparing. Each path that starts
	 * or stops playback releases it first, so at most one is alive.
	 */
	MediaPlayer player;
	/**
	 * Registered in initialize and unregistered in onDestroy.
	 */
	BroadcastReceiver receiver;
	
	public ImageView getImageButton() 
	{
		return imageView;
	}

	public void setImageButton(ImageButton imageButton) 
	{
		this.imageView = imageButton;
	}
	
	/**
	 * Page alerts become cancelable native dialogs. The JsResult is confirmed at once, so the
	 * script is not left blocked waiting for a button.
	 */
	final class MyWebChromeClient extends WebChromeClient 
	{
	    @Override
	    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	    {
	        new AlertDialog.Builder(view.getContext()).setMessage(message).setCancelable(true).show();
	        result.confirm();
	        return true;
	    }
	}
	
	/**
	 * Runs the page's clearAll script function after playback ends or is cut off, so the page can
	 * reset.
	 */
	public void clearAll()
	{
		playlistWebView.loadUrl("javascript:clearAll()");
	}
	
	/**
	 * Every navigation from the playlist page passes through here. Because it always returns true,
	 * the WebView never loads a tapped link itself: each case is handled below or dropped.
	 */
	WebViewClient webClient = new WebViewClient()
	{	
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,String url)
		{
			// Any tap stops the current preview before the URL is examined, so a new choice never
			// overlaps an old one.
			if(player != null)
			{
				player.release();
				player = null;
			}
			
			if(url.startsWith("toryburchaudio://cancel"))
			{
				clearAll();
				if(player != null)
				{
					player.release();
					player = null;
				}
			}
			else if (url.startsWith("http://www.echonest.com") || url.startsWith("http://developer.7digital.com"))
			{
				// Links to the two data-provider sites open in the external browser rather than in
				// the playlist view.
				Intent browserIntent = 
						new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);	

			}
			else if(url.startsWith("toryburchaudio://"))
			{
				
				// Only play requests act among the custom-scheme URLs; any other custom-scheme URL
				// is swallowed.
				if(url.startsWith("toryburchaudio://playIndex="))
				{
					int index = Integer.valueOf(url.substring(27));
					final ToryDailyContent.Audio audio = content.audioPlayList[index];
					
					// The search runs off the main thread in doInBackground. The result comes back
					// on the main thread in onPostExecute, which builds the player.
					class AudioDownloader extends AsyncTask<String, Long, String>
					{
						@Override
						protected String doInBackground(String... params) 
						{
							
							HttpClient httpClient = new DefaultHttpClient();
							String requestURL = getString(R.string.song_search_url) + String.format(AUDIO_PREVIEW_URL, URLEncoder.encode(audio.artist), URLEncoder.encode(audio.name), URLEncoder.encode(AUDIO_PROVIDER_NAME));
							HttpGet httpGet = new HttpGet(requestURL);
							ResponseHandler<String> responseHandler = new BasicResponseHandler();	
							try 
							{
								// BasicResponseHandler throws for a status of 300 or above, so
								// non-success responses land in the catches below and end as null.
								String responseString = httpClient.execute(httpGet, responseHandler);
								
								JSONObject json;
								try 
								{
									json = new JSONObject(responseString);
									JSONObject response =  json.getJSONObject("response");
									JSONArray songs = response.getJSONArray("songs");
									// Only the first song and its first track are considered;
									// empty arrays fall through to null.
									if(songs.length() > 0)
									{
										JSONObject song = songs.getJSONObject(0);
										JSONArray tracks = song.getJSONArray("tracks");
										if(tracks.length() > 0)
										{
											JSONObject track = tracks.getJSONObject(0);
											String catalog = track.optString("catalog");
											String foreign_id = track.optString("foreign_id");
											
											// The prefix catalog + ":track:" is removed from
											// foreign_id to leave the bare id. For example,
											// catalog "c" and foreign_id "c:track:123" give "123".
											return foreign_id.replaceAll(catalog + ":track:", "");
										}
									}
								} 
								catch (JSONException e) 
								{
									e.printStackTrace();
								}

							}
							catch (ClientProtocolException e) 
							{
								e.printStackTrace();
							}
							catch (IOException e) 
							{
								e.printStackTrace();
							}
							// Null covers both no match and any failure, and onPostExecute shows
							// it as a failed preview.
							return null;
						}
						
						@Override
						protected void onPostExecute(String result) 
						{
							// The fragment's view may be gone by the time the search returns, so
							// nothing is played or shown.
							if(getView() == null)
							{
								return;
							}
							OAuthConsumer consumer;
							// This is built even when result is null, but it is only used in the
							// non-null branch.
							String requestURLString = "http://previews.7digital.com/clip/" + result;					
							try 
							{
								consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
								consumer.setMessageSigner(new HmacSha1MessageSigner());
								consumer.setTokenWithSecret("", "");
								consumer.setSigningStrategy(new QueryStringSigningStrategy());
								// QueryStringSigningStrategy puts the OAuth parameters into the
								// query string, so MediaPlayer can open the signed URL without
								// headers. If signing throws, the unsigned URL is kept.
								requestURLString = consumer.sign(requestURLString);
							}
							catch (OAuthMessageSignerException e) 
							{
								e.printStackTrace();
							}
							catch (OAuthExpectationFailedException e)
							{
								e.printStackTrace();
							} 
							catch (OAuthCommunicationException e) 
							{
								e.printStackTrace();
							}
							
							// Another tap may have started a player while the search ran.
							// Releasing it here keeps only the newest.
							if(player != null)
							{
								player.release();
								player = null;
							}
		
							if(result != null)
							{							
								final MediaPlayer mediaPlayer = new MediaPlayer();
								// The player is stored before preparing so that the lifecycle
								// callbacks and the receiver can release it mid-preparation.
								player = mediaPlayer;
								mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);			
								try 
								{
									mediaPlayer.setDataSource(requestURLString);
									// prepareAsync returns at once, and playback begins in the
									// prepared listener below.
									mediaPlayer.prepareAsync();
								} 
								catch (IllegalArgumentException e) 
								{
									e.printStackTrace();
								} 
								catch (IllegalStateException e) {
									e.printStackTrace();
								} 
								catch (IOException e) 
								{
									e.printStackTrace();
								}
								
								mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
								{
									@Override
									public void onPrepared(MediaPlayer mp) 
									{
										mediaPlayer.start();
									}
								});
								
								mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
								{
									@Override
									public void onCompletion(MediaPlayer mp) 
									{
										clearAll();
									}
								});
							}
							else
							{
								// getView() is known non-null from the check at the top of
								// onPostExecute.
								new AlertDialog.Builder(getView().getContext())
								.setTitle(R.string.alert_title_audio_preview_fail)
								.setMessage(R.string.alert_message_audio_preview_fail)
								.setPositiveButton("OK", null).show();		
								clearAll();
							}	
						}
					}
					AudioDownloader downloader = new AudioDownloader();
					
					downloader.execute("");
				}
			}
			
			return true;
		}
		
		// Any resource load by the playlist page also stops the preview.
		@Override
		public void onLoadResource(WebView view, String url)
		{
			if(player != null)
			{
				player.release();
				player = null;
			}
		}
	};
	
	/**
	 * Needs initializeViews to have run first, because getBodyWebView and viewSlideShowTextView
	 * come from it.
	 */
	private void initialize(View v)
	{
		LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// The margins are 30 dp left, top and right and 0 dp bottom, converted to pixels for the
		// screen density.
		webViewLayoutParams.setMargins
		(
			Utils.convertDpToPixel(getActivity().getApplicationContext(), 30),
			Utils.convertDpToPixel(getActivity().getApplicationContext(), 30),
			Utils.convertDpToPixel(getActivity().getApplicationContext(), 30),
			Utils.convertDpToPixel(getActivity().getApplicationContext(), 0)
		);
		
		getBodyWebView().setLayoutParams(webViewLayoutParams);
		
		imageView = (ImageView) v.findViewById(R.id.activity_content_image_photo_button);
		playlistWebView = (WebView) v.findViewById(R.id.activity_audio_playlist_webview);
		
		playlistWebView.setWebViewClient(webClient);
		RelativeLayout imageBackground = (RelativeLayout) v.findViewById(R.id.activity_content_image_photo_background);
		// The image frame is fixed at 225 × 140 dp.
		imageBackground.getLayoutParams().width = Utils.convertDpToPixel(getActivity().getApplicationContext(), 225);
		imageBackground.getLayoutParams().height = Utils.convertDpToPixel(getActivity().getApplicationContext(), 140);
	
		viewSlideShowTextView.setVisibility(View.INVISIBLE);
		
		StringBuilder playListStringBuilder = new StringBuilder("");
		String playlistHTML = Utils.readFileAsString(getActivity().getApplicationContext(), "playlist.html");
		
		// The loop condition re-checks content and the list, so a missing item or list yields an
		// empty playlist.
		for (int i = 0; content != null && content.audioPlayList != null && i < content.audioPlayList.length; i++) 
		{
			ToryDailyContent.Audio audio = content.audioPlayList[i];
			if(audio.iTunesURL.trim().length() == 0 && audio.name.trim().length() > 0)
			{
				playListStringBuilder.append(String.format("<li><a class=\"song\" href=\"%s\">%d. %s - %s</a></li>", "http://", i + 1, TextUtils.htmlEncode(String.valueOf(audio.name)), TextUtils.htmlEncode(String.valueOf(audio.artist))));
			}
			else
			{
				playListStringBuilder.append(String.format("<li><a class=\"song\" href=\"%s\">%d. %s - %s</a></li>", TextUtils.htmlEncode(String.valueOf(audio.iTunesURL)), i + 1, TextUtils.htmlEncode(String.valueOf(audio.name)), TextUtils.htmlEncode(String.valueOf(audio.artist))));
			}
		}
		
		playlistWebView.getSettings().setJavaScriptEnabled(true);
		playlistWebView.setWebChromeClient(new MyWebChromeClient());
		// The list items replace the template's marker. The asset base URL lets the template load
		// bundled files by relative path.
		playlistHTML = playlistHTML.replace("<placeholder />", playListStringBuilder.toString());
		playlistWebView.loadDataWithBaseURL("file:///android_asset", playlistHTML, "text/html", "UTF-8", null);
		
		// When the detail activity signals a page change, a preview that is playing is stopped.
		IntentFilter filter = new IntentFilter(ContentDetailActivity.INTENT_FILTER_PAGE_SELECTED);
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if(player != null)
				{
					player.release();
					player = null;
					clearAll();
				}
		    }
		};
		
		v.getContext().registerReceiver(receiver, filter);
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		// Leaving the screen stops the preview. clearAll runs only when something was actually
		// playing.
		if(player != null)
		{
			player.release();
			player = null;
			clearAll();
		}
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		if(player != null)
		{
			player.release();
			player = null;
			clearAll();
		}
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		if(player != null)
		{
			player.release();
			player = null;
			clearAll();
			
		}
		// Undoes the registration made in initialize.
		getActivity().unregisterReceiver(receiver);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		// Inflates the audio layout instead of the base one. setContent is called again here
		// because views created now can show content that was stored before they existed.
		View v = inflater.inflate(R.layout.activity_audio, container, false);
		super.initializeViews(v);
		initialize(v);
		setContent(content);
		
		return v;
	}
	
	@Override
	public void setContent(ToryDailyContent content) 
	{
		// The base class fills the title, date, category and body. This override only adds the
		// cover image.
		super.setContent(content);
		
		if(content!=null && imageView != null)
		{
			// Uses the first content image, or null when the item has none.
			String imageUrl = (content.contentImages != null && content.contentImages.length > 0) ? content.contentImages[0] : null;
			// imageFetcher must have been supplied through setImageFetcher before content is
			// shown.
			imageFetcher.loadImage(imageUrl, imageView);
		}
	}
	
	public WebView getPlaylistWebView() 
	{
		return playlistWebView;
	}

	public void setPlaylistWebView(WebView playlistWebView) 
	{
		this.playlistWebView = playlistWebView;
	}
}
