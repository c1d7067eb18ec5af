/*
 * Inflates the settings layout into a vertical LinearLayout, sets the shared typeface on the title
 * and number, and shows the given number. The back control does nothing until setOnBackListener
 * gives it a listener, so the caller decides where back leads.
 */
package com.apps.pvt.floatsms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The settings view of a one-number conversation: the number under a header with a back control.
 */
public class ConversationSettings extends LinearLayout
{
	private View mBackButton;

	public ConversationSettings(Context pContext, String pNumber)
	{
		super(pContext);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(pContext).inflate(R.layout.conversation_settings, this, true);

		TextView _title = (TextView) findViewById(R.id.conversation_settings_title);
		_title.setTypeface(ChatHeadManager.typeface);
		TextView _number = (TextView) findViewById(R.id.conversation_settings_number);
		_number.setTypeface(ChatHeadManager.typeface);
		_number.setText(pNumber);
		mBackButton = findViewById(R.id.conversation_settings_back);
	}

	/**
	 * The back control calls pListener.
	 */
	public void setOnBackListener(View.OnClickListener pListener)
	{
		mBackButton.setOnClickListener(pListener);
	}
}
