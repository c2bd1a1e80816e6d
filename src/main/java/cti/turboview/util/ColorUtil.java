/*
 * Packs, unpacks and mixes 32-bit ARGB ints, with alpha in the top byte and blue in the bottom.
 * Mixing paths end in createColor, which range-checks each channel before packing. The
 * interpolators weight colors with rgbColorMult and join them with addColors, which clamps sums to
 * 0..255.
 */
package cti.turboview.util;

import java.util.Arrays;

/**
 * Helper class for color utility methods.
 */
public final class ColorUtil {
	/**
	 * A null out gets a new length-4 array. Length 3 takes red, green and blue, length 4 adds
	 * alpha at index 3, and any other length throws.
	 */
	public static int[] parseColor(int pixel, int[] out) {
		if(out == null) out = new int[4];
		if(out.length == 3) {
			out[0] = getRed(pixel);
			out[1] = getGreen(pixel);
			out[2] = getBlue(pixel);
		}
		if(out.length == 4) {
			out[0] = getRed(pixel);
			out[1] = getGreen(pixel);
			out[2] = getBlue(pixel);
			out[3] = getAlpha(pixel);
		} else if(out.length != 3) {
			throw new ArrayIndexOutOfBoundsException("Improper length to hold RGB or RGBA values, length must be 3 or 4");
		}
		return out;
	}
	
	public static String getBinaryString(int pixel) {
		StringBuffer s = new StringBuffer();
		// Bit 0 is appended first, so reversing puts the top bit first, with all 32 digits kept.
		for(int i = 0; i < 32; i++) s.append((pixel >> i) & 0x01);
		s.reverse();
		return s.toString();
	}
	
	public static String getDecimalString(int color) {
		return getAlpha(color) + ", " + getRed(color) + ", " + getGreen(color) + ", " + getBlue(color);
	}
	
	public static int getRed(int pixel) {
		return (pixel & 0x00FF0000) >> 16;
	}

	public static int setRed(int pixel, int red) {
		return (pixel & 0xFF00FFFF) | (red << 16);
	}
	
	public static int getGreen(int pixel) {
		return (pixel & 0x0000FF00) >> 8;
	}

	public static int setGreen(int pixel, int green) {
		return (pixel & 0xFFFF00FF) | (green << 8);
	}
	
	public static int getBlue(int pixel) {
		return (pixel & 0x000000FF);
	}
	
	public static int setBlue(int pixel, int blue) {
		return (pixel & 0xFFFFFF00) | blue;
	}
	
	public static int getAlpha(int pixel) {
		// Rotating the masked top byte right by 24 moves it to the low byte, giving 0..255 with no
		// sign extension.
		return Integer.rotateRight(pixel & 0xFF000000, 24);
	}
	
	public static int setAlpha(int pixel, int alpha) {
		return (pixel & 0x00FFFFFF) | (alpha << 24);
	}

	public static int createColor(double alpha, double r, double g, double b) {
		if(alpha > 1.0 || alpha < 0.0)
			throw new IllegalArgumentException("Alpha must be between 0 and 1.");

		if(r > 1.0 || r < 0.0)
			throw new IllegalArgumentException("Red must be between 0 and 1.");

		if(g > 1.0 || g < 0.0)
			throw new IllegalArgumentException("Green must be between 0 and 1.");

		if(b > 1.0 || b < 0.0)
			throw new IllegalArgumentException("Blue must be between 0 and 1.");

		// Scaling truncates, so 0.5 becomes 127 and only 1.0 reaches 255.
		int intAlpha = (int) (alpha * 255);
		int intRed = (int) (r * 255);
		int intGreen = (int) (g * 255);
		int intBlue = (int) (b * 255);

		return createColor(intAlpha, intRed, intGreen, intBlue);
	}

	public static int createColor(int alpha, int r, int g, int b) {
		if(alpha > 255 || alpha < 0)
			throw new IllegalArgumentException("Alpha component '" + alpha + "' out of range [0, 255].");
		if(r > 255 || r < 0)
			throw new IllegalArgumentException("Red component '" + r + "' out of range [0, 255].");
		if(g > 255 || g < 0)
			throw new IllegalArgumentException("Green component '" + g + "' out of range [0, 255].");
		if(b > 255 || b < 0)
			throw new IllegalArgumentException("Blue component '" + b + "' out of range [0, 255].");

		int pixel = 0;
		// Example: (255, 16, 32, 64) packs to 0xFF102040.
		pixel |= ((alpha << 24) & 0xFF000000);
		pixel |= ((r << 16) & 0x00FF0000);
		pixel |= ((g << 8) & 0x0000FF00);
		pixel |= b;
		return pixel;
	}
	
