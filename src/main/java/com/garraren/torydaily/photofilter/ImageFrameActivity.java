/*
 * Lets the user pick one of nine frame options for the filtered photo held by the application
 * object, one of them being no frame, and shows and stores the result for the next screen.
 * Choosing no frame shows and stores the filtered photo directly. Any other choice records the
 * frame and its drawable, moves the highlight, and starts a background thread that draws the photo
 * and then the frame onto a 640x640 bitmap. The UI thread keeps that result only if its frame is
 * still selected. The worker reads copies of the frame fields, which only the UI thread writes.
 */
package com.garraren.torydaily.photofilter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.garraren.torydaily.BaseActivity;
import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.photofilter.utils.Global.Frame;
import com.garraren.torydaily.photofilter.utils.ImageUtil;
import com.vellazo.torydaily.R;

/**
 *	Frame Selection Activity
 */
public class ImageFrameActivity extends BaseActivity {

	/**
	 * Filtered photo taken from the application object in onCreate. It is the bottom layer of
	 * every composite and the image shown for no frame, and it is never disposed here.
	 */
	private Bitmap							mFilterdBitmap;
	/**
	 * Latest composite accepted on the UI thread, null until the first one arrives. Each newer
	 * composite replaces it and the old one is disposed.
	 */
	private Bitmap							mFramedBitmap;
	
	//- UI components
	private ImageView						mModifiedImageView;
	private RelativeLayout					frameBlank;
	/**
	 * Each frameSelect view is a marker over its thumbnail, and highlightSelectedFilterThumb
	 * leaves at most one of them visible.
	 */
	private ImageView						frameSelectBlank;
	private RelativeLayout					frameOrange;
	private ImageView						frameSelectOrange;
	private RelativeLayout					framePink;
	private ImageView						frameSelectPink;
	private RelativeLayout					frameWhite;
	private ImageView						frameSelectWhite;
	private RelativeLayout					frameFloral;
	private ImageView						frameSelectFloral;
	private RelativeLayout					frameMadura;
	private ImageView						frameSelectMadura;
	private RelativeLayout					frameGold;
	private ImageView						frameSelectGold;
	private RelativeLayout					frameDevine;
	private ImageView						frameSelectDevine;
	private RelativeLayout					frameStripe;
	private ImageView						frameSelectStripe;
	private ImageButton						nextBtn;
	private ImageButton						backBtn;
	
	/**
	 * Starts as NO_FRAME to match the unframed photo that onCreate shows and highlights.
	 */
	private Frame selectedFrame = Frame.NO_FRAME;
	/**
	 * Drawable resource of the full-size frame, set together with selectedFrame for each framed
	 * option. Choosing no frame leaves it unchanged, since it is not used then.
	 */
	private int selectedFrameID = 0;
	/**
	 * The composite bitmap and both drawables' bounds use these, so the photo and the frame are
	 * stretched to 640x640 whatever their source sizes.
	 */
	private int IMAGE_WIDTH = 640;			// Fixed image width.
	private int IMAGE_HEIGHT = 640;			// Fixed image height.
	
