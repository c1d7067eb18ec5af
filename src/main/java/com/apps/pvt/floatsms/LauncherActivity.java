/*
 * Forwards the intent that started this activity to ChatHeadService, keeping its action, data and
 * extras, then finishes without ever showing a screen.
 */
package com.apps.pvt.floatsms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The start: the launcher, a share or an sms: link reaches the app here, and the intent goes on to
 * ChatHeadService, which shows the heads.
 */
public class LauncherActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent _intent = new Intent(getIntent());
		_intent.setClass(this, ChatHeadService.class);
		_intent.putExtra("init-chat-head-manager", true);
		// For data "sms:5550100" the scheme-specific part gives "5550100".
		if (Intent.ACTION_SENDTO.equals(_intent.getAction()) && _intent.getData() != null)
			_intent.putExtra("phone-number", _intent.getData().getSchemeSpecificPart());
		startService(_intent);
		finish();
	}
}
