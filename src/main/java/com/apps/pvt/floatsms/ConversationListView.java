/*
 * Shows the root head's content: every thread, from ConversationAdapter, and a new-message
 * control, both of which act through ChatHeadManager. A row tap passes the row id, which is the
 * cursor's thread _ID, so the matching head opens and becomes current. The static maps are shared
 * caches that ConversationAdapter fills while binding rows. Font and theme broadcasts are received
 * only while the view is attached, since attachment registers and detachment unregisters.
 */
package com.apps.pvt.floatsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.pvt.adapter.ConversationAdapter;

import java.util.HashMap;

/**
 * The root chat head's content: the conversations, newest first, and a new-message control.
 */
public class ConversationListView extends LinearLayout
{
	/** Contact thumbnail per thread id (null when there is none), filled as conversations load. */
	public static HashMap<Integer, Uri> mConversationThumbnailUriCache = new HashMap<Integer, Uri>();
	/** Recipient count per thread id, filled as conversations load. */
	public static HashMap<Integer, Integer> mConversationRecipientCountCache = new HashMap<Integer, Integer>();

	private ChatHeadManager mChatHeadManager;
	private ListView mListView;
	private ConversationAdapter mConversationAdapter;

	/** A font or theme change rebinds the rows, which take both from ChatHeadManager. */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context pContext, Intent pIntent)
		{
			updateTheme();
		}
	};

	public ConversationListView(Context pContext, ChatHeadManager pChatHeadManager)
	{
		super(pContext);
		setOrientation(VERTICAL);
		setBackgroundColor(0xFFFFFFFF);
		mChatHeadManager = pChatHeadManager;
		LayoutInflater.from(pContext).inflate(R.layout.conversation_list, this);
		// The adapter queries the threads as soon as the view is built.
		mConversationAdapter = new ConversationAdapter(pContext);
		mListView = (ListView) findViewById(R.id.conversation_list_list_view);
		mListView.setAdapter(mConversationAdapter);
		updateTheme();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId)
			{
				// pId comes from the cursor's _id column, which is the thread id.
				mChatHeadManager.openChatHeadItemWithThreadId(pId, true);
			}
		});

		ImageView _newMessage = (ImageView) findViewById(R.id.conversation_list_new_message);
		_newMessage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View pView)
			{
				// The empty body leaves any draft in an existing new-message head unchanged.
				mChatHeadManager.openNewMessageChatHead("");
			}
		});
	}

	private void updateTheme()
	{
		((TextView) findViewById(R.id.conversation_list_title)).setTypeface(ChatHeadManager.typeface);
		// Rebinding reapplies the typeface and avatar colours from ChatHeadManager to every row.
		mConversationAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Attached again, the list marks its data changed and ignores row taps until it is laid out.
		mListView.requestLayout();
		// Registered on each attach and unregistered on each detach, so showContainer moving the
		// view in and out never registers it twice.
		IntentFilter _filter = new IntentFilter("Setting-Font-Type-Changed");
		_filter.addAction("Setting-Theme-Color-Changed");
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, _filter);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
		super.onDetachedFromWindow();
	}
}
