/*
 * Passes every broadcast it receives straight to SmsReceiver.handleOnReceive, along with itself,
 * the context and the intent.
 */
package com.apps.pvt.floatsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MmsReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Log.d("test", "MMSReceiver::onReceive================");
		SmsReceiver.handleOnReceive(this, context, intent);
	}
}
