/*
 * Builds and drives one floating chat head. It inflates the head view into the given container and
 * places it at x equal to the window width. Every head except the root also gets a MessageListView
 * for its conversation, or a conversation-less one when no conversation is given. updateTheme
 * chooses the icon and fill colour from ChatHeadManager's shared static theme state. It runs again
 * on local font and theme broadcasts, and again when the list view reports a new conversation.
 * Moves use a rebound spring that runs from 0 to 1 and blends the old coordinates into the new
 * ones. Unread badges are counted on an AsyncTask. close() must be called to unregister the
 * receiver and close the list view.
 */
package com.apps.pvt.floatsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.pvt.customview.FSCircularView;
import com.apps.pvt.listener.OnAnimationFinishListener;
import com.apps.pvt.listener.OnChatHeadTouchListener;
import com.apps.pvt.listener.OnRequestChangeStateToClose;
import com.apps.pvt.listener.OnUpdateConversationInfo;
import com.apps.pvt.model.SMSConversationModel;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import java.util.Date;

public class ChatHeadItem
{
	private String mName;
	private LayoutInflater mInflate;
	private RelativeLayout mChatHeadView;
	/**
	 * The root head shows the launcher icon, never has a MessageListView and counts unread
	 * messages across all threads.
	 */
	private boolean mIsRootItem = false;
	private boolean mIsCurrentItem = false;
	private SMSConversationModel mConversationInfo = null;
	private OnChatHeadTouchListener mChatHeadTouchListener = null;
	private SpringSystem mSpringSystem = SpringSystem.create();
	private Spring mMoveSpring = mSpringSystem.createSpring();
	private OnAnimationFinishListener mOnMoveFinishListener = null;
	public Date lastOpenTimestamp = new Date();
	/**
	 * Start and target coordinates captured in setPosition; the spring listener interpolates
	 * between them on every update.
	 */
	public float mOldX;
	public float mOldY;
	public float mNewX;
	public float mNewY;

	/**
	 * refreshUnreadCount replaces this with a new instance before every run, because one AsyncTask
	 * instance can execute only once.
	 */
	private UpdateUnreadCount mUpdateUnreadCountAsyncTask = new UpdateUnreadCount();
	private MessageListView mMessageListView;
	private TextView mUnreadCountTextView;

	private String messageBody = "";
	private Context mContext;

	public ChatHeadItem(String pName, RelativeLayout pChatHeadContainer, LayoutInflater pInflate,
						SMSConversationModel pInfo, boolean pIsRootItem)
	{
		mName = pName;
		mInflate = pInflate;
		mConversationInfo = pInfo;
		mIsRootItem = pIsRootItem;
		mContext = pInflate.getContext();
		mChatHeadView = (RelativeLayout) mInflate.inflate(R.layout.chathead, null);
		mUnreadCountTextView = (TextView) mChatHeadView.findViewById(R.id.chathead_unread_count);

		pChatHeadContainer.addView(mChatHeadView);

		// Starts the head at an x equal to the window width; it stays there until setPosition
		// moves it.
		mChatHeadView.setX(ChatHeadManager.mSizeWindow.x);

		// Only non-root heads get a message list, and true is passed as the last argument only
		// when there is no conversation yet.
		if (!mIsRootItem)
		{
			if (mConversationInfo == null)
				mMessageListView = new MessageListView(pInflate.getContext(), mConversationInfo, null, true);
			else
				mMessageListView = new MessageListView(pInflate.getContext(), mConversationInfo, null, false);
		}
		// One receiver serves both actions, and for each it simply reruns updateTheme; both
		// registrations are removed together in close().
		LocalBroadcastManager
			.getInstance(mContext)
			.registerReceiver(mBroadcastReceiver, new IntentFilter("Setting-Font-Type-Changed"));

		LocalBroadcastManager
			.getInstance(mContext)
			.registerReceiver(mBroadcastReceiver, new IntentFilter("Setting-Theme-Color-Changed"));

		// Must follow the inflation above, since updateTheme looks up the head's child views.
		updateTheme();
	}

	public void setMessageBody(String pMessageBody)
	{
		if (mMessageListView != null)
			mMessageListView.setMessageBody(pMessageBody);
	}

