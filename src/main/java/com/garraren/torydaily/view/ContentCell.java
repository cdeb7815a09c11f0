/*
 * Builds one list row from the cell_content layout, with a title, a date, a thumbnail and share,
 * favorite and remove buttons. Clicks on the three buttons go to one registered listener, which
 * gets the cell itself so it can read the public index and tell which row fired. The content type
 * decides which buttons show. The favorite flag only swaps the favorite button's background. The
 * XML constructors never set a content type, so button visibility stays as the layout defines it
 * until setContentType is called.
 */
package com.garraren.torydaily.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.torydaily.support.Utils;
import com.vellazo.torydaily.R;

public class ContentCell extends RelativeLayout 
	implements View.OnClickListener {
	/**
	 * Only these three values change button visibility in setContentType; any other value leaves
	 * the buttons as they were.
	 */
	public static final int CONTENT_TYPE_FAVORITE = 1;
	public static final int CONTENT_TYPE_SEARCH_RESULTS = 2;
	public static final int CONTENT_TYPE_ARCHIVED_RESULTS = 3;

	public interface ContentCellListner {
		public void shareBtnClicked(ContentCell contentCell);
		public void favoriteBtnClicked(ContentCell contentCell);
		public void removeBtnClicked(ContentCell contentCell);
	}

	private TextView titleText;
	private TextView dateText;
	public Button shareBtn;
	public Button removeBtn;
	public Button favoriteBtn;
	private ImageView imageView;
	/**
	 * Not set inside this class; the code that creates the cell stores the row position here so
	 * listener callbacks can map the cell back to its data.
	 */
	public int index;

	private ContentCellListner listner;

	/**
	 * Stays 0 for cells built through the AttributeSet constructors, which matches none of the
	 * type constants.
	 */
	private int contentType;

	public TextView getDateText() {
		return dateText;
	}
	public Button getShareBtn() {
		return shareBtn;
	}
	public Button getRemoveBtn() {
		return removeBtn;
	}
	public Button getFavoriteBtn() {
		return favoriteBtn;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public ContentCellListner getListner() {
		return listner;
	}

	public void setListner(ContentCellListner listner) {
		this.listner = listner;
	}

	/**
	 * Static so a caller can size thumbnails before any cell exists; the fixed 107 dp width is
	 * turned into pixels for the given context by Utils.convertDpToPixel.
	 */
	public static int getThumbImageWidth(Context ctx) {
		int thumbWidth= 107;
		return Utils.convertDpToPixel(ctx, thumbWidth);
	}
	public ContentCell(Context context, int cType) {
		super(context);
		// initView must run first, because setContentType changes the visibility of buttons that
		// initView looks up; in the other order those fields would still be null.
		initView();
		setContentType(cType);
	}

	public ContentCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ContentCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.cell_content, this, true);
		// Keeps the child buttons from taking focus, so a list holding this cell can still treat
		// the whole row as the focus and click target.
		this.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		titleText = (TextView) findViewById(R.id.titleTxtView);
		Typeface typeFace = 
			Utils.GetTypeface(getContext(), R.string.font_roboto_bold);
		titleText.setTypeface(typeFace);

		dateText = (TextView) findViewById(R.id.dateTxtView);
		typeFace = 
			Utils.GetTypeface(getContext(), R.string.font_roboto_regular);
		dateText.setTypeface(typeFace);

		shareBtn = (Button) findViewById(R.id.shareBtn);
		// All three buttons share this cell as their click listener, and onClick tells them apart
		// by comparing references.
		shareBtn.setOnClickListener(this);

		removeBtn = (Button) findViewById(R.id.removeBtn);
		removeBtn.setOnClickListener(this);

		favoriteBtn = (Button) findViewById(R.id.favoriteBtn);
		favoriteBtn.setOnClickListener(this);

		imageView = (ImageView) findViewById(R.id.imageView);
	}

	public void setTitle(final String title) {
		titleText.setText(title);
	}

	public void setDate(final String date) {
		dateText.setText(date);
	}

	public void setImage(final Bitmap imageBmp) {
		imageView.setImageBitmap(imageBmp);
	}

	public void setImageResource(final int resId) {
		imageView.setImageResource(resId);
	}
	
	
	/**
	 * Changes only the button's background drawable; the favorite state is not stored, so callers
	 * must set it again each time a cell is reused.
	 */
	public void setFavorite(final boolean favorite) {
		if (favorite) {
			favoriteBtn.setBackgroundResource(
					R.drawable.btn_content_cell_favorite_highlighted);
		}
		else {
			favoriteBtn.setBackgroundResource(
					R.drawable.btn_content_cell_favorite);
		}
	}

	public int getContentType() {
		return contentType;
	}

	/**
	 * For example, type 3 (archived) shows share and favorite and hides remove, while type 1 hides
	 * favorite and shows remove; an unknown type only updates the stored field.
	 */
	public void setContentType(int contentType) {
		this.contentType = contentType;
		if (contentType == CONTENT_TYPE_FAVORITE) {
			shareBtn.setVisibility(View.VISIBLE);
			favoriteBtn.setVisibility(View.GONE);
			removeBtn.setVisibility(View.VISIBLE);
		}
		else if (contentType == CONTENT_TYPE_SEARCH_RESULTS ||
		  		 contentType == CONTENT_TYPE_ARCHIVED_RESULTS	){
			shareBtn.setVisibility(View.VISIBLE);
			favoriteBtn.setVisibility(View.VISIBLE);
			removeBtn.setVisibility(View.GONE);
		}
	}
	@Override
	public void onClick(View v) {
		// With no listener set, button taps are dropped silently.
		if (listner != null) {
			if (v == shareBtn) {
				listner.shareBtnClicked(this);
			}
			else if(v == favoriteBtn) {
				listner.favoriteBtnClicked(this);
			}
			else if(v == removeBtn) {
				listner.removeBtnClicked(this);
			}
		}
	}
}
