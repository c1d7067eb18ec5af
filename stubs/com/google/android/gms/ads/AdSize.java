// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.AdSize (not served here):
// only the BANNER size (320x50 dp) that the app asks for.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	final int width, height;

	private AdSize(int width, int height) { this.width = width; this.height = height; }
}