	private void updateTheme()
	{
		// A negative global themeId picks a colour per conversation. For example, id 7 with
		// randomNumber 3 and themeCount 5 gives (7+3)%5 = 0. A head without a conversation uses
		// randomNumber alone.
		int _themeId = ChatHeadManager.themeId;
		if (ChatHeadManager.themeId < 0)
		{
			if (mConversationInfo != null)
				_themeId = (mConversationInfo.getId() + ChatHeadManager.randomNumber) % ChatHeadManager.themeCount;
			else
				_themeId = ChatHeadManager.randomNumber % ChatHeadManager.themeCount;
		}

		FSCircularView _iconBgr = (FSCircularView) mChatHeadView.findViewById(R.id.chathead_icon_bgr);
		TextView _firstChar = (TextView) mChatHeadView.findViewById(R.id.chathead_first_character);
		_firstChar.setTypeface(ChatHeadManager.typeface);
		ImageView _imageView = (ImageView) mChatHeadView.findViewById(R.id.chathead_img);
		if (mIsRootItem)
		{
			_imageView.setImageResource(R.drawable.ic_launcher_small);
			_iconBgr.setFillColor(mContext.getResources().getColor(R.color.root_chat_head_item_bgr));
			_firstChar.setText("");

		}
		else
		{
			// themeColors holds colour resource ids, looked up here by the computed theme index.
			_iconBgr.setFillColor(mContext.getResources().getColor(ChatHeadManager.themeColors.get(_themeId).intValue()));

			if (mConversationInfo == null)
			{
				_imageView.setImageResource(R.drawable.ic_action_new_2);
				_firstChar.setText("");
			}
			else
			{

				// Icons are checked in order. A single recipient with a thumbnail shows the
				// contact photo, and several recipients show the group icon. Names starting with a
				// digit or "+" show the generic person icon. Any other name hides the image and
				// shows its first letter in upper case, so "anna" gives "A".
				if (mConversationInfo.getContactThumbnailUri() != null
					&& mConversationInfo.getRecipientCount() == 1)
				{
					if (_imageView.getVisibility() != ViewGroup.VISIBLE)
						_imageView.setVisibility(ViewGroup.VISIBLE);
					_imageView.setImageURI(mConversationInfo.getContactThumbnailUri());
					_firstChar.setText("");
				}
				else
					if (mConversationInfo.getRecipientCount() > 1)
					{
						if (_imageView.getVisibility() != ViewGroup.VISIBLE)
							_imageView.setVisibility(ViewGroup.VISIBLE);
						_imageView.setImageResource(R.drawable.ic_group_light_large);
						_firstChar.setText("");
					}
					else
						if (Character.isDigit(mConversationInfo.getRecipientNames().charAt(0))
						|| mConversationInfo.getRecipientNames().substring(0, 1).equals("+"))
						{
							if (_imageView.getVisibility() != ViewGroup.VISIBLE)
								_imageView.setVisibility(ViewGroup.VISIBLE);
							_imageView.setImageResource(R.drawable.ic_person_light_large);
							_firstChar.setText("");
						}
						else
						{
							if (_imageView.getVisibility() != ViewGroup.GONE)
								_imageView.setVisibility(ViewGroup.GONE);
							_firstChar.setText(mConversationInfo.getRecipientNames().substring(0, 1).toUpperCase());
						}
			}
			// Rebound on every theme pass; when the list view reports a conversation, this head
			// adopts it and recolours itself.
			if (mMessageListView != null)
				mMessageListView.setOnUpdateConversationInfo(new OnUpdateConversationInfo()
				{

					@Override
					public void updateConversationInfo(SMSConversationModel pConversationInfo)
					{
						updateSMSConversationInfo(pConversationInfo);
					}
				});
		}
	}

	private void updateSMSConversationInfo(SMSConversationModel pConversationInfo)
	{
		// The head's name becomes the conversation id in decimal (id 42 gives "42"), and touch
		// callbacks report this name from then on.
		mName = String.valueOf(pConversationInfo.getId());
		mConversationInfo = pConversationInfo;
		updateTheme();
		if (mMessageListView != null)
			mMessageListView.updateTheme();
	}

	public void setPhoneNumber(String pPhoneNumber)
	{
		mMessageListView.setPhoneNumber(pPhoneNumber);
	}

	public MessageListView getMessageListView()
	{
		return mMessageListView;
	}

	public boolean isRootItem()
	{
		return mIsRootItem;
	}

