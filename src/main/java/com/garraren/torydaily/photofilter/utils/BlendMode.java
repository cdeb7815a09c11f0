package com.garraren.torydaily.photofilter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Builds a composite image pixel by pixel. The existing composite is the bottom ("b") layer and
 * each blended image is the top ("t") layer.
 */
public class BlendMode {

	/**
	 * This is normal mode where blending not involved.
	 */
	public static final int BLEND_MODE_NONE = -1;
	/**
	 * The result color is the inverse of the product of the inverses of the underlying and source colors. 
	 * The resulting color is always at least as light as either the source or backdrop color. An image is 
	 * lightened by covering it with another image with this mode. Enter filled with black, has no effect.
	 */
	public static final int BLEND_MODE_SCREEN = 0;
	/**
	 * Overlays are like combined multiply and screen blending modes. In the Overlay mode, dark colors become darker 
	 * and light colors become lighter. Overlay is a very popular blend mode to apply colors to grayscale images.
	 */
	public static final int BLEND_MODE_OVERLAY = 1;
	/**
	 * The result color is always at least as dark as either of the two constituent colors. 
	 * Multiplying any color with black produces black. Multiplying any color with white leaves the original color unchanged.
	 */
	public static final int BLEND_MODE_MULTIPLY = 2;
	/**
	 * Hard Light blend mode produces a lot of contrast when applied to an image. 
	 * With hard light blend mode the top layer of pixels is blended as if with the multiply blend mode if the bottom layer is dark and as if with the screen blend mode if the bottom layer is light.
	 */
	public static final int BLEND_MODE_HARDLIGHT = 3;

	private final int[] colors;
	private final int width;
	private final int height;

	public BlendMode(int width, int height) {
		this.width = width;
		this.height = height;
		// 255 as an ARGB int has alpha 0, so the canvas starts fully transparent. With bA 0 the
		// alpha step returns the top pixel unchanged, so the first image is copied as is.
		colors = new int[width * height];
		// Probably more efficient ways to do this, we could use Arrays.fill on api 9+
		for (int i = 0; i < colors.length; i++) {
			colors[i] = 255;
		}
	}

	public BlendMode(Bitmap srcImage) {
		this(srcImage.getWidth(), srcImage.getHeight());
		blendImage(srcImage, BLEND_MODE_NONE, 255);
	}


