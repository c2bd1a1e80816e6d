package cti.turboview.gui;

import android.graphics.Rect;
import android.view.View;

/** The purpose of this class is to automatically take into account different 
 * screen resolutions by scaling hit test rectangles
 * 
 *
 */
public class HitRect {
	/**
	 * Kept in the coordinates of the original layout; scaled on each hit test.
	 */
	final Rect r = new Rect();
	Object id;
	private int origH, origW;
	
	/* left, top, right, bottom */
	public HitRect(Object id, int originalwidth, int originalheight, int l, int t, int r, int b) {
		this.r.set(l, t, r, b);
		
		/* hex values in layout are based on original screen heights, so keep that
		 * if we later change from desired.
		 * User views size may be different from original layout, so
		 * we have to scale based off the current screen size. 
		 */
		this.id = id;
		this.origH = originalheight;
		this.origW = originalwidth;
	}

	/* do hit-test */
	public boolean contains(View v, int x, int y) {
		// With origW 480 and a view 960 wide, scalex is 2.0 and a left edge of 10 becomes 20.
		// origW and origH must be non-zero.
		final float scalex = (float)v.getWidth() / origW;
		final float scaley = (float)v.getHeight() / origH;
		Rect scaled = new Rect(r);
		// The compound assignment truncates the scaled float back to int.
		scaled.left *= scalex;
		scaled.right *= scalex;
		scaled.bottom *= scaley;
		scaled.top *= scaley;
		return scaled.contains(x, y);
	}

	public Object getID() {
		return id;
	}
}
