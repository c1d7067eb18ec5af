/*
 * Callback given a removed chat head's name and the remaining count.
 */
package com.apps.pvt.listener;

public interface OnChatHeadItemRemoveListener
{
	void OnRemove(String pRemovedChatHeadName, int pRemainingCount);
}
