/*
 * Shows one home-screen page with a square image, a title and a category label. The image can be
 * set from a bitmap or a resource, or handed to an ImageFetcher that loads a URL into it. Each
 * size change recomputes the image size from the page width so the image stays square. Taps land
 * on an overlay view above the image and are passed to the listener along with the page.
 */
package com.garraren.torydaily.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garraren.torydaily.support.ImageFetcher;
import com.garraren.torydaily.support.Utils;
import com.vellazo.torydaily.R;

public class HomeContentPage extends LinearLayout 
	implements View.OnClickListener {
	public interface HomeContentPageListner {
		public void imageClicked(HomeContentPage contentPage);
	}
	
	private TextView titleTextView;
	private TextView categoryTextView;
	private ImageView imageView;
	private View imageOverlay;
	private HomeContentPageListner listner;
	/**
	 * Starts at 0 and is not read here; callers store the page position in it.
	 */
	public int index = 0;
	
	public HomeContentPage(Context context) {
		super(context);
		initView();
	}

	public HomeContentPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.page_home_content, this, true);
		titleTextView = (TextView) findViewById(R.id.titleTxtView);
		categoryTextView = (TextView) findViewById(R.id.categoryTxtView);
		imageView = (ImageView) findViewById(R.id.imageView);
		imageOverlay = findViewById(R.id.imageOverlay);

		// Typefaces are fetched with the application context rather than the view's own context.
		Typeface typeFace = 
			Utils.GetTypeface(getContext().getApplicationContext(), 
					R.string.font_baskerville_no2_italic);
		titleTextView.setTypeface(typeFace);

		typeFace = Utils.GetTypeface(getContext().getApplicationContext(), 
				R.string.font_helvetica_regular);
		categoryTextView.setTypeface(typeFace);
		// The listener is attached to the overlay rather than the ImageView, so taps on the image
		// area are caught by the overlay.
		imageOverlay.setOnClickListener(this);
	}
	
	public void setImage(final Bitmap imageBmp) {
		imageView.setImageBitmap(imageBmp);
	}
	
	public void setImageResource(final int res) {
		imageView.setImageResource(res);
	}
	
	public void setImageUrl(final ImageFetcher imageFetcher, 
			final String imgUrl) {
    	// Loading is handed to ImageFetcher, which decides when and how the bitmap reaches the
    	// image view.
    	imageFetcher.loadImage(imgUrl, imageView);
	}
	
	public void setTitle(final String title) {
		titleTextView.setText(title);
	}

	public void setCategory(final String cat) {
		categoryTextView.setText(cat);
	}
	
	/**
	 * Runs on every width change, so the square image follows the latest page width.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		adjustImageViewSize();
	}
	
	@Override
	public void onClick(View view) {
		if (view == imageOverlay) {
			if (listner != null) {
				listner.imageClicked(this);
			}
		}
	}

	public HomeContentPageListner getListner() {
		return listner;
	}

	public void setListner(HomeContentPageListner listner) {
		this.listner = listner;
	}

	/**
	 * Sets both sides to the page width minus 5 dp on each side; for example, a 720 px page where
	 * 10 dp is 20 px gives a 700×700 px image.
	 */
	private void adjustImageViewSize() {
		ViewGroup.LayoutParams lp = imageView.getLayoutParams();
		int margin = 5;
		int newImageSize = 
			getWidth() - Utils.convertDpToPixel(getContext(), margin * 2);

		lp.width = newImageSize;
		lp.height = newImageSize;
		imageView.setLayoutParams(lp);
	}
}
