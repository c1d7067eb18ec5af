/*
 * Passes on a touch event together with the touched head's name.
 */
package com.apps.pvt.listener;

import android.view.MotionEvent;

public interface OnChatHeadTouchListener
{
	void onTouch(String pName, MotionEvent pEvent);
}
