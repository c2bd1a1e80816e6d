/*
 * Public-field record of a name, a NetworkInfo, CAINetwork and CAIGroupNetwork bytes and two port
 * values, with @Order indices 0 to 5. Ports are chars, Java's unsigned 16-bit type, so they hold 0
 * to 65535. The default constructor zeroes them.
 */
package cti.turboview.data;

import cti.turboview.protocol.data.NetworkInfo;
import cti.turboview.serialization.Order;

public class GeneralSettings {
  
  
  @Order(order=0)
  public String Name;
  @Order(order=1)
  public NetworkInfo NetworkInfo;
  @Order(order=2)
  public byte CAINetwork;
  @Order(order=3)
  public byte CAIGroupNetwork;
  @Order(order=4)
  public char ARSPort;
  @Order(order=5)
  public char TMSPort;
  
  
  public GeneralSettings() {
    this ("", new NetworkInfo(), (byte)0,(byte)0, (char)0, (char)0);
  }
  
  public GeneralSettings(String name, NetworkInfo info, byte CAINetwork, byte CAIGroupNetwork, char ARSPort, char TMSPort){
    this.Name = name;
    this.NetworkInfo = info;
    this.CAINetwork = CAINetwork;
    this.CAIGroupNetwork = CAIGroupNetwork;
    this.ARSPort = ARSPort;
    this.TMSPort = TMSPort;
  }
  
}//class
