/*
 * A ListView subclass with only the inflation constructor and no added behaviour.
 */
package com.apps.pvt.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of a chat head's content.
 */
public class CHListView extends ListView
{
	public CHListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
