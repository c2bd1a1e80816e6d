/*
 * Public-field settings record holding login credentials, an IP string, a history of past
 * connections, last-upload text, a volume level and flags for volume handling, first run and
 * vibration. Each field carries a distinct @Order index from 0 to 10. The getters and setters only
 * read or write those same public fields, so callers may use either route.
 */
package cti.turboview.data;

import cti.turboview.serialization.Order;

public class AppSettings {
	private static final String DEFAULT_USER = "demo";
	private static final String DEFAULT_PASS = "demo";
	private static final String DEFAULT_IP = Constants.DEMO_GATEWAY;
	@Order(order=0)
	public String username;
	@Order(order=1)
	public String pass;
	@Order(order=2)
	public String ip;
	@Order(order=3)
	public ConnectionHistoryItem[] connectionHistory;
	@Order(order=4)
	public String dateLastTimeUploaded;
	@Order(order=5)
	public int volumeLevel;
	@Order(order=6)
	public boolean rememberVolume;
	@Order(order=7)
	public boolean warnIfVolumeLow;
	@Order(order=8)
	public boolean firstRun;
	@Order(order=9)
	public boolean vibrateOnRx;
	@Order(order=10)
	public boolean vibrateOnText;

	public AppSettings() {
		// Defaults are the demo user, password and gateway, a one-entry history naming that same
		// gateway, empty upload text, volume 10, first run, remember volume and warn-if-low all
		// true, and vibrate on receive false.
		this(DEFAULT_USER, DEFAULT_PASS, DEFAULT_IP, new ConnectionHistoryItem[] { new ConnectionHistoryItem("DemoGateway", DEFAULT_USER, DEFAULT_PASS, DEFAULT_IP) }, "", 10, true, true, true, false);
	}
	
	/**
	 * Parameter order differs from field order: firstTimeRunning comes right after volume, before
	 * rememberVolume. vibrateOnText is not a parameter, so it stays false until setVibrateOnText
	 * is called.
	 */
	public AppSettings(String user, String pass, String ip, ConnectionHistoryItem[] connectionHistory, String lastTimeUploaded, int volume, boolean firstTimeRunning, boolean rememberVolume, boolean warnIfVolumeLow, boolean vibrateOnRx) {
		this.username = user;
		this.pass = pass;
		this.ip = ip;
		this.dateLastTimeUploaded = lastTimeUploaded;
		this.volumeLevel = volume;
		this.rememberVolume = rememberVolume;
		this.warnIfVolumeLow = warnIfVolumeLow;
		this.firstRun = firstTimeRunning;
		this.connectionHistory = connectionHistory;
		this.vibrateOnRx = vibrateOnRx;
	}
	
	public void setFirstRun(boolean firstRun) {
		this.firstRun = firstRun;
	}
	
	public boolean getRememberVolume() {
		return this.rememberVolume;
	}
	
	public boolean getWarnIfVolumeLow() {
		return this.warnIfVolumeLow;
	}
	
	public boolean isFirstRun() {
		return this.firstRun;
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
	
	public boolean getVibrateOnRx() {
		return vibrateOnRx;
	}
	
	public boolean getVibrateOnText() {
		return vibrateOnText;
	}
	
	public void setVibrateOnRx(boolean vibrateOnRx) {
		this.vibrateOnRx = vibrateOnRx;
	}
	
	public void setVibrateOnText(boolean vibrateOnText) {
		this.vibrateOnText = vibrateOnText;
	}
	
	public void setRememberVolume(boolean rememberVolume) {
		this.rememberVolume = rememberVolume;
	}
	
	public void setWarnIfVolumeLow(boolean warnIfVolumeLow) {
		this.warnIfVolumeLow = warnIfVolumeLow;
	}
	
	public ConnectionHistoryItem[] getConnectionHistory() {
		return connectionHistory;
	}

	public String getLastUploaded() {
		return dateLastTimeUploaded;
	}
	
	@Override
	public String toString() {
		// Space-separated user, password, IP, upload text and volume; a null string prints as
		// "null".
		return "" + username + " " + pass + " " + ip + " " + dateLastTimeUploaded + " " + volumeLevel;
	}
}
