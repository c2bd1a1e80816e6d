package cti.turboview.packet;

import cti.turboview.protocol.data.NetworkInfo;
import cti.turboview.protocol.data.RadioAlias;
import cti.turboview.protocol.data.UserAccount;
import cti.turboview.serialization.Order;

import protocol.packet.Packet;

/**
 * 	<b>struct</b>
 *  {p}{t NetworkInfo netinfo
 *  {p}{t string ipAddr
 *  {p}{t int ridRadio
 *  {p}{t byte cainetwork
 *  {p}{t byte cai groupnetwk
 *  {p}{t char arsport
 *  {p}{t char tmsport
 *  {p}{t float txaudio
 *  {p}{t float rxaudio
 *  {p}{t long datetime
 *  {p}{t byte timezoneoffset
 *  {p}{t list accounts[],aliases[],gatewayversion,gatewaylicenses
 */
public class GatewaySettingsMsg implements Packet
{
	@Order(order = 100) public NetworkInfo networkInfo = new NetworkInfo();
	@Order(order = 101) public String radioIP  = "";
	@Order(order = 102) public int radioID = 0;
	@Order(order = 103) public byte CAINNetwork = 0;
	@Order(order = 104) public byte CAIGroupNetwork = 0;
	@Order(order = 105) public char ARSPort = 0;
	@Order(order = 106) public char TMSPort = 0;
	@Order(order = 107) public float audioTX = 0 ;
	@Order(order = 108) public float audioRx = 0;
	@Order(order = 109) public long datetime = 0;
	/**
	 * This field is a signed byte, so the offset ranges from -128 to 127.
	 */
	@Order(order = 110) public byte timeZoneOffset = 0;
	/**
	 * The arrays default to empty, not null, and every field is set inline because there is no
	 * constructor.
	 */
	@Order(order = 111) public UserAccount[] accounts = new UserAccount[0];
	@Order(order = 112) public RadioAlias[] aliases = new RadioAlias[0];
	@Order(order = 113) public String gatewayVersion = "";
	@Order(order = 114) public int gatewayLicenses = 0;
	
}
