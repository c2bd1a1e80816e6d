package cti.turboview.maps;

import com.google.android.maps.GeoPoint;

/**
 * @category Map
 * This is the basic Container class for Map location data.  It contains the longitude and latitude
 * values of the location. 
 *
 */
public class MapLocation {
	private String description;
	private GeoPoint point;
	private String name;
	public MapLocation(String name, String description, double latitude, double longitude){
		this.description = description;
		this.name = name;
		// Degrees are scaled to integer microdegrees and truncated toward zero, e.g. 37.4219999
		// becomes 37421999.
		point = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
	}
	/**
	 * Set users name
	 * 
	 * @param name string
	 */
	public void setName( String name ) {
		this.name = name;
	}
	/**
	 * Set users location
	 * 
	 * @param lat The location of the user latitude wise, in degrees
	 * @param lon The location of the user longitude wise, in degrees
	 */
	public void setLocation( float lat, float lon ) {
		point = new GeoPoint( (int)(lat* 1E6), (int)(lon* 1E6 ) );
	}
	/**
	 * Get users description
	 * 
	 * @return Description
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * Get the point
	 * 
	 * @return point
	 */
	public GeoPoint getPoint() {
		return point;
	}
	/**
	 * Get users name
	 * 
	 * @return Name
	 */
	public String getName() {
		return name;
	}
	
}
