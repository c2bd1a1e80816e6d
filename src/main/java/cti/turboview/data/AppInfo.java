/*
 * Mutable holder for a login name, password, IP string, last-upload text and volume level, each
 * with a getter. Neither constructor sets volumeLevel, so it starts at 0.
 */
package cti.turboview.data;

public class AppInfo {	
	public int volumeLevel;
	public String username, pass, ip;
	public String dateLastTimeUploaded;

	public AppInfo() {
		this("", "", "", "");
	}
	
	public AppInfo(String user, String pass, String ip, String lastTimeUploaded) {
		this.username = user;
		this.pass = pass;
		this.ip = ip;
		this.dateLastTimeUploaded = lastTimeUploaded;
	}
	
	public int getVolumeLevel() {
		return volumeLevel;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return pass;
	}
	
	public String getIP() {
		return ip;
	}
	
	public String getLastUploaded() {
		return dateLastTimeUploaded;
	}
}