	public void setOnChatHeadTouchListener(OnChatHeadTouchListener pListener)
	{
		mChatHeadTouchListener = pListener;
		// Always returns true, consuming the touch even when no listener is set.
		mChatHeadView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				if (mChatHeadTouchListener != null)
					mChatHeadTouchListener.onTouch(name(), motionEvent);
				return true;
			}
		});
	}

	public void setPosition(float pX, float pY, boolean hasAnimation, double pTension, double pFriction,
							OnAnimationFinishListener pOnFinishListener)
	{
		mOnMoveFinishListener = pOnFinishListener;
		// Drops listeners from any earlier move, so only the newest target drives the view and
		// only the newest finish listener can fire.
		mMoveSpring.removeAllListeners();
		if (hasAnimation)
		{
			mOldX = mChatHeadView.getX();
			mOldY = mChatHeadView.getY();
			mNewX = pX;
			mNewY = pY;
			mMoveSpring.addListener(new SpringListener()
			{

				@Override
				public void onSpringUpdate(Spring spring)
				{
					// Value 0 maps to the old position and 1 to the new one. With old x 100 and
					// new x 300, a value of 0.5 puts the head at 200, and overshoot past 1 carries
					// it beyond the target.
					mChatHeadView.setX((float) (mOldX + spring.getCurrentValue()
						* (mNewX - mOldX)));
					mChatHeadView.setY((float) (mOldY + spring.getCurrentValue()
						* (mNewY - mOldY)));

					// Completion is reported from update callbacks whose value is exactly 1.0, not
					// from onSpringAtRest.
					if (spring.getCurrentValue() == 1.0)
						if (mOnMoveFinishListener != null)
							mOnMoveFinishListener.onFinished();
				}

				@Override
				public void onSpringAtRest(Spring spring)
				{
				}

				@Override
				public void onSpringActivate(Spring spring)
				{
				}

				@Override
				public void onSpringEndStateChange(Spring spring)
				{
				}

			});
			// Reset to 0 before the end value is set to 1, so every move starts from the captured
			// old position using the tension and friction passed to this call.
			mMoveSpring.setCurrentValue(0);
			mMoveSpring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(pTension, pFriction));
			mMoveSpring.setEndValue(1);
		}
		else
		{
			// Without animation the head jumps straight to the target, and the finish listener is
			// never invoked.
			mChatHeadView.setX(pX);
			mChatHeadView.setY(pY);
		}
	}

	public void setName(String pName)
	{
		mName = pName;
	}

	public String name()
	{
		return mName;
	}

	public void hide()
	{
		mChatHeadView.setVisibility(ViewGroup.GONE);
	}

	public void show()
	{
		mChatHeadView.setVisibility(ViewGroup.VISIBLE);
	}

	public RelativeLayout chatHeadView()
	{
		return mChatHeadView;
	}

	public SMSConversationModel getConversationInfo()
	{
		return mConversationInfo;
	}

	public void clearFocus()
	{
		if (mMessageListView != null)
			mMessageListView.clearFocus();
	}

	public void setIsCurrentItem(boolean pIsCurrent)
	{
		mIsCurrentItem = pIsCurrent;
		if (mMessageListView != null)
			mMessageListView.setAsCurrentMessageView(pIsCurrent);
	}

	public void setOnRequestChangeStateToClose(OnRequestChangeStateToClose pListener)
	{
		if (mMessageListView != null)
			mMessageListView.setOnRequestChangeStateToClose(pListener);
	}

	public void updateUnreadCount(int pUnreadCount)
	{
		mUnreadCountTextView.setText(String.valueOf(pUnreadCount));
	}

	public void showUnreadCount()
	{
		mUnreadCountTextView.setVisibility(ViewGroup.VISIBLE);
	}

	public void hideUnreadCount()
	{
		mUnreadCountTextView.setVisibility(ViewGroup.GONE);
	}

	public void refreshUnreadCount()
	{
		// With no conversation the task still runs with -1 (the root head counts all threads
		// anyway), and a non-root head also hides its badge at once.
		if (mConversationInfo == null)
		{
			mUpdateUnreadCountAsyncTask = new UpdateUnreadCount();
			mUpdateUnreadCountAsyncTask.execute(-1);
			if (!mIsRootItem)
				if (mUnreadCountTextView.getVisibility() == ViewGroup.VISIBLE)
					hideUnreadCount();
		}
		else
		{
			mUpdateUnreadCountAsyncTask = new UpdateUnreadCount();
			mUpdateUnreadCountAsyncTask.execute(mConversationInfo.getId());

		}
	}

	/**
	 * Instance initialisers run before the constructor body, so this receiver already exists when
	 * the constructor registers it.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context pContext, Intent pIntent)
		{
			if (pIntent.getAction().equals("Setting-Font-Type-Changed"))
			{
				updateTheme();
			}
			else
				if (pIntent.getAction().equals("Setting-Theme-Color-Changed"))
				{
					updateTheme();
				}
		}
	};

	public void close()
	{
		// Unregistering here releases the LocalBroadcastManager's reference to this item; the list
		// view is closed and dropped afterwards, so later calls that check for null skip it.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
		if (mMessageListView != null)
		{
			mMessageListView.close();
			mMessageListView = null;
		}
	}

	/**
	 * doInBackground reads the count off the UI thread: the second element of getUnread for the
	 * root head, or the count for thread params[0] otherwise. onPostExecute then updates the badge
	 * on the UI thread.
	 */
	private class UpdateUnreadCount extends AsyncTask<Integer, Integer, Integer>
	{
		@Override
		protected Integer doInBackground(Integer... params)
		{
			int _unread = 0;
			if (mIsRootItem)
				_unread = SmsReceiver.getUnread(mContext.getContentResolver(), "")[1];
			else
				_unread =
					SmsReceiver.getUnreadByThreadId(mContext.getContentResolver(), params[0]);
			return _unread;
		}

		@Override
		protected void onPostExecute(Integer i)
		{
			// A positive count shows the badge with that number; zero hides it. Visibility is
			// changed only when it differs from the wanted state.
			if (i > 0)
			{
				if (mUnreadCountTextView.getVisibility() == ViewGroup.GONE)

					showUnreadCount();
				updateUnreadCount(i);
			}
			else
				if (mUnreadCountTextView.getVisibility() == ViewGroup.VISIBLE)
					hideUnreadCount();
		}
	}
}
