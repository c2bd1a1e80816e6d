/*
 * Stand-in for the Google Maps v1 add-on's MapView, which no package registry serves: a blank map
 * (no tiles are fetched) on which the overlays are drawn, with zoom, centre and spans kept as the
 * real view keeps them (256 pixels span the world's 360 degrees at zoom 0, doubling each level).
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private int zoom = MIN_ZOOM;
	private GeoPoint center = new GeoPoint(0, 0);

	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public int getZoomLevel() {
		return zoom;
	}

	int setZoom(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		postInvalidate();
		return zoom;
	}

	void setCenter(GeoPoint point) {
		center = point;
		postInvalidate();
	}

	/** Pixels for one degree at the current zoom. */
	private double pixelsPerDegree() {
		return 256.0 * (1 << zoom) / 360.0;
	}

	public int getLatitudeSpan() {
		return (int) (getHeight() / pixelsPerDegree() * 1E6);
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() / pixelsPerDegree() * 1E6);
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint p, Point out) {
				Point result = out == null ? new Point() : out;
				double ppd = pixelsPerDegree() / 1E6;
				result.x = (int) (getWidth() / 2 + (p.getLongitudeE6() - center.getLongitudeE6()) * ppd);
				result.y = (int) (getHeight() / 2 - (p.getLatitudeE6() - center.getLatitudeE6()) * ppd);
				return result;
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		List<Overlay> copy;
		synchronized (overlays) {
			copy = new ArrayList<Overlay>(overlays);
		}
		for (Overlay overlay : copy) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
