/*
 * Receives a tapped link's URL; CustomLinkMovementMethod calls it on lift.
 */
package com.apps.pvt.listener;

public interface OnLinkClickedListener
{
	void onLinkClicked(String url);
}
