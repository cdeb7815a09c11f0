/*
 * Shows one content item: title, formatted date, category, and an HTML body rendered in a WebView
 * from a bundled article template. initializeViews finds the views and must run before setContent
 * can fill them. setContent always stores the item but renders only when the views exist, so
 * subclasses call it again once inflated. Links tapped in the body go to the in-app shop screen
 * for the shop domain, and to the external browser for anything else.
 */
package com.garraren.torydaily.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garraren.torydaily.activity.ShopActivity;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.support.ImageFetcher;
import com.garraren.torydaily.support.Utils;
import com.vellazo.torydaily.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class ContentFragment extends Fragment
{
	private TextView titleTextView;
	private TextView dateTextView;
	private TextView categoryTextView;
	private WebView bodyWebView;
	TextView viewSlideShowTextView;
	protected ToryDailyContent content;
	/**
	 * Kept only through the getter and setter here.
	 */
	private int index;
	
	protected ImageFetcher imageFetcher;
	
	/**
	 * Removes literal backslash-r and backslash-n sequences as well as real CR and LF, and turns
	 * U+2028 into a space, leaving the body on one line. For example, "a\nb" becomes "ab", and
	 * null gives "".
	 */
	String getHTMLFormattedString(String value) 
	{
		if (value == null)
			return "";

		return value.replace("\\r", "").replace("\\n", "").replace("\r", "").replace("\n","").replace('\u2028', ' ');
	}
	
	/**
	 * Each text view gets the font named by its string resource, and the body view gets the
	 * link-routing client.
	 */
	public void initializeViews(View mainView)
	{
		titleTextView = (TextView) mainView.findViewById(R.id.activity_content_title_textView);
		titleTextView.setTypeface(Utils.GetTypeface(getActivity().getApplicationContext(), R.string.font_baskerville_no2_italic));
		
		dateTextView = (TextView) mainView.findViewById(R.id.activity_content_date_textView);
		dateTextView.setTypeface(Utils.GetTypeface(getActivity().getApplicationContext(), R.string.font_baskerville_no2));
		
		categoryTextView = (TextView) mainView.findViewById(R.id.activity_content_category_textView);
		categoryTextView.setTypeface(Utils.GetTypeface(getActivity().getApplicationContext(), R.string.font_helvetica_regular));
		
		viewSlideShowTextView = (TextView) mainView.findViewById(R.id.activity_content_image_view_slideshow_text);
		
		this.bodyWebView = (WebView) mainView.findViewById(R.id.content_body_webView);
		this.bodyWebView.setWebViewClient(new MyWebViewClient());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.activity_content, container, false);
		initializeViews(v);
		return v;
	} 
	
	public void setImageFetcher(ImageFetcher fetcher)
	{
		this.imageFetcher = fetcher;
	}
	
	/**
	 * 210 dp, converted to pixels for this device's density.
	 */
	public static int getContentImageWidth(Context context)
	{
		return Utils.convertDpToPixel(context, 210);
	}
	
	public void setContent(ToryDailyContent content) 
	{
		this.content = content;
		
		// A null titleTextView means the views are not yet inflated, so the content is only stored
		// for later.
		if(content != null && titleTextView != null)
		{
			
			titleTextView.setText(content.title);
			// The date is parsed as yyyy-MM-dd and written as weekday, month name, day and year,
			// then upper-cased with the US locale so the result is locale-independent.
			dateTextView.setText(Utils.ConvertDateToFormat("yyyy-MM-dd", "EEE, MMMM d, yyyy", content.date).toUpperCase(Locale.US));
			categoryTextView.setText(content.category.toUpperCase(Locale.US));
			
			String contentBodyHTML = content.body;
	        
	        String contentHTML = Utils.readFileAsString(getActivity().getApplicationContext(), "article.html");
	        // The body is wrapped in a centered span and flattened, then substituted for the
	        // template's marker.
	        contentHTML = contentHTML.replace("<placeholder />", getHTMLFormattedString("<span class=\"center\">" + contentBodyHTML + "</span>"));
	        
	        bodyWebView.loadDataWithBaseURL("file:///android_asset", contentHTML, "text/html", "UTF-8", null);
		}
	}
	
	public TextView getTitleTextView() 
	{
		return titleTextView;
	}

	public void setTitleTextView(TextView titleTextView) 
	{
		this.titleTextView = titleTextView;
	}

	public TextView getDateTextView() 
	{
		return dateTextView;
	}

	public void setDateTextView(TextView dateTextView) 
	{
		this.dateTextView = dateTextView;
	}

	public TextView getCategoryTextView() 
	{
		return categoryTextView;
	}

	public void setCategoryTextView(TextView categoryTextView) 
	{
		this.categoryTextView = categoryTextView;
	}

	public WebView getBodyWebView() 
	{
		return bodyWebView;
	}

	public void setBodyWebView(WebView bodyWebView) 
	{
		this.bodyWebView = bodyWebView;
	}
	
	public TextView getViewSlideShowTextView() 
	{
		return viewSlideShowTextView;
	}

	public void setViewSlideShowTextView(TextView viewSlideShowTextView) 
	{
		this.viewSlideShowTextView = viewSlideShowTextView;
	}

	public int getIndex() 
	{
		return index;
	}

	public void setIndex(int index) 
	{
		this.index = index;
	}
	
	private class MyWebViewClient extends WebViewClient
	{
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	    	// Stays false only when the URL cannot be parsed, which lets the WebView load it
	    	// itself. Every parsable link is handed to an activity instead of loading in the body.
	    	boolean handled = false;
	    	URL theURL = null;
	    	
			try 
			{
				theURL = new URL(url);
			} 
			catch (MalformedURLException e) 
			{
				e.printStackTrace();
			}
	    	
	    	// So we can intercept the vellazo links when performing shopping
			if (theURL != null)
			{
		    	// This is a substring match on the host, so subdomains also go to the shop screen.
		    	if(theURL.getHost().contains("vellazo.com"))
		    	{
		    		Intent shopIntent = new Intent(getActivity(), ShopActivity.class);
	                shopIntent.putExtra(ShopActivity.EXTRA_SHOP_URL, url);
		    		getActivity().startActivity(shopIntent);
		    	}
	            else
	            {
	            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                getActivity().startActivity(browserIntent);
	            }
	    		
		    	handled = true;
			}
	    	
	        return handled;
	    }
	    
	    @Override
	    public void onLoadResource(WebView view, String url) 
	    {        
            // Defers to the default behaviour.
            super.onLoadResource(view, url);            
	    }
	    
	    @Override
	    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) 
	    {    
	    	// Any load error halts further loading of the body page.
	    	webView.stopLoading();
	    }
	}
	
}