	@Override
	public void onCreate ( Bundle savedInstanceState ){
        super.onCreate(savedInstanceState);
        setContentView ( R.layout.activity_image_frame );

        mModifiedImageView = (ImageView)findViewById(R.id.filtered_image);
        
        frameBlank  = (RelativeLayout)findViewById(R.id.tool_bar_no_frame);
        frameOrange = (RelativeLayout)findViewById(R.id.tool_bar_orange_frame);
        framePink   = (RelativeLayout)findViewById(R.id.tool_bar_pink_frame);
        frameWhite  = (RelativeLayout)findViewById(R.id.tool_bar_white_frame);
        frameFloral = (RelativeLayout)findViewById(R.id.tool_bar_floral_frame);
        frameMadura = (RelativeLayout)findViewById(R.id.tool_bar_madura_frame);
        frameGold   = (RelativeLayout)findViewById(R.id.tool_bar_gold_frame);
        frameDevine = (RelativeLayout)findViewById(R.id.tool_bar_devine_frame);
        frameStripe = (RelativeLayout)findViewById(R.id.tool_bar_stripe_frame);
        
        frameSelectBlank   = (ImageView)findViewById(R.id.tool_bar_no_frame_thumb_selected_frame);
        frameSelectOrange  = (ImageView)findViewById(R.id.tool_bar_orange_frame_thumb_selected_frame);
        frameSelectPink    = (ImageView)findViewById(R.id.tool_bar_pink_frame_thumb_selected_frame);
        frameSelectWhite   = (ImageView)findViewById(R.id.tool_bar_white_frame_thumb_selected_frame);
        frameSelectFloral  = (ImageView)findViewById(R.id.tool_bar_floral_frame_thumb_selected_frame);
        frameSelectMadura  = (ImageView)findViewById(R.id.tool_bar_madura_frame_thumb_selected_frame);
        frameSelectGold    = (ImageView)findViewById(R.id.tool_bar_gold_frame_thumb_selected_frame);
        frameSelectDevine  = (ImageView)findViewById(R.id.tool_bar_devine_frame_thumb_selected_frame);
        frameSelectStripe  = (ImageView)findViewById(R.id.tool_bar_stripe_frame_thumb_selected_frame);

        nextBtn = (ImageButton)findViewById(R.id.top_bar_next_btn);
        backBtn = (ImageButton)findViewById(R.id.top_bar_back_btn);
        
        // Get the filtered bitmap
        mFilterdBitmap = ((ToryDailyApp)getApplication()).getFilterdPhoto();
        // Storing the unframed photo here means the share screen has an image even if no frame is
        // ever tapped.
        setFramedImage(mFilterdBitmap);
        
        //- Set click listeners
        frameBlank.setOnClickListener(this);
        frameOrange.setOnClickListener(this);
        framePink.setOnClickListener(this);
        frameWhite.setOnClickListener(this);
        frameFloral.setOnClickListener(this);
        frameMadura.setOnClickListener(this);
        frameGold.setOnClickListener(this);
        frameDevine.setOnClickListener(this);
        frameStripe.setOnClickListener(this);
        
        nextBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        
        
        // Select no frame as default
        highlightSelectedFilterThumb();
        
        // Track page view
        EasyTracker.getTracker().sendView("/Camera/Frames");
    }
	
