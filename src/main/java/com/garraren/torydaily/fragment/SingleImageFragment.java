/*
 * Shows one content item as a single image with a web body, an optional slideshow link and an
 * optional shop button, using the content and imageFetcher it inherits from ContentFragment.
 * onCreateView inflates the layout, finds the views, runs the inherited view setup and then calls
 * setContent so the views show the current item. setContent can be called again later and only
 * updates the views once they exist. Touching the image shows an overlay while it is pressed, and
 * releasing it opens SlideShowActivity with the full-size images. The shop button opens
 * ShopActivity and sends an analytics event.
 */
package com.garraren.torydaily.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.garraren.torydaily.activity.ShopActivity;
import com.garraren.torydaily.activity.content.SlideShowActivity;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.support.Utils;
import com.vellazo.torydaily.R;

public class SingleImageFragment extends ContentFragment implements View.OnTouchListener, View.OnClickListener {

    private WebView webView;
    public static final String Description = "";

    private Button imageOverlayButton;
    private ImageView imageView;
    private TextView viewSlideShowTextView;
    private ImageButton shopNowBtn;

    @Override
    public TextView getViewSlideShowTextView() {
        return viewSlideShowTextView;
    }

    @Override
    public void setViewSlideShowTextView(TextView viewSlideShowTextView) {
        this.viewSlideShowTextView = viewSlideShowTextView;
    }

    /*** PRIVATE HELPERS *****/

    private void initialize(View v) {
        viewSlideShowTextView = (TextView) v.findViewById(R.id.activity_content_image_view_slideshow_text);
        viewSlideShowTextView.setTypeface(Utils.GetTypeface(getActivity().getApplicationContext(), R.string.font_helvetica_regular));

        // Scale the background layout based on phone resolution
        RelativeLayout imageBackground = (RelativeLayout) v.findViewById(R.id.activity_content_image_photo_background);
        // The photo background is fixed at 205 by 199 dp, converted to pixels for the device's
        // density.
        imageBackground.getLayoutParams().width = Utils.convertDpToPixel(getActivity().getApplicationContext(), 205);
        imageBackground.getLayoutParams().height = Utils.convertDpToPixel(getActivity().getApplicationContext(), 199);

        imageOverlayButton = (Button) v.findViewById(R.id.activity_single_image_overlay_button);
        imageOverlayButton.setOnTouchListener(this);
        imageView = (ImageView) v.findViewById(R.id.activity_content_image_photo_button);
        imageView.setOnTouchListener(this);
        webView = (WebView) v.findViewById(R.id.content_body_webView);
        // With a plain WebViewClient set, links load inside the WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        shopNowBtn = (ImageButton) v.findViewById(R.id.shopNowBtn);
        shopNowBtn.setOnClickListener(this);
    }

    @Override
    public void setContent(ToryDailyContent content) {
        super.setContent(content);

        // Before onCreateView the views are null, so only the inherited setContent runs;
        // onCreateView calls this again once the views exist.
        if (content != null && imageView != null) {
            String url = null;

            // Only the first content image is shown. With none, a null URL is passed to the
            // fetcher.
            if (content.contentImages != null && content.contentImages.length > 0) {
                url = content.contentImages[0];
            }
            imageFetcher.loadImage(url, imageView);

            // show view slideshow text if necessary
            viewSlideShowTextView.setVisibility((content.fullImages != null && content.fullImages.length > 0) ? View.VISIBLE : View.GONE);

            // The shop button is hidden when the URL is null, blank after trimming, or the literal
            // text "null".
            shopNowBtn.setVisibility(content.shopURL == null || content.shopURL.trim().equals("") || content.shopURL.equals("null") ? View.GONE : View.VISIBLE);
        }
    }

    /**** LIFE CYCLE (CREATING) *****/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.activity_single_image, container, false);

        initialize(v);
        super.initializeViews(v);

        // This runs after initialize and initializeViews so that every view it touches has been
        // found.
        setContent(content);

        // With more than one full image the label reads "View slideshow". With exactly one it is
        // made invisible, which overrides the VISIBLE set by setContent, although tapping the
        // image still opens the slideshow.
        if (content != null && content.fullImages != null && content.fullImages.length > 0) {
            if (content.fullImages.length > 1) {
                viewSlideShowTextView.setText("View slideshow");
            } else {
                viewSlideShowTextView.setVisibility(View.INVISIBLE);
            }
        }

        return v;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Image touches return true so the rest of the gesture keeps arriving here. Other views,
        // including the overlay button that shares this listener, fall to the default case and
        // return false, so their normal handling goes ahead.
        boolean result = true;

        switch (v.getId()) {
        case (R.id.activity_content_image_photo_button):

            // Press press effect
            if (event.getAction() == MotionEvent.ACTION_DOWN) // PRESSED
            {
                imageOverlayButton.setVisibility(View.VISIBLE);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) // NOT
                                                                                                                    // PRESSED
            {
                imageOverlayButton.setVisibility(View.INVISIBLE);
            }

            // On Click event
            if ((event.getAction() == MotionEvent.ACTION_UP) && (content.fullImages != null)
                    && (content.fullImages.length > 0)) {
                Intent slideshowIntent = new Intent(getActivity().getApplicationContext(), SlideShowActivity.class);

                slideshowIntent.putExtra(SlideShowActivity.EXTRA_IMAGE_URLS, content.fullImages);

                startActivity(slideshowIntent);
            }

            break;
        default:
            result = false;
            break;
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        if (view == shopNowBtn) {
            Intent shopIntent = new Intent(getActivity().getApplicationContext(), ShopActivity.class);
            shopIntent.putExtra(ShopActivity.EXTRA_SHOP_URL, content.shopURL);
            getActivity().startActivity(shopIntent);
            EasyTracker easyTracker = EasyTracker.getTracker();
            // The shop URL is sent as the event label, with -1 as the value.
            easyTracker.sendEvent("Shop Now", "URL", content.shopURL, (long) -1);
        }
    }
}
