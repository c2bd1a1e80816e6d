package cti.turboview.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

/**
 * Cache for graphical resources that need to be used again and again.
 */
public final class ImageCache {
	// don't allow instances
	private ImageCache() {}

	/**
	 * The input bitmap is left unchanged, and the result is a new ARGB_8888 bitmap of the same
	 * size.
	 */
	public static Bitmap tintImageAndCopy(Bitmap bitmap, int color) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		tintPixels(pixels, color);
		return Bitmap.createBitmap(pixels,0, w, w,h, 
				Bitmap.Config.ARGB_8888);
	}
	
	public static void tintPixels(int[] pixels, int color) {
		for(int i = 0; i < pixels.length; i++) {
			int pixel = pixels[i];
			int alpha = ColorUtil.getAlpha( pixel );
			// Fully transparent pixels are skipped. Others are ANDed with color and keep their own
			// alpha, so 0x80FFFFFF with 0xFFFF0000 gives 0x80FF0000.
			if(alpha > 0) {
				pixel &= color;
				pixel = ColorUtil.setAlpha( pixel, alpha);
				pixels[i] = pixel;
			}
		}
	}
		
	/**
	 * Changes the image so that each non transparent pixel is a new color
	 * defined by a mask, modifying the bitmap in place.
	 * 
	 * @param bitmap the input bitmap
	 * @param color the mask color
	 */
	public static void tintImage(Bitmap  bitmap, int color) {
		// modify the image 
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		
		bitmap.getPixels(pixels, 0, w, 0, 0, bitmap.getWidth(), bitmap.getHeight());
		tintPixels(pixels, color);
		// setPixels needs a mutable bitmap; Android throws IllegalStateException for an immutable
		// one.
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}
	
	/**
	 * HashMap that contains resource id -> Bitmap mappings. 
	 */
	private final static HashMap<Integer, Bitmap> imgMap = new HashMap<Integer, Bitmap>();
	
	/**
	 * Attempts to load the image specified by the given resource id. If the image was previously loaded, this method
	 * will not load the image immediately but will instead return a reference to previous image. If the image cannot
	 * be loaded, a RuntimeException will be thrown.
	 * 
	 * @param res the Resources that will be used to decode the image
	 * @param id the resource id of the image to load.
	 * 
	 * @return a reference to the Bitmap that has been/was loaded.
	 */
	public static Bitmap getImage(Resources res, int id) {
		// Keyed by id only, so the Resources passed on the first call decide the bitmap returned
		// later.
		Bitmap img = imgMap.get(id);
		
		if(img == null) {
			img = BitmapFactory.decodeResource(res,id);
			
			if(img == null) throw new RuntimeException("Unable to load image " + id);
			
			imgMap.put(id, img);
		}
		
		return img;
	}
}