	public Bitmap getCompositeBitMap() {
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Returns the backing array itself, so writes to it change the composite.
	 */
	public int[] getColors() {
		return colors;
	}
	
	/**
	 * Pixels are paired by flat index, so the image must have the composite's width and at least
	 * as many pixels; a different width misaligns rows and fewer pixels throws.
	 */
	public void blendImage(Bitmap image, int blendMode, int alpha) {
	
		final int drawWidth = image.getWidth();
		final int drawHeight = image.getHeight();
		final int[] srcColors = new int[drawWidth * drawHeight];
		image.getPixels(srcColors, 0, drawWidth, 0, 0, drawWidth, drawHeight);
		
		if (blendMode == BLEND_MODE_SCREEN) {
			for (int i = 0; i < colors.length; i++) {
				colors[i] = screenBlendmode(colors[i], srcColors[i], alpha);
			}
		}
		else if (blendMode == BLEND_MODE_OVERLAY) {
			for (int i = 0; i < colors.length; i++) {
				colors[i] = overlayBlendmode(colors[i], srcColors[i], alpha);
			}
		}
		else if (blendMode == BLEND_MODE_MULTIPLY) {
			for (int i = 0; i < colors.length; i++) {
				colors[i] = multiplyBlendmode(colors[i], srcColors[i], alpha);
			}
		}
		else if (blendMode == BLEND_MODE_HARDLIGHT) {
			for (int i = 0; i < colors.length; i++) {
				colors[i] = hardlightBlendmode(colors[i], srcColors[i], alpha);
			}
		}
		else {
			for (int i = 0; i < colors.length; i++) {
				colors[i] = normalBlendmode(colors[i], srcColors[i]);
			}
		}
	}

	private int normalBlendmode(int Csrc, int Cdst) {
		
		int bR = Color.red(Csrc);
		int bG = Color.green(Csrc);
		int bB = Color.blue(Csrc);
		int bA = Color.alpha(Csrc);
		
		int tR = Color.red(Cdst);
		int tG = Color.green(Cdst);
		int tB = Color.blue(Cdst);
		int tA = Color.alpha(Cdst);
		
		// Formula : Ctop

		int rR = tR;
		int rG = tG;
		int rB = tB;
		
		// Apply alpha
		rR = getBlendEffectWithAlpha(bA, tA, tR, bR, rR);
		rG = getBlendEffectWithAlpha(bA, tA, tG, bG, rG);
		rB = getBlendEffectWithAlpha(bA, tA, tB, bB, rB);
		int ra = alphaBlend(bA, tA);

		int Cblend = Color.argb(ra, rR, rG, rB);
		return Cblend;
	}

	
	private int screenBlendmode(int Csrc, int Cdst, int alpha) {
		
		int bR = Color.red(Csrc);
		int bG = Color.green(Csrc);
		int bB = Color.blue(Csrc);
		int bA = Color.alpha(Csrc);
		
		int tR = Color.red(Cdst);
		int tG = Color.green(Cdst);
		int tB = Color.blue(Cdst);
		int tA = Color.alpha(Cdst);
		
		// Formula : Cdest = 255 - ((255 - topcolor) * (255 - baseColor))/255;

		int rR = (int) ((((tR + bR) * 255 - tR * bR) / 255) + 0.5);
		int rG = (int) ((((tG + bG) * 255 - tG * bG) / 255) + 0.5);
		int rB = (int) ((((tB + bB) * 255 - tB * bB) / 255) + 0.5);
	
		// Apply alpha
		rR = getBlendEffectWithAlpha(bA, tA, tR, bR, rR);
		rG = getBlendEffectWithAlpha(bA, tA, tG, bG, rG);
		rB = getBlendEffectWithAlpha(bA, tA, tB, bB, rB);
		int ra = alphaBlend(bA, tA);

		int Cblend = Color.argb(ra, rR, rG, rB);
		return Cblend;
	}

	private int multiplyBlendmode(int Csrc, int Cdst, int alpha) {

		int bR = Color.red(Csrc);
		int bG = Color.green(Csrc);
		int bB = Color.blue(Csrc);
		int bA = Color.alpha(Csrc);
		
		int tR = Color.red(Cdst);
		int tG = Color.green(Cdst);
		int tB = Color.blue(Cdst);
		int tA = Color.alpha(Cdst);

		// Example: 100 times 200 gives 20000 / 255 = 78.
		int rR = (int) (tR * bR / 255 + 0.5);
		int rG = (int) (tG * bG / 255 + 0.5);
		int rB = (int) (tB * bB / 255 + 0.5);

		// Apply alpha
		rR = getBlendEffectWithAlpha(bA, tA, tR, bR, rR);
		rG = getBlendEffectWithAlpha(bA, tA, tG, bG, rG);
		rB = getBlendEffectWithAlpha(bA, tA, tB, bB, rB);
		int ra = alphaBlend(bA, tA);

		int Cblend = Color.argb(ra, rR, rG, rB);
		return Cblend;
	}

	private int hardlightBlendmode(int Csrc, int Cdst, int alpha) {
		
		int bR = Color.red(Csrc);
		int bG = Color.green(Csrc);
		int bB = Color.blue(Csrc);
		int bA = Color.alpha(Csrc);	
		
		int tR = Color.red(Cdst);
		int tG = Color.green(Cdst);
		int tB = Color.blue(Cdst);
		int tA = Color.alpha(Cdst);

		// A base channel of 127 or less multiplies the top by twice the base; 128 or more screens
		// it with twice the base minus one.
		int rR = (bR / 255.0) < 0.5 ? (int) ((tR / 255.0 * (2 * bR / 255.0) * 255.0) + 0.5) : (int) ((tR / 255.0 + ((2 * bR / 255.0 ) - 1.0) - tR / 255.0 * ((2 * bR / 255.0 ) - 1.0)) * 255.0 + 0.5);
		int rG = (bG / 255.0) < 0.5 ? (int) ((tG / 255.0 * (2 * bG / 255.0) * 255.0) + 0.5) : (int) ((tG / 255.0 + ((2 * bG / 255.0 ) - 1.0) - tG / 255.0 * ((2 * bG / 255.0 ) - 1.0)) * 255.0 + 0.5);
		int rB = (bB / 255.0) < 0.5 ? (int) ((tB / 255.0 * (2 * bB / 255.0) * 255.0) + 0.5) : (int) ((tB / 255.0 + ((2 * bB / 255.0 ) - 1.0) - tB / 255.0 * ((2 * bB / 255.0 ) - 1.0)) * 255.0 + 0.5);

		// Apply alpha
		rR = getBlendEffectWithAlpha(bA, tA, tR, bR, rR);
		rG = getBlendEffectWithAlpha(bA, tA, tG, bG, rG);
		rB = getBlendEffectWithAlpha(bA, tA, tB, bB, rB);
		int ra = alphaBlend(bA, tA);

		int Cblend = Color.argb(ra, rR, rG, rB);
		return Cblend;
	}
	
	private int overlayBlendmode(int Csrc, int Cdst, int alpha){
		// Overlay is hard light with the layers swapped, so the top image decides between multiply
		// and screen.
		return hardlightBlendmode(Cdst, Csrc, alpha); // top image and bottom image become switched
	}

	/**
	 * Weighs the blended value against the two raw colors by their alphas, scaled by 255. With
	 * both alphas 255 the divider is 65025 and the result is just rR. With both alphas 0 the
	 * divider is 0 and rR is returned unchanged.
	 */
	private int getBlendEffectWithAlpha(int bA, int tA, int tR, int bR, int rR) {
		int divider = (tA + bA) * 255 - tA * bA;
		if (divider != 0) {
			rR = Math.min((((255 - bA) * tA * tR) + (tA * bA * rR) + ((255 - tA) * bA * bR)) / divider, 255);
		}
		return rR;
	}

	/**
	 * Example: 128 and 128 give 256 - 16384 / 255 = 192.
	 */
	private int alphaBlend(int bA, int tA){
		return (int) Math.ceil((tA + bA
				- ((tA * bA) / 255)));
	}
	
	/**
	 * Matching ignores case; any other name falls back to BLEND_MODE_NONE, and a null value
	 * throws.
	 */
	public static int getBlendMode(String value) {
		return  value.equalsIgnoreCase("SCREEN") ? BlendMode.BLEND_MODE_SCREEN :
				value.equalsIgnoreCase("OVERLAY") ? BlendMode.BLEND_MODE_OVERLAY :
				value.equalsIgnoreCase("MULTIPLY") ? BlendMode.BLEND_MODE_MULTIPLY :
				value.equalsIgnoreCase("HARDLIGHT") ? BlendMode.BLEND_MODE_HARDLIGHT : BlendMode.BLEND_MODE_NONE;
	}
}
