// Stand-in for the Google Mobile Ads SDK banner view com.google.android.gms.ads.AdView (not served
// here). It loads nothing: once an ad is loaded it shows a plain grey box with the word "Ad", as
// big as its AdSize.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private AdSize adSize;
	private String adUnitId;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.DKGRAY);
		setGravity(Gravity.CENTER);
	}

	public void setAdSize(AdSize size) { adSize = size; }
	public AdSize getAdSize() { return adSize; }
	public void setAdUnitId(String id) { adUnitId = id; }
	public String getAdUnitId() { return adUnitId; }

	public void loadAd(AdRequest request) {
		setText("Ad");
		if (adSize == null) return;
		setMinWidth((int) (adSize.width * getResources().getDisplayMetrics().density));
		setMinHeight((int) (adSize.height * getResources().getDisplayMetrics().density));
	}

	/**
	 * Only clears the text, unlike the SDK's AdView, which releases the ad's resources.
	 */
	public void destroy() { setText(""); }
}
