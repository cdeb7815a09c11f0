/*
 * Parses one post's JSON into public fields, including nested audio tracks, gallery images and
 * video links held in the Serializable nested classes. initializeFromJSON fills an instance key by
 * key, copyNonNullValuesFrom merges a second parsed instance over an existing one, and toString
 * renders every field as a line-per-field dump. initializeFromJSON returns this same instance, so
 * callers can chain on it.
 */
package com.garraren.torydaily.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Post model filled from one JSON object; a field whose key is absent stays null (or false),
 * except success, which is then true, and category, which is then "".
 */
public class ToryDailyContent implements ToryDailyEntity {

	public String postId;
	public String category;
	public String thumbnailURL;
	public String title;
	public String date;
	public String sharingURL;
	public String template;
	public String body;
	public String imageAlign;
	public String[] contentImages;
	public String shopURL;
	public boolean success;
	public Audio[] audioPlayList;
	public String audioContentImage;
	public boolean shouldStyleImage;
	public FullImage[] fullImages;
	public Video video;

	@Override
	public ToryDailyEntity initializeFromJSON(JSONObject jsonObject,
			Object bundle) {

		// A JSONException from any key, such as a wrong type or a missing field inside a track or
		// image, ends parsing at that point; fields set before it keep their values, later ones
		// stay at their defaults, and the instance is still returned.
		try {
			if (jsonObject.has("success")) {
				success = jsonObject.getBoolean("success");
			} else {
				success = true;
			}
			if (jsonObject.has("thumbnail")) {
				this.thumbnailURL = jsonObject.getString("thumbnail");
			}
			// A present but empty array also gives "", and only the first entry is kept, so
			// ["news","music"] yields "news".
			if (jsonObject.has("category")
					&& jsonObject.getJSONArray("category").length() > 0) {
				this.category = jsonObject.getJSONArray("category").getString(0);
			} else {
				this.category = "";
			}
			if (jsonObject.has("shop-url")) {
				this.shopURL = jsonObject.getString("shop-url");
			}
			if (jsonObject.has("title")) {
				this.title = jsonObject.getString("title");
			}
			if (jsonObject.has("date")) {
				this.date = jsonObject.getString("date");
			}
			if (jsonObject.has("sharing-url")) {
				this.sharingURL = jsonObject.getString("sharing-url");
			}
			if (jsonObject.has("post-id")) {
				this.postId = jsonObject.getString("post-id");
			}
			if (jsonObject.has("body")) {
				this.body = jsonObject.getString("body");
			}
			if (jsonObject.has("should-style-image")) {
				this.shouldStyleImage = jsonObject
						.getBoolean("should-style-image");
			}
			// Each track object must hold artist, itunes-link and name; the array is sized first,
			// so a failure at element 2 of 4 leaves slots 2 and 3 null.
			if (jsonObject.has("tracks")) {
				JSONArray array = jsonObject.getJSONArray("tracks");
				this.audioPlayList = new Audio[array.length()];
				for (int i = 0; i < array.length(); i++) {
					JSONObject dict = array.getJSONObject(i);
					Audio song = new Audio();
					song.artist = dict.getString("artist");
					song.iTunesURL = dict.getString("itunes-link");
					song.name = dict.getString("name");
					this.audioPlayList[i] = song;
				}
			}
			if (jsonObject.has("image-align")) {
				this.imageAlign = jsonObject.getString("image-align");
			}
			if (jsonObject.has("content-images")) {
				JSONArray array = jsonObject.getJSONArray("content-images");
				this.contentImages = new String[array.length()];
				for (int i = 0; i < array.length(); i++) {
					String img = array.getString(i);
					this.contentImages[i] = img;
				}
			}

			if (jsonObject.has("template")) {
				this.template = jsonObject.getString("template");
			}
			// Every entry needs both image and comment strings, with the same partial-fill outcome
			// as tracks when one is missing.
			if (jsonObject.has("full-images")) {
				JSONArray array = jsonObject.getJSONArray("full-images");
				this.fullImages = new FullImage[array.length()];
				for (int i = 0; i < array.length(); i++) {
					JSONObject img = array.getJSONObject(i);
					FullImage f = new FullImage();
					f.imageURL = img.getString("image");
					f.comment = img.getString("comment");
					this.fullImages[i] = f;
				}
			}
			// The embed check must come first because it always builds a new Video; the file check
			// below reuses that one, so a post with both keys ends with one Video holding both
			// values.
			if (jsonObject.has("video-embed")) {
				this.video = new Video();
				this.video.videoEmbed = jsonObject.getString("video-embed");
			}
			if (jsonObject.has("video-file")) {
				if (this.video == null) {
					this.video = new Video();
				}
				this.video.videoFile = jsonObject.getString("video-file");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Merges another instance into this one, overwriting a field only when the other's value is
	 * non-null, so a partial update keeps what was already loaded. Arrays and the Video are shared
	 * by reference, not copied, and success is left untouched.
	 */
	public void copyNonNullValuesFrom(ToryDailyContent other) {
		if (other.postId != null) {
			this.postId = other.postId;
		}
		if (other.date != null) {
			this.date = other.date;
		}
		if (other.title != null) {
			this.title = other.title;
		}
		if (other.thumbnailURL != null) {
			this.thumbnailURL = other.thumbnailURL;
		}
		// After initializeFromJSON, category is never null because an absent key becomes "", so
		// merging a parsed object always replaces this category, even with "".
		if (other.category != null) {
			this.category = other.category;
		}
		if (other.sharingURL != null) {
			this.sharingURL = other.sharingURL;
		}
		if (other.template != null) {
			this.template = other.template;
		}
		if (other.body != null) {
			this.body = other.body;
		}
		if (other.shopURL != null) {
			this.shopURL = other.shopURL;
		}
		if (other.contentImages != null) {
			this.contentImages = other.contentImages;
		}
		if (other.imageAlign != null) {
			this.imageAlign = other.imageAlign;
		}
		// A primitive boolean cannot mark absence, so this is copied unconditionally and a false
		// in the other instance wins over a true here.
		this.shouldStyleImage = other.shouldStyleImage;
		if (other.fullImages != null) {
			this.fullImages = other.fullImages;
		}
		if (other.video != null) {
			this.video = other.video;
		}
		if (other.audioContentImage != null) {
			this.audioContentImage = other.audioContentImage;
		}
		if (other.audioPlayList != null) {
			this.audioPlayList = other.audioPlayList;
		}
	}

	@Override
	public String toString() {
		// Null fields print as "null"; list sections appear only when their array is non-null,
		// each entry on a line after its index, for example "0 " followed by the entry's text.
		StringBuilder builder = new StringBuilder();
		builder.append("THUMB-URL:" + this.thumbnailURL + "\n");
		builder.append("CATEGORY:" + this.category + "\n");
		builder.append("SHOP-URL:" + this.shopURL + "\n");
		builder.append("TITLE:" + this.title + "\n");
		builder.append("DATE:" + this.date + "\n");
		builder.append("SHARING-URL:" + this.sharingURL + "\n");
		builder.append("POST-ID:" + this.postId + "\n");

		if (this.audioPlayList != null) {
			builder.append("AUDIO-PLAYLIST:[\n");
			for (int i = 0; i < this.audioPlayList.length; i++) {
				builder.append(i + " " + this.audioPlayList[i] + "\n");
			}
			builder.append("]\n");
		}

		builder.append("SHOULD-STYLE-IMAGE:" + (this.shouldStyleImage ? "true" : "false") + "\n");
		builder.append("IMAGE-ALIGN:" + this.imageAlign + "\n");
		if (this.contentImages != null) {
			builder.append("CONTENT-IMAGES:[\n");
			for (int i = 0; i < this.contentImages.length; i++) {
				builder.append(i + " " + this.contentImages[i] + "\n");
			}
			builder.append("]\n");
		}
		builder.append("TEMPLATE:" + this.template + "\n");
		if (this.fullImages != null) {
			builder.append("FULL-IMAGES:[\n");
			for (int i = 0; i < this.fullImages.length; i++) {
				builder.append(i + " " + this.fullImages[i] + "\n");
			}
			builder.append("]\n");
		}

		builder.append("VIDEO:" + this.video + "\n");
		return builder.toString();
	}

	/**
	 * One track from the tracks array; toString gives three lines, each prefixed with AUDIO-.
	 */
	public static class Audio implements Serializable {
		private static final long serialVersionUID = 6769952288720425244L;
		public String name;
		public String artist;
		public String iTunesURL;

		@Override
		public String toString() {
			String prefix = "AUDIO-";
			String suffix = ":";
			String mark = "\n";
			String retValue = prefix + "NAME" + suffix + this.name + mark
					+ prefix + "ARTIST" + suffix + this.artist + mark + prefix
					+ "ITUNES-URL" + suffix + this.iTunesURL + mark;

			return retValue;
		}
	}

	/**
	 * One gallery entry pairing an image address with its caption text.
	 */
	public static class FullImage implements Serializable {
		private static final long serialVersionUID = -8732705610382931392L;
		public String imageURL;
		public String comment;

		@Override
		public String toString() {
			String prefix = "IMAGE-";
			String suffix = ":";
			String mark = "\n";
			String retValue = prefix + "URL" + suffix + this.imageURL + mark
					+ "COMMENT" + suffix + this.comment + mark;
			return retValue;
		}
	}

	/**
	 * Holds the embed and file links; either may be null when only one of the two keys was in the
	 * JSON.
	 */
	public static class Video implements Serializable {
		private static final long serialVersionUID = 7021857575263004887L;
		public String videoFile;
		public String videoEmbed;

		@Override
		public String toString() {
			String prefix = "VIDEO-";
			String suffix = ":";
			String mark = "\n";
			String retValue = prefix + "FILE" + suffix + this.videoFile + mark
					+ prefix + "EMBEDED" + suffix + this.videoEmbed + mark;
			return retValue;
		}
	}
}
