/*
 * Callback that receives the draft Message after it has changed.
 */
package com.apps.pvt.listener;

import com.apps.pvt.model.Message;

public interface OnDraftMessageChangeListener
{
	void onDraftMessageChanged(Message pMessage);
}
