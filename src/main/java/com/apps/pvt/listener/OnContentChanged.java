/*
 * A single no-argument callback signalling that some content changed.
 */
package com.apps.pvt.listener;

public interface OnContentChanged
{
	void onContentChanged();
}
