/*
 * Holds process-wide radio state: a zone list and the current zone and channel ids, all guarded by
 * a lock on the class, plus public status fields and nested groups of protocol and display
 * constants. setZones and setCurrentChannel write the guarded state. getZoneName and
 * getChannelName match the current ids against the stored zones, and getZones hands out a copy of
 * the array. Lookups return "" when nothing matches, which is also the result before setZones is
 * first called.
 */
package cti.turboview.data;

import cti.turboview.protocol.data.Channel;
import cti.turboview.protocol.data.Zone;
import cti.turboview.serialization.Order;

public class RadioConstants
	{
	/**
	 * Starts as an empty array, so lookups made before setZones loop zero times and return "".
	 * setZones stores the caller's array reference, which must be non-null because every getter
	 * reads its length.
	 */
	private static Zone[] ZONES = new Zone[0];
	private static char ZONE_ID = 0;
	private static char CHANNEL_ID = 0;
	
	
	public static String VERSION = "uknown";	
	public static String GATEWAY_NAME = "unknown";
	public static String GATEWAY_VERSION = "unknown";
	public static boolean RADIO_CONNECTED = false;
	public static int RADIO_ID = 0;
	
	/**
	 * Both ids are written inside one synchronized block, so a reader holding the same lock never
	 * pairs the new zone id with the old channel id.
	 */
	public static final void setCurrentChannel(char zone, char channel)
		{
		synchronized(RadioConstants.class)
			{
			ZONE_ID = zone;
			CHANNEL_ID = channel;
			}
		}
	
	public static final void setZones(Zone[] zones)
		{
		synchronized (RadioConstants.class)
			{
			ZONES = zones;
			}
		}
		
	/**
	 * Scans in array order and returns the name of the first zone whose id equals the current zone
	 * id, so with duplicate ids the earlier zone wins.
	 */
	public static final String getZoneName()
		{
		synchronized (RadioConstants.class)
			{
			for (int i = 0; i < ZONES.length; i++)
				{
				if (ZONE_ID == ZONES[i].id)
					{
					return ZONES[i].name;
					}
				}
			return "";
			}
		}
	
	/**
	 * Copies the array so a caller can reorder or replace entries without touching the stored
	 * list. The copy is shallow, so the Zone objects themselves are shared.
	 */
	public static final Zone[] getZones()
		{
		synchronized (RadioConstants.class)
			{
			Zone[] zone = new Zone[ZONES.length];
			System.arraycopy(ZONES, 0, zone, 0, zone.length);
			return zone;
			}
		}
		
	/**
	 * Finds a zone whose id matches, then looks in its channels for the current channel id. If
	 * that zone lacks the channel, the scan goes on to later zones with the same id. For example,
	 * with zone 2 and channel 5, the result is the name of channel 5 inside the first zone 2 that
	 * holds it.
	 */
	public static final String getChannelName()
		{
		synchronized (RadioConstants.class)
			{
			for (int i = 0; i < ZONES.length; i++)
				{
				if (ZONE_ID == ZONES[i].id)
					{
					Channel[] channels = ZONES[i].channels;
					for (Channel c : channels)
						{
						if (c.id == CHANNEL_ID)
							return c.name;
						}
					}
				}
			return "";
			}
		}
		
	/**
	 * Three tri-state flags that stay UNKNOWN until some code assigns them; unlike the zone state,
	 * they are not guarded by the class lock.
	 */
	public static class RadioSettings
		{
		public static enum State
			{
			ON,
			OFF,
			UNKNOWN;
			}
			
		public static State txLevel = State.UNKNOWN;
		public static State permanentMonitoring = State.UNKNOWN;
		public static State scanning = State.UNKNOWN;
		}
		
	
	/**
	 * Serves both as a table of indicator id constants and as a serializable value with a single
	 * id field.
	 */
	public static final class INDICATOR_ID
		{
		public static final short LOW_BATTERY = 0x0;
		
		public static final short CSQ = 0x1;
		
		public static final short SECURE = 0x2;
		
		public static final short PRIORITY_IND = 0x5;
		
		public static final short SCAN = 0x4;
		
		public static final short DIRECT_TALKAROUND = 0x7;
		
		public static final short MENU_BAR_LEFT = 0x8;
		
		public static final short MENU_BAR_MIDDLE = 0x9; 
		
		public static final short MENU_BAR_RIGHT = 0xA;

		public static final short RED_LED = 0xB;
		
		public static final short GREEN_LED = 0xC;
		
		public static final short POWER = 0xD;
		
		public static final short RSSI = 0xE;
		
		public static final short YELLOW_LED = 0xF;
		
		public static final short BATTERY_GAUGE = 0x35;
		
		public static final short EMERGENCY = 0x34;
		
		public static final short OPTION_BOARD = 0x44;
		
		public static final short GPS = 0x46;
		
		public static final short MESSAGE = 0x47;
		
		public static final short MUTE = 0x48;
		
		public static final short COMPANDING = 0x49;
		
		public static final short VOLUME = 0x4A;
		
		public static final short LEFT_ARROW = 0x4B;
				
		public static final short RIGHT_ARROW = 0x4C;
		
		public static final short DIVIDER_LINE = 0x4D;
		
		/**
		 * Position 0 in the field order that the serialization layer uses.
		 */
		@Order(order = 0)
		public short id;
		
		/**
		 * A no-argument construction yields an instance holding RSSI.
		 */
		public INDICATOR_ID()
			{
			this(RSSI);
			}
		
		public INDICATOR_ID(short id)
			{
			this.id = id;
			}
		}
	
	/**
	 * An inner class that holds only constant tables for button states and button ids.
	 */
	public class PressButtonInfo
		{
		public final class PUI_STATE
			{
			public static final byte RELEASE = 0x0;
			public static final byte PRESS = 0x1;
			public static final byte SHORT_PRESS = 0x2;
			public static final byte LONG_PRESS = 0x3;
			}
		
		public final class PUI_ID
			{
			public static final short ON_OFF = 0x0;
			public static final short PTT = 0x1;
			public static final short LEFT_ARROW = 0x80;
			public static final short BACK_HOME = 0x81;
			public static final short RIGHT_ARROW = 0x82;
			public static final short CHANNEL_UP = 0x52;
			public static final short CHANNEL_DOWN = 0x53;
			public static final short VOLUME_UP = 0x50;
			public static final short VOLUME_DOWN = 0x51;
			public static final short OK_SELECT = 0x55;
			public static final short MENU = 0x8B;
		
			public static final short RADIO_PROG_1 = (short) 0xA0;
			public static final short RADIO_PROG_2 = (short) 0xA1;
			public static final short RADIO_PROG_3 = (short) 0xA2;
			public static final short RADIO_PROG_4 = (short) 0xA3;
			}
		}
	
	
	public static final class FontAlign
		{
		public static final int LEFT = 0;
		public static final int RIGHT = 1;
		public static final int CENTER = 2;
		public static final int FULL = 3;
		public static final int TEXT_AUTO_SCROLL = 6;		
		}
	
    public static final class FontSize
		{
		public static final int SMALL = 0;
		public static final int MEDIUM = 1;
		public static final int LARGE = 2;
		}
		
	public static final class Region
		{
		public static final int OVERLAY = 0;
		public static final int PRIMARY = 1;
		public static final int SECONDARY = 2;
		}
		
	public static final class XCMP_PWR_LEVEL
		{
		public static final short LOW = 0;
		public static final short HIGH = 3;
		}
	}
