/*
 * Callback that takes the long id of a spam entry to remove.
 */
package com.apps.pvt.listener;

public interface OnSpamRemoveListener
{
	void removeSpamNumber(long pId);
}
