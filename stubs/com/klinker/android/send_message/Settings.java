// Stand-in for com.klinker.android.send_message.Settings (android-smsmms): the carrier's MMS
// settings the app hands to Transaction. Kept, not used: no carrier exists here.
package com.klinker.android.send_message;

public class Settings {
	String mmsc, proxy, port;

	public void setMmsc(String mmsc) { this.mmsc = mmsc; }
	public void setProxy(String proxy) { this.proxy = proxy; }
	public void setPort(String port) { this.port = port; }
}
