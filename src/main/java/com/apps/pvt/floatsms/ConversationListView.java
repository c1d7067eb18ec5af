package com.apps.pvt.floatsms;

import android.content.Context;
import android.net.Uri;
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

	public ConversationListView(Context pContext, ChatHeadManager pChatHeadManager)
	{
		super(pContext);
		setOrientation(VERTICAL);
		setBackgroundColor(0xFFFFFFFF);
		mChatHeadManager = pChatHeadManager;
		LayoutInflater.from(pContext).inflate(R.layout.conversation_list, this);
		((TextView) findViewById(R.id.conversation_list_title)).setTypeface(ChatHeadManager.typeface);

		mConversationAdapter = new ConversationAdapter(pContext);
		mListView = (ListView) findViewById(R.id.conversation_list_list_view);
		mListView.setAdapter(mConversationAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId)
			{
				mChatHeadManager.openChatHeadItemWithThreadId(pId, true);
			}
		});

		ImageView _newMessage = (ImageView) findViewById(R.id.conversation_list_new_message);
		_newMessage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View pView)
			{
				mChatHeadManager.openNewMessageChatHead("");
			}
		});
	}
}
