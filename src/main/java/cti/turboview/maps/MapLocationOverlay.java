/*
 * Keeps locations by id in a map whose own lock guards every access, and paints each location as a
 * filled circle with its name. Updates can come from any thread; draw copies the values under the
 * lock and paints outside it, so drawing never holds the lock.
 */
package cti.turboview.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws each user's location as a marker with the user's name. Locations change on the packet
 * thread and are drawn on the UI thread, so every access holds the map's lock.
 */
public class MapLocationOverlay extends Overlay {
	private static final float MARKER_RADIUS = 8f;

	/**
	 * Insertion order sets drawing order, with later entries painted on top; putting an existing
	 * id replaces its location but keeps its place.
	 */
	private final Map<Long, MapLocation> locations = new LinkedHashMap<Long, MapLocation>();
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapLocationOverlay(Context context) {
		markerPaint.setColor(Color.rgb(0xD0, 0x20, 0x20));
		textPaint.setColor(Color.BLACK);
		// The text size is 14 scaled by screen density, e.g. 28 px at density 2.
		textPaint.setTextSize(14f * context.getResources().getDisplayMetrics().density);
	}

	public void addLocation(long id, MapLocation location) {
		synchronized (locations) {
			locations.put(id, location);
		}
	}

	public MapLocation getLocation(long id) {
		synchronized (locations) {
			return locations.get(id);
		}
	}

	public void removeLocation(long id) {
		synchronized (locations) {
			locations.remove(id);
		}
	}

	public boolean hasLocations() {
		synchronized (locations) {
			return !locations.isEmpty();
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		List<MapLocation> copy;
		synchronized (locations) {
			copy = new ArrayList<MapLocation>(locations.values());
		}
		Point p = new Point();
		for (MapLocation location : copy) {
			mapView.getProjection().toPixels(location.getPoint(), p);
			canvas.drawCircle(p.x, p.y, MARKER_RADIUS, markerPaint);
			// The label starts 10 px right of the center (radius 8 plus 2), with its baseline 4 px
			// below it.
			canvas.drawText(location.getName(), p.x + MARKER_RADIUS + 2, p.y + MARKER_RADIUS / 2, textPaint);
		}
	}
}