	@Override
	public void onClick(View v){
		super.onClick(v);		
		// Views are matched by identity against the fields set in onCreate.
		if(v == frameBlank){
			// No drawing is needed, so the photo is shown and stored at once. Any composite still
			// being drawn is later dropped because its frame no longer matches.
			selectedFrame = Frame.NO_FRAME;
			highlightSelectedFilterThumb();
			setFramedImage(mFilterdBitmap);
		} else if(v == frameOrange){
			selectedFrame = Frame.ORANGE_FRAME;
			// The ID must be set before createFramedImage, because it hands selectedFrameID to
			// the worker thread that decodes the frame.
			selectedFrameID = R.drawable.bg_photo_filter_toolbar_thumb_frame_orange_full_size;
			// The highlight moves right away, while the composite is still being drawn.
			highlightSelectedFilterThumb();
			createFramedImage();
		} else if(v == framePink){
			selectedFrame = Frame.PINK_FRAME;
			selectedFrameID = R.drawable.bg_photo_filter_toolbar_thumb_frame_pink_full_size;
			highlightSelectedFilterThumb();
			createFramedImage();
		} else if(v == frameWhite){	
			selectedFrame = Frame.WHITE_FRAME;
			selectedFrameID = R.drawable.bg_photo_filter_toolbar_thumb_frame_white_full_size;
			highlightSelectedFilterThumb();
			createFramedImage();
		} else if(v == frameFloral){
			selectedFrame = Frame.FLORAL_FRAME;
			selectedFrameID = R.drawable.bg_photo_filter_toolbar_thumb_frame_floral_full_size;
			highlightSelectedFilterThumb();
			createFramedImage();
		} else if(v == frameMadura){
			selectedFrame = Frame.MADURA_FRAME;
			selectedFrameID = R.drawable.bg_photo_filter_toolbar_thumb_frame_madura_full_size;
			highlightSelectedFilterThumb();
			createFramedImage();
		} else if(v == frameGold){
			selectedFrame = Frame.GOLD_FRAME;
			selectedFrameID = R.drawable.bg_photo_filter_toolbar_thumb_frame_gold_full_size;
			highlightSelectedFilterThumb();
			createFramedImage();
		} else if(v == frameDevine){
			selectedFrame = Frame.DEVINE_FRAME;
			selectedFrameID = R.drawable.bg_photo_filter_toolbar_thumb_frame_devine_full_size;
			highlightSelectedFilterThumb();
			createFramedImage();			
		} else if(v == frameStripe){
			selectedFrame = Frame.STRIPE_FRAME;
			selectedFrameID = R.drawable.bg_photo_filter_toolbar_thumb_frame_stripe_full_size;
			highlightSelectedFilterThumb();
			createFramedImage();
			
		// Go to next screen
		} else if(v == nextBtn) {
			Intent intent = new Intent(getApplicationContext(), ImageShareActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_on_start, R.anim.slide_out_on_start);
	        
			// Track frame selection
	        String analyticLable;
	        // The label comes from selectedFrame at the moment of the tap, and the default case
	        // covers any value not listed.
	        switch(selectedFrame){
				case NO_FRAME:
					analyticLable = "No Frame";
					break;
				case ORANGE_FRAME:
					analyticLable = "Orange";
					break;
				case PINK_FRAME:
					analyticLable = "Pink";
					break;
				case WHITE_FRAME:
					analyticLable = "White";
					break;
				case FLORAL_FRAME:
					analyticLable = "Floral";
					break;
				case MADURA_FRAME:
					analyticLable = "Madhura";
					break;
				case GOLD_FRAME:
					analyticLable = "Golds";
					break;
				case DEVINE_FRAME:
					analyticLable = "Devine";
					break;
				case STRIPE_FRAME:
					analyticLable = "Stripe";
					break;
				default:
					analyticLable = "No Frame";
					break;
	        }
	        EasyTracker.getTracker().sendEvent("Frames", "SelectFrame", analyticLable, (long)-1);
			
		} else if(v == backBtn){
			// Track button clicks
	        EasyTracker.getTracker().sendEvent("Frames", "Back", "", (long)-1);
	        
			// Leaving does not touch the photo stored in the application object, which keeps the
			// last one set here.
			finish();
			overridePendingTransition(R.anim.slide_in_on_finish, R.anim.slide_out_on_finish);
		}
	}
	
	/**
	 * Hides all nine markers, then shows the one for selectedFrame. A value missing from the
	 * switch leaves all of them hidden.
	 */
	private void highlightSelectedFilterThumb(){
		frameSelectBlank.setVisibility(View.INVISIBLE);
    	frameSelectOrange.setVisibility(View.INVISIBLE);
    	frameSelectPink.setVisibility(View.INVISIBLE);
    	frameSelectWhite.setVisibility(View.INVISIBLE);
    	frameSelectFloral.setVisibility(View.INVISIBLE);
    	frameSelectMadura.setVisibility(View.INVISIBLE);
    	frameSelectGold.setVisibility(View.INVISIBLE);
    	frameSelectDevine.setVisibility(View.INVISIBLE);
    	frameSelectStripe.setVisibility(View.INVISIBLE);
		switch(selectedFrame){
			case NO_FRAME:
				frameSelectBlank.setVisibility(View.VISIBLE);
				break;
			case ORANGE_FRAME:
				frameSelectOrange.setVisibility(View.VISIBLE);
				break;
			case PINK_FRAME:
				frameSelectPink.setVisibility(View.VISIBLE);
				break;
			case WHITE_FRAME:
				frameSelectWhite.setVisibility(View.VISIBLE);
				break;
			case FLORAL_FRAME:
				frameSelectFloral.setVisibility(View.VISIBLE);
				break;
			case MADURA_FRAME:
				frameSelectMadura.setVisibility(View.VISIBLE);
				break;
			case GOLD_FRAME:
				frameSelectGold.setVisibility(View.VISIBLE);
				break;
			case DEVINE_FRAME:
				frameSelectDevine.setVisibility(View.VISIBLE);
				break;
			case STRIPE_FRAME:
				frameSelectStripe.setVisibility(View.VISIBLE);
				break;
	    }
	}
	
