/*
 * Stand-in for the Google Maps v1 add-on's MapController: sets the view's zoom and centre.
 */
package com.google.android.maps;

public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public int setZoom(int zoomLevel) {
		return view.setZoom(zoomLevel);
	}

	public void setCenter(GeoPoint point) {
		view.setCenter(point);
	}
}
