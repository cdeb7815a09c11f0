/*
 * Holds one product's display and link fields, filled from a JSON object; search results deliver
 * these as their product array.
 */
package com.garraren.torydaily.model;

import org.json.JSONObject;

public class ToryDailyProduct implements ToryDailyEntity
{
	public String productId;
	public String thumbnailURL;
	public String title;
	public String storeURL;
	public String price;
	public String salePrice;
	public String sharingURL;
	
	/**
	 * Each field comes from a JSON key whose name differs from the field, such as "saleprice" and
	 * "thumbnail". Missing keys leave the field null. Returns this so that the call can be
	 * chained.
	 */
	public ToryDailyEntity initializeFromJSON(JSONObject jsonObject, Object data)
	{
		this.productId = jsonObject.optString("product-id", null);
		this.thumbnailURL = jsonObject.optString("thumbnail", null);
		this.title = jsonObject.optString("title", null);
		this.storeURL = jsonObject.optString("store-url", null);
		this.price = jsonObject.optString("price", null);
		this.salePrice = jsonObject.optString("saleprice", null);
		this.sharingURL = jsonObject.optString("sharing-url", null);
		return this;
	}

}
