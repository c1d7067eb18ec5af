/*
 * Two no-argument callbacks, one requesting the closed state, one the open.
 */
package com.apps.pvt.listener;

public interface OnRequestChangeStateToClose
{
	void onRequestChangeStateToClose();

	void onRequestChangeStateToOpen();
}
