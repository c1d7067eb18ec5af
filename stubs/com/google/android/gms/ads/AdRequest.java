// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.AdRequest (not served here):
// an empty request built by new AdRequest.Builder().build().
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {}

	public static final class Builder {
		public AdRequest build() { return new AdRequest(); }
	}
}
