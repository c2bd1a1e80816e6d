/*
 * Shows users on a Google map and keeps their markers current. onCreate builds the MapView, using
 * the debug or release key from resources, places the users passed in intent extras on a
 * MapLocationOverlay, and registers a listener for user status packets. That listener adds, moves
 * or removes markers by user id and recenters only when the map was empty. The zoom is saved to
 * default preferences in onPause and applied again in onResume, and the listener is removed in
 * finish() and onDestroy().
 */
package com.telrerel.cti;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import cti.turboview.data.Constants;
import cti.turboview.maps.MapLocation;
import cti.turboview.maps.MapLocationOverlay;
import cti.turboview.packet.UserAvailabilityStruct;
import cti.turboview.packet.UserStatusChangeMsg;
import cti.turboview.protocol.data.User;
import cti.turboview.protocol.listeners.PacketEvent;
import cti.turboview.protocol.listeners.PacketListener;
import cti.turboview.util.DebugLog;

public class GoogleMapsActivity extends MapActivity {

	public static final String TAG = "TrboVui MAPPING";

	private MapView mapView;
	private MapLocationOverlay mapOverlay;
	private UserUpdateListener userUpdateListener;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.e(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		TurboViewHelper helper = TurboViewHelper.getHandle();
		userUpdateListener = new UserUpdateListener();

		String key;
		{
			Resources res = getResources();
			// Constants.debugging chooses which resource string is used as the map key.
			if (Constants.debugging) {
				key = res.getString(R.string.debug_api_key);
			} else {
				key = res.getString(R.string.release_api_key);
			}
		}

		mapView = new MapView(this, key);
		this.setContentView(mapView);

		if (helper != null) {
			mapOverlay = new MapLocationOverlay(this);

			mapView.setBuiltInZoomControls(true);
			mapView.setEnabled(true);
			mapView.setClickable(true);
			mapView.getOverlays().add(mapOverlay);

			MapController controller = mapView.getController();

			int i = 0;
			MapLocation center = null;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Read the numbered user entries until one is missing.
				while (true) {
					// Extras are numbered per user, as name0, id0, lon0, lat0, then name1 and so
					// on. For example, with entries 0 and 1 present, index 2 has no name, so the
					// loop stops after two users. A gap ends the scan, even if later indices
					// exist.
					String name = extras.getString("name" + i);
					long id = extras.getLong("id" + i, -1);
					float lon = extras.getFloat("lon" + i, -1);
					float lat = extras.getFloat("lat" + i, -1);
					if (name == null || id == -1) {
						break;
					} else {
						// A user whose latitude or longitude is zero gets no marker. center ends
						// up as the last user that was placed.
						if (lat != 0 && lon != 0) {
							MapLocation loc = new MapLocation(name, name, lat, lon);
							center = loc;
							mapOverlay.addLocation(id, loc);
						}
					}
					i++;
				}
			}

			// This zoom is replaced in onResume, which runs after onCreate and applies the saved
			// level.
			controller.setZoom(14);
			if (center != null) {
				controller.setCenter(center.getPoint());
			}

			// The listener is registered only after the overlay exists, because its callback uses
			// mapOverlay.
			helper.addListener(UserStatusChangeMsg.class, userUpdateListener);

			mapView.postInvalidate();
		} else {
			Log.e(TAG, "Helper was null in google maps.");
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugLog.e(TAG, "onPause()");

		// Save the map zoom level and spans in the preferences.
		if (mapView != null) {

			// Get the current zoom, and update the preferences so on our next run, we can use where we left off.
			int mapZoom = mapView.getZoomLevel();
			int mapLatitudeSpan = mapView.getLatitudeSpan();
			int mapLongitudeSpan = mapView.getLongitudeSpan();

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putInt("trbovui_map_zoom", mapZoom);
			editor.putInt("trbovui_map_lat", mapLatitudeSpan);
			editor.putInt("trbovui_map_lon", mapLongitudeSpan);
			editor.commit();

			DebugLog.e(TAG, "On pause map zoom=" + mapZoom);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.e(TAG, "onResume()");

		// Restore the saved map zoom level.
		if (mapView != null) {
			// When no zoom has been saved yet, the default of 14 is the same as the level set in
			// onCreate.
			int mapZoom = PreferenceManager.getDefaultSharedPreferences(this).getInt(
					"trbovui_map_zoom", 14);
			int mapLatitudeSpan = PreferenceManager.getDefaultSharedPreferences(this).getInt(
					"trbovui_map_lat", Integer.MAX_VALUE);
			int mapLongitudeSpan = PreferenceManager.getDefaultSharedPreferences(this).getInt(
					"trbovui_map_lon", Integer.MAX_VALUE);

			MapController controller = mapView.getController();

			DebugLog.e(TAG, "On resume Map Zoom=" + mapZoom);
			controller.setZoom(mapZoom);
		}
	}

	@Override
	public void finish() {
		TurboViewHelper helper = TurboViewHelper.getHandle();
		if (helper != null) {
			helper.removeListener(UserStatusChangeMsg.class, userUpdateListener);
		}
		super.finish();
	}

	/** Also destroyed without finish(), as on a configuration change: the listener goes then too. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TurboViewHelper helper = TurboViewHelper.getHandle();
		if (helper != null) {
			helper.removeListener(UserStatusChangeMsg.class, userUpdateListener);
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this method; no route is ever drawn here.
		return false;
	}

	private final class UserUpdateListener implements PacketListener {
		@Override
		public void receivedPacket(PacketEvent packet) {
			if (!packet.isConsumed()) {
				UserStatusChangeMsg update = (UserStatusChangeMsg) packet.getPacket();

				MapLocation center = null;

				// Read before the loop, so markers added from this packet do not count as existing
				// ones.
				boolean hasLocations = mapOverlay.hasLocations();
				for (UserAvailabilityStruct uas : update.status) {
					User u = uas.user;
					long uid = u.id;
					MapLocation loc = mapOverlay.getLocation(uid);

					// Status id 0 updates or adds a marker, ids 1 and 2 remove it, and any other
					// id leaves it unchanged.
					switch (uas.userStatus.id) {
					case 0:
						if (loc != null) {
							// An existing marker is moved even when the new coordinates are zero;
							// only new markers need nonzero ones.
							loc.setName(u.toDisplayString());
							loc.setLocation(uas.latitude, uas.longitude);
						} else {
							if (uas.latitude != 0 && uas.longitude != 0) {
								loc = new MapLocation(u.toDisplayString(), u.toDisplayString(),
										uas.latitude, uas.longitude);
								mapOverlay.addLocation(uid, loc);
								// If one packet adds several users, the last one added becomes the
								// center.
								center = loc;
							}
						}
						break;
					case 1:
					case 2:
						mapOverlay.removeLocation(uid);
						break;
					default:
						break;
					}
				}

				// Center on a newly added user only if the map had no locations before.
				if (!hasLocations && center != null) {
					// The anonymous Runnable needs a final copy of center. mapView.post runs it on
					// the UI thread, which changes the camera.
					final MapLocation temploc = center;
					mapView.post(new Runnable() {
						public void run() {
							MapController controller = mapView.getController();
							GeoPoint point = temploc.getPoint();
							controller.setCenter(point);
							mapView.invalidate();
						}
					});
				} else {
					// With no recentering needed, only a redraw is requested; postInvalidate can
					// be called from any thread.
					mapView.postInvalidate();
				}
			}
		}
	}
}
