/*
 * One no-argument callback, onFinished, for code to run on completion.
 */
package com.apps.pvt.listener;

public interface OnAnimationFinishListener
{
	void onFinished();
}