	/**
	 * This is made for a gradient.
	 */
	public static int linearInterpolateRGBColor(float percentage, int[] colors, float[] positions) {
		int index = Arrays.binarySearch(positions, percentage);
		DebugLog.e("ColorUtil", percentage + " maps to " + index);
		// A miss returns minus the insertion point minus one, so -index - 2 is the entry below
		// percentage: positions {0, 0.25, 0.5, 1} with 0.375 give -3, then index 1. Values below
		// the first position use 0.
		if(index < 0) {
			index = -index - 2;
			if(index < 0) index = 0;
		}
		if(index + 1 >= colors.length) { // last index, return last entry in interpolation array
			return colors[index];
		}
		// The weight is the share of this segment covered, e.g. 0.375 between 0.25 and 0.5 is 0.5.
		float t = (percentage - positions[index]) / (positions[index + 1] - positions[index]);
		return addColors(rgbColorMult(colors[index], 1 - t), 
				rgbColorMult(colors[(index + 1)], t));
	}
	
	public static int linearInterpolateRGBColor(float percentage, int... colors) {
		// Maps percentage onto n - 1 equal segments: with three colors, 0.75 scales to 1.5, giving
		// index 1 and t 0.5, while 1.0 gives index 2 and the last color.
		int index = (int) ((colors.length - 1) * percentage);
		if(index + 1 >= colors.length) { // last index, return last entry in interpolation array
			return colors[index];
		}
		float t = (colors.length - 1) * percentage - index; // share of this segment
		// rgbColorMult keeps alpha, so the two alphas add and addColors clamps them; two opaque
		// colors stay at 255.
		return addColors(rgbColorMult(colors[index], 1f - t), 
				rgbColorMult(colors[index + 1], t));
	}
	
	public static int addColors(int... colors) {
		// Sums each channel over all colors and saturates at 255 rather than wrapping; with no
		// colors the result is 0.
		int alpha = 0, r = 0, g = 0, b = 0;
		for(int c : colors) {
			alpha += getAlpha(c);
			r += getRed(c);
			g += getGreen(c);
			b += getBlue(c);
		}
		return createColor(clamp(alpha, 0, 255), clamp(r, 0, 255), clamp(g, 0, 255), clamp(b, 0, 255));
	}
	
	private static int clamp(int value, int min, int max) {
	    return Math.max(min, Math.min(max, value));
	}
	
	public static int exponentialInterpolateRGBColor(float percentage, int... colors) {
		int index = (int) ((colors.length - 1) * percentage);
		if(index + 1 >= colors.length) { // last index, return last entry in interpolation array
			return colors[index];
		}
		float t = (colors.length - 1) * percentage - index; // share of this segment
		float oneMinus = 1f - t;
		// The squared weights sum below 1 inside a segment: at t = 0.5 each is 0.25, so two equal
		// colors blend to half their RGB.
		return addColors(rgbColorMult(colors[index], oneMinus * oneMinus),
				rgbColorMult(colors[index + 1], t * t));
	}
	
	/**
	 * Multiplies the red, green and blue components by the given value; the alpha component is kept.
	 */
	public static int rgbColorMult(int color, float value) {
		// Truncates each product; value must keep every channel within 0..255, or createColor
		// throws.
		return createColor(getAlpha(color), (int) (getRed(color) * value), (int) (getGreen(color) * value), (int) (getBlue(color) * value));
	}
	
	public static int argbColorMult(int color, float value) {
		return createColor((int) (getAlpha(color) * value), (int) (getRed(color) * value), (int) (getGreen(color) * value), (int) (getBlue(color) * value));
	}
	
	/**
	 * Applies the alpha component directly to the r, g, and b components of the color.
	 */
	public static void applyAlpha(int[] rgba) {
		// rgba needs at least four entries, with alpha at index 3; for example, alpha 128 scales a
		// red of 200 by about 0.502 to 100.
		double alpha = rgba[3] / 255.0;
		for(int i = 0; i < 3; i++) {
			rgba[i] = (int) (rgba[i] * alpha);
		}
	}
	
	/**
	 * Averages the r, g, and b components after the alpha component has been applied to them.
	 */
	public static int getARGBMaxIntensity(int argbColor) {
		int rgba[] = parseColor(argbColor, null);
		applyAlpha(rgba);
		int value = 0;
		for(int i = 0; i < 3; i++) value += rgba[i];
		return value / 3;
	}
	
	public static int getRGBMaxIntensity(int rgbColor) {
		// Largest of red, green and blue; alpha is ignored.
		return Math.max(Math.max(getRed(rgbColor), getGreen(rgbColor)), getBlue(rgbColor));
	}
	
	public static int getHSVAvgIntensity(int rgbaColor) {
		// Plain mean of red, green and blue with integer division; alpha is ignored.
		return (getRed(rgbaColor) + getGreen(rgbaColor) + getBlue(rgbaColor)) / 3;
	}
	
	public static int getYIQIntensity(int rgbaColor) {
		// The weighted sum tops out at 255 + 127 + 63 = 445, so dividing by 445 and scaling by 255
		// keeps the result in 0..255.
		return (int) ((getGreen(rgbaColor) + getRed(rgbaColor) / 2 + getBlue(rgbaColor) / 4) / 445.0 * 255);
	}
	
	public static void main(String[] args) {
		System.out.println("MAIN");
	}
}
