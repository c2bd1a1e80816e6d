/*
 * Stand-in for the Google Maps v1 add-on's Projection: from a position to the view's pixels.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint point, Point out);
}