	@Override
    protected boolean shouldShowActionBar(){
    	return false;
    }
	
	/*
	 * Run on a new thread to avoid UI blocks.
	 */
	private void createFramedImage() {
		// Decoding and drawing 640x640 bitmaps is done off the UI thread. Only the final view
		// update is posted back. The thread draws into a bitmap of its own and reads the frame
		// chosen when it started, so taps that come before it ends change nothing it uses.
		final Frame frameChosen = selectedFrame;
		final int frameID = selectedFrameID;
		Thread t = new Thread() {
			public void run() {
				Bitmap framed = null;
				try {
					// At 4 bytes per pixel this buffer takes 640 * 640 * 4 = 1,638,400 bytes,
					// allocated anew on every framed tap.
					framed = Bitmap.createBitmap(IMAGE_WIDTH, IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
					
		            Canvas c  			= new Canvas(framed);
		            Resources res 		= getResources();		  
		            // The full-size frame is decoded on each run and disposed after drawing,
		            // because only its pixels copied into the composite are needed.
		            Bitmap frame = BitmapFactory.decodeResource(res, frameID);
		            Drawable mFramedBitmapDrawable 	= new BitmapDrawable(mFilterdBitmap);
		            Drawable frameDrawable   		= new BitmapDrawable(frame);
		            mFramedBitmapDrawable.setBounds(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);
		            frameDrawable.setBounds(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);
		            // The photo must be drawn first so the frame lies on top. The frame's opaque
		            // parts cover the photo's edges and its transparent parts let the photo show
		            // through.
		            mFramedBitmapDrawable.draw(c);
		            frameDrawable.draw(c);
					
		            ImageUtil.disposeBitmap(frame);
				} catch (Exception e){
					framed = null;
				}
				final Bitmap result = framed;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// View changes and the stored photo are updated on the UI thread. A failed
						// composite, or one whose frame is no longer selected, is dropped. The
						// previous composite is released only once it is no longer shown or stored.
						if (result != null && frameChosen == selectedFrame) {
							Bitmap previous = mFramedBitmap;
							mFramedBitmap = result;
							setFramedImage(mFramedBitmap);
							ImageUtil.disposeBitmap(previous);
						}
						// A garbage collection is requested after every attempt, whether or not
						// its result was kept.
						System.gc();
					}
				});
			}
		};

		// Being a daemon, the worker does not keep the process alive.
		t.setDaemon(true);
		t.start();
	}
    
	/**
	 * Every display path goes through here, so the image on screen and the application's stored
	 * framed photo stay the same bitmap, and the save name is reset each time.
	 */
	private void setFramedImage(Bitmap bmp) {
		setModifyView(bmp);
		
		ToryDailyApp app = (ToryDailyApp)getApplication();
		app.setFramedPhoto(bmp);
		app.setImageSaveName();
	}
    
	/**
	 * Drawing is switched off while the bitmap is swapped and back on afterwards. postInvalidate
	 * then asks for a redraw with the new bitmap.
	 */
	private void setModifyView(Bitmap framedImage){
		mModifiedImageView.setWillNotDraw(true);
		mModifiedImageView.setImageBitmap(framedImage);
		mModifiedImageView.setWillNotDraw(false);
		mModifiedImageView.postInvalidate();
	}
}
