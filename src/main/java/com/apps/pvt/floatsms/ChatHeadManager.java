/*
 * Keeps one overlay window and the ordered heads in mItems, with mCurrentPosition marking the
 * selected head. mIsOpen, mIsExpanded and mIsDragging decide where layoutHeads places the heads
 * and how large setExpanded makes the window. Touches on any head come to onChatHeadTouch, which
 * drags, taps (switching head or toggling state) or removes heads dropped on the target. Local
 * broadcasts can close the window or delete a thread together with its head. The static fields
 * hold the app-wide theme, size and MMS settings that adapters and views read. removeAll must come
 * last: it detaches the window and the receiver, and after it updateWindow does nothing.
 */
package com.apps.pvt.floatsms;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.apps.pvt.adapter.ConversationAdapter;
import com.apps.pvt.listener.OnAnimationFinishListener;
import com.apps.pvt.listener.OnChatHeadItemRemoveListener;
import com.apps.pvt.listener.OnChatHeadTouchListener;
import com.apps.pvt.listener.OnRequestChangeStateToClose;
import com.apps.pvt.model.SMSConversationModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;

/**
 * The overlay window and its heads. Closed, the window is only as big as the stack of heads at a
 * screen edge and never takes focus. Open (or while a head is dragged) it covers the screen: the
 * heads stand in a row at the top, the current head's content below them, and it takes focus so
 * the boxes can be typed in. Item 0 is always the root head (the conversation list).
 */
public class ChatHeadManager implements OnRequestChangeStateToClose
{
	public static Typeface typeface = Typeface.DEFAULT;
	public static ArrayList<Integer> themeColors = new ArrayList<Integer>();
	public static ArrayList<Integer> bubbleInBackgrounds = new ArrayList<Integer>();
	public static ArrayList<Integer> headerBackgrounds = new ArrayList<Integer>();
	/**
	 * Matches the eight entries the static block puts in each theme list.
	 */
	public static int themeCount = 8;
	/**
	 * -1 tells ConversationAdapter to colour each thread by its id instead of using one theme.
	 */
	public static int themeId = -1;
	/**
	 * Drawn once per process, so a thread keeps the same colour until the process restarts.
	 */
	public static int randomNumber = new Random().nextInt(themeCount);
	/**
	 * Refreshed by the constructor and by orientationChange; other classes read it as the screen
	 * size.
	 */
	public static Point mSizeWindow = new Point();
	public static boolean isFreeVersion = true;
	public static ArrayList<String> messageListAdUnitIds = new ArrayList<String>();
	public static ArrayList<String> usedMessageListAdUnitIds = new ArrayList<String>();
	/**
	 * The constructor replaces this with the settings read from the current APN.
	 */
	public static MmsSettings mmsSettings = new MmsSettings("", "", "");

	/**
	 * Entry i of each list belongs to the same theme; headers reuse the theme colour itself.
	 */
	static
	{
		int[] _colors = {R.color.theme_color_1, R.color.theme_color_2, R.color.theme_color_3, R.color.theme_color_4,
			R.color.theme_color_5, R.color.theme_color_6, R.color.theme_color_7, R.color.theme_color_8};
		int[] _bubbles = {R.color.bubble_in_1, R.color.bubble_in_2, R.color.bubble_in_3, R.color.bubble_in_4,
			R.color.bubble_in_5, R.color.bubble_in_6, R.color.bubble_in_7, R.color.bubble_in_8};
		for (int i = 0; i < _colors.length; i++)
		{
			themeColors.add(_colors[i]);
			bubbleInBackgrounds.add(_bubbles[i]);
			headerBackgrounds.add(_colors[i]);
		}
	}

	/**
	 * Passed to every ChatHeadItem.setPosition call, together with FRICTION.
	 */
	private static final double TENSION = 80;
	private static final double FRICTION = 9;

	private Context mContext;
	private WindowManager mWindowManager;
	private LayoutInflater mInflater;
	private WindowManager.LayoutParams mParams;
	private FrameLayout mWindowView;
	private RelativeLayout mHeadsContainer;
	private RelativeLayout mContentContainer;
	private View mRemoveTarget;
	private ConversationListView mConversationListView;
	/**
	 * Index 0 is the root; when the window is open, list order is left-to-right order in the row.
	 */
	private ArrayList<ChatHeadItem> mItems = new ArrayList<ChatHeadItem>();
	private OnChatHeadItemRemoveListener mOnRemoveListener;
	private int mCurrentPosition = 0;
	private boolean mIsOpen = false;
	/**
	 * Set when the window is full-screen. It differs from mIsOpen because a drag also expands a
	 * closed window.
	 */
	private boolean mIsExpanded = false;
	/**
	 * Once set, updateWindow skips calls on the detached window.
	 */
	private boolean mIsRemoved = false;
	private boolean mIsDragging = false;
	private int mHeadSize;
	private int mTouchSlop;
	/**
	 * The stack's place on screen: the window origin when collapsed, and the heads' coordinates
	 * when expanded but closed.
	 */
	private float mStackX;
	private float mStackY;
	private float mDownRawX;
	private float mDownRawY;
	/**
	 * Where the dragged head sat when the drag began; moves add the raw finger delta to it.
	 */
	private float mDownX;
	private float mDownY;

	public ChatHeadManager(Context pContext, WindowManager pWindowManager, LayoutInflater pInflater)
	{
		mContext = pContext;
		mWindowManager = pWindowManager;
		mInflater = pInflater;
		mWindowManager.getDefaultDisplay().getSize(mSizeWindow);
		mHeadSize = pContext.getResources().getDimensionPixelSize(R.dimen.chathead_size);
		mTouchSlop = ViewConfiguration.get(pContext).getScaledTouchSlop();
		messageListAdUnitIds.clear();
		messageListAdUnitIds.addAll(Arrays.asList(pContext.getResources().getStringArray(R.array.message_list_ad_unit_ids)));
		mmsSettings = MmsSettings.fromCurrentApn(pContext);

		mWindowView = (FrameLayout) mInflater.inflate(R.layout.chathead_window, null);
		mHeadsContainer = (RelativeLayout) mWindowView.findViewById(R.id.chathead_heads_container);
		mContentContainer = (RelativeLayout) mWindowView.findViewById(R.id.chathead_content_container);
		mRemoveTarget = mWindowView.findViewById(R.id.chathead_remove_target);

		// The stack starts at the right edge a quarter of the way down: a 1080x1920 screen with
		// 150 px heads gives 930, 480.
		mStackX = mSizeWindow.x - mHeadSize;
		mStackY = mSizeWindow.y / 4;
		// FLAG_NOT_FOCUSABLE keeps key input with the app underneath while closed; changeState
		// clears it on opening so the message boxes can get the keyboard.
		mParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
												 WindowManager.LayoutParams.TYPE_PHONE,
												 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		mParams.gravity = Gravity.TOP | Gravity.LEFT;
		mParams.x = (int) mStackX;
		mParams.y = (int) mStackY;

		// The root is added first, so it is always item 0 and the first current head.
		addItem("root", null, true);
		mItems.get(0).setIsCurrentItem(true);
		layoutHeads(false);
		mWindowManager.addView(mWindowView, mParams);

		LocalBroadcastManager _manager = LocalBroadcastManager.getInstance(mContext);
		_manager.registerReceiver(mBroadcastReceiver, new IntentFilter("change-state-to-close-request"));
		// Both actions go to one receiver, which removeAll unregisters once.
		_manager.registerReceiver(mBroadcastReceiver, new IntentFilter("delete-conversation-from-message-list-view"));
		updateUnreadCount();
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context pContext, Intent pIntent)
		{
			if (pIntent.getAction().equals("change-state-to-close-request"))
			{
				if (mIsOpen)
					changeState();
			}
			else
				if (pIntent.getAction().equals("delete-conversation-from-message-list-view"))
				{
					int _threadId = pIntent.getIntExtra("conversation_id", -1);
					// A missing extra gives -1, which is ignored.
					if (_threadId < 0)
						return;
					// Deletes the whole thread from the provider before its head is removed.
					mContext.getContentResolver().delete(Uri.parse("content://mms-sms/conversations/" + _threadId), null, null);
					int _position = findThread(_threadId);
					// A position above 0 skips both a missing head (-1) and the root (0); passing
					// true tells the remove listener.
					if (_position > 0)
						removeItem(mItems.get(_position), true);
				}
		}
	};

	/**
	 * layoutHeads attaches this only to item 0 while closing. Its animation finishes in the
	 * full-screen window first, and then the window shrinks, so the heads don't jump.
	 */
	private OnAnimationFinishListener mCollapseListener = new OnAnimationFinishListener()
	{
		@Override
		public void onFinished()
		{
			if (!mIsOpen && !mIsDragging)
				setExpanded(false);
		}
	};

	public void setOnChatHeadRemoveListener(OnChatHeadItemRemoveListener pListener)
	{
		mOnRemoveListener = pListener;
	}

	public boolean isOpen()
	{
		return mIsOpen;
	}

	public void changeState()
	{
		// With no heads left (after the root was removed) there is nothing to show.
		if (mItems.isEmpty())
			return;
		mIsOpen = !mIsOpen;
		if (mIsOpen)
		{
			// The window expands before the row is laid out, so the row has the full screen to
			// use.
			setExpanded(true);
			mParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			updateWindow();
			showContainer();
		}
		else
		{
			// Closing hides the content and makes the window unfocusable again, then brings the
			// current head to the top of the stack.
			mItems.get(mCurrentPosition).clearFocus();
			mContentContainer.setVisibility(View.GONE);
			mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			updateWindow();
			mItems.get(mCurrentPosition).chatHeadView().bringToFront();
		}
		// When closing, item 0's animation end runs mCollapseListener, which shrinks the window.
		layoutHeads(true);
	}

	/** Shows the current head's content below the row (open only) and marks what it shows read. */
	public void showContainer()
	{
		if (!mIsOpen || mItems.isEmpty())
			return;
		ChatHeadItem _item = mItems.get(mCurrentPosition);
		View _content = _item.getMessageListView();
		if (_item.isRootItem())
		{
			// The root's list is created once and reused each time the root is shown.
			if (mConversationListView == null)
				mConversationListView = new ConversationListView(mInflater.getContext(), this);
			_content = mConversationListView;
		}
		// The view is re-parented only when it is not already shown, and it is first detached from
		// any old parent, because a view can have only one.
		if (_content != null && _content.getParent() != mContentContainer)
		{
			mContentContainer.removeAllViews();
			if (_content.getParent() != null)
				((ViewGroup) _content.getParent()).removeView(_content);
			mContentContainer.addView(_content, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
																				ViewGroup.LayoutParams.MATCH_PARENT));
		}
		mContentContainer.setVisibility(View.VISIBLE);
		// Marks the shown thread read and refreshes every badge.
		updateUnreadCount();
	}

	public void setCurrentPosition(int pPosition)
	{
		// An out-of-range position is ignored.
		if (pPosition < 0 || pPosition >= mItems.size())
			return;
		ChatHeadItem _item = mItems.get(pPosition);
		// The size check matters because after a removal mCurrentPosition can point past the end.
		if (mCurrentPosition != pPosition && mCurrentPosition < mItems.size())
		{
			mItems.get(mCurrentPosition).clearFocus();
			mItems.get(mCurrentPosition).setIsCurrentItem(false);
		}
		mCurrentPosition = pPosition;
		_item.setIsCurrentItem(true);
		// addItem evicts the head with the oldest timestamp, so selecting a head protects it.
		_item.lastOpenTimestamp = new Date();
		if (mIsOpen)
			showContainer();
		else
			_item.chatHeadView().bringToFront();
	}

	/** A number with a conversation opens it; any other opens a new message to that number. */
	public void openChatHeadItemWithPhoneNumber(String pPhoneNumber, boolean pMakeCurrent)
	{
		// findThreadId returns -1 when there is no match, so openThread returns false and a
		// new-message head is used instead.
		if (openThread(findThreadId(pPhoneNumber), pMakeCurrent))
			return;
		ChatHeadItem _item = openNewMessageItem(pMakeCurrent);
		// An existing blank new-message head is reused, and a null number leaves its number as it
		// was.
		if (pPhoneNumber != null)
			_item.setPhoneNumber(pPhoneNumber);
	}

	public void openChatHeadItemWithThreadId(long pThreadId, boolean pMakeCurrent)
	{
		openThread(pThreadId, pMakeCurrent);
	}

	public void openNewMessageChatHead(String pMessageBody)
	{
		ChatHeadItem _item = openNewMessageItem(true);
		// An empty body, such as the "" passed by ConversationListView, leaves any draft body
		// untouched.
		if (pMessageBody != null && pMessageBody.length() > 0)
			_item.setMessageBody(pMessageBody);
	}

	/** Marks what the current head shows as read, then refreshes every badge. */
	public void updateUnreadCount()
	{
		// Messages are marked read only while the window is open and the current head has a
		// thread.
		if (mIsOpen && !mItems.isEmpty() && mItems.get(mCurrentPosition).getConversationInfo() != null)
		{
			ContentResolver _resolver = mContext.getContentResolver();
			ContentValues _values = new ContentValues();
			_values.put("read", 1);
			String[] _args = {String.valueOf(mItems.get(mCurrentPosition).getConversationInfo().getId())};
			// Both the SMS and the MMS tables are updated, limited to that thread's unread rows.
			_resolver.update(Uri.parse("content://sms"), _values, "thread_id = ? AND read = 0", _args);
			_resolver.update(Uri.parse("content://mms"), _values, "thread_id = ? AND read = 0", _args);
		}
		for (ChatHeadItem _item : mItems)
			_item.refreshUnreadCount();
	}

	public void orientationChange(int pOrientation)
	{
		// The edge is decided from the old width, before the size is read again: a stack centre
		// past half the old width stays on the right.
		boolean _atRight = mStackX + mHeadSize / 2 > mSizeWindow.x / 2;
		mWindowManager.getDefaultDisplay().getSize(mSizeWindow);
		// The reported size can disagree with the new orientation; then it is swapped, so
		// landscape 1080x1920 becomes 1920x1080.
		if ((pOrientation == Configuration.ORIENTATION_LANDSCAPE) != (mSizeWindow.x > mSizeWindow.y))
			mSizeWindow.set(mSizeWindow.y, mSizeWindow.x);
		mStackX = _atRight ? mSizeWindow.x - mHeadSize : 0;
		// The stack keeps its height, clamped so a head still fits on the new screen.
		mStackY = Math.max(0, Math.min(mStackY, mSizeWindow.y - mHeadSize));
		// Expanded, the window already covers the screen, so only the heads move; collapsed, the
		// window itself moves.
		if (mIsExpanded)
			layoutHeads(true);
		else
		{
			mParams.x = (int) mStackX;
			mParams.y = (int) mStackY;
			updateWindow();
		}
	}

	public void removeAll()
	{
		// Repeated calls do nothing.
		if (mIsRemoved)
			return;
		// The flag is set before the window is removed, so later updateWindow calls skip it.
		mIsRemoved = true;
		for (ChatHeadItem _item : mItems)
			_item.close();
		mItems.clear();
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
		mWindowManager.removeView(mWindowView);
	}

	@Override
	public void onRequestChangeStateToClose()
	{
		if (mIsOpen)
			changeState();
	}

	@Override
	public void onRequestChangeStateToOpen()
	{
		if (!mIsOpen)
			changeState();
	}

	private boolean openThread(long pThreadId, boolean pMakeCurrent)
	{
		// A negative id returns false so the caller can fall back to a new-message head.
		if (pThreadId < 0)
			return false;
		int _position = findThread(pThreadId);
		if (_position < 0)
		{
			// A thread not shown yet is loaded (filling the caches); a thread that no longer
			// exists returns false.
			SMSConversationModel _info = ConversationAdapter.getConversationFromThreadId(mContext, pThreadId, true);
			if (_info == null)
				return false;
			// addItem may evict heads, so the new head's index is looked up after it is added.
			_position = mItems.indexOf(addItem(String.valueOf(pThreadId), _info, false));
		}
		if (pMakeCurrent)
			setCurrentPosition(_position);
		updateUnreadCount();
		return true;
	}

	private ChatHeadItem openNewMessageItem(boolean pMakeCurrent)
	{
		ChatHeadItem _item = null;
		// A non-root head without conversation info is the new-message head; at most one is
		// created here, and the last one found wins.
		for (ChatHeadItem _head : mItems)
			if (!_head.isRootItem() && _head.getConversationInfo() == null)
				_item = _head;
		if (_item == null)
			_item = addItem("new-message", null, false);
		if (pMakeCurrent)
			setCurrentPosition(mItems.indexOf(_item));
		return _item;
	}

	/**
	 * A linear scan, returning -1 when no head shows the thread.
	 */
	private int findThread(long pThreadId)
	{
		for (int i = 0; i < mItems.size(); i++)
			if (mItems.get(i).getConversationInfo() != null && mItems.get(i).getConversationInfo().getId() == pThreadId)
				return i;
		return -1;
	}

	/** The thread whose only recipient is this number, without creating one; -1 when none. */
	private long findThreadId(String pPhoneNumber)
	{
		if (pPhoneNumber == null || pPhoneNumber.length() == 0)
			return -1;
		ContentResolver _resolver = mContext.getContentResolver();
		HashSet<String> _addressIds = new HashSet<String>();
		// Every canonical address is compared, because PhoneNumberUtils.compare matches numbers
		// written in different formats.
		Cursor _cursor = _resolver.query(ConversationAdapter.CANONICAL_ADDRESSES_URI, new String[] {"_id", "address"}, null,
										 null, null);
		if (_cursor != null)
		{
			while (_cursor.moveToNext())
				if (PhoneNumberUtils.compare(pPhoneNumber, _cursor.getString(1)))
					_addressIds.add(_cursor.getString(0));
			_cursor.close();
		}
		long _threadId = -1;
		// With no matching address, the threads table is not queried.
		if (_addressIds.isEmpty())
			return _threadId;
		_cursor = _resolver.query(Telephony.Threads.CONTENT_URI, new String[] {"_id", "recipient_ids"}, null, null, null);
		if (_cursor != null)
		{
			// The whole trimmed recipient_ids must equal a matching id, so a thread "12" matches
			// and a group "12 34" doesn't. The loop stops at the first hit.
			while (_threadId < 0 && _cursor.moveToNext())
				if (_cursor.getString(1) != null && _addressIds.contains(_cursor.getString(1).trim()))
					_threadId = _cursor.getLong(0);
			_cursor.close();
		}
		return _threadId;
	}

	private ChatHeadItem addItem(String pName, SMSConversationModel pInfo, boolean pIsRootItem)
	{
		// The row holds as many heads as fit across the screen: the oldest other head makes room.
		while (mItems.size() >= Math.max(2, mSizeWindow.x / mHeadSize))
		{
			ChatHeadItem _oldest = null;
			for (int i = 1; i < mItems.size(); i++)
				if (i != mCurrentPosition
					&& (_oldest == null || mItems.get(i).lastOpenTimestamp.before(_oldest.lastOpenTimestamp)))
					_oldest = mItems.get(i);
			// Only the root and the current head are left, so nothing more can be evicted.
			if (_oldest == null)
				break;
			removeItem(_oldest, false);
		}
		final ChatHeadItem _item = new ChatHeadItem(pName, mHeadsContainer, mInflater, pInfo, pIsRootItem);
		_item.setOnChatHeadTouchListener(new OnChatHeadTouchListener()
		{
			@Override
			public void onTouch(String pChatHeadName, MotionEvent pEvent)
			{
				// The listener's name argument is ignored; the captured item identifies the head.
				onChatHeadTouch(_item, pEvent);
			}
		});
		_item.setOnRequestChangeStateToClose(this);
		mItems.add(_item);
		// While closed, the current head is kept on top of the stack.
		if (!mIsOpen)
			mItems.get(mCurrentPosition).chatHeadView().bringToFront();
		layoutHeads(true);
		return _item;
	}

	/** Removing the root removes every head. The listener hears how many heads are left. */
	private void removeItem(ChatHeadItem pItem, boolean pNotify)
	{
		int _position = mItems.indexOf(pItem);
		if (_position < 0)
			return;
		// Removing the root first removes every other head from the end, without notice.
		if (pItem.isRootItem())
			while (mItems.size() > 1)
				removeItem(mItems.get(mItems.size() - 1), false);
		// The index is looked up again because those removals may have moved the item.
		_position = mItems.indexOf(pItem);
		if (_position == mCurrentPosition)
			mContentContainer.removeAllViews();
		pItem.clearFocus();
		pItem.close();
		mHeadsContainer.removeView(pItem.chatHeadView());
		mItems.remove(_position);
		// Once the root itself is gone, the window closes and collapses, and the listener hears 0.
		if (mItems.isEmpty())
		{
			mIsOpen = false;
			mContentContainer.setVisibility(View.GONE);
			setExpanded(false);
		}
		else
			if (_position == mCurrentPosition)
			{
				mCurrentPosition = 0;
				setCurrentPosition(0);
			}
			else
				if (_position < mCurrentPosition)
					mCurrentPosition--;
		layoutHeads(true);
		if (pNotify && mOnRemoveListener != null)
			mOnRemoveListener.OnRemove(pItem.name(), mItems.size());
	}

	/** Open: a row at the top. Closed: the stack, at the stack's place in a full window, else at 0, 0. */
	private void layoutHeads(boolean pAnimate)
	{
		for (int i = 0; i < mItems.size(); i++)
		{
			// Open, heads stand side by side: with 150 px heads, item 2 is at x=300. Closed, they
			// stack at the stack's place when the window is expanded, else at the window's own
			// origin.
			float _x = mIsOpen ? i * mHeadSize : (mIsExpanded ? mStackX : 0);
			float _y = mIsOpen ? 0 : (mIsExpanded ? mStackY : 0);
			mItems.get(i).setPosition(_x, _y, pAnimate, TENSION, FRICTION,
									  i == 0 && !mIsOpen && !mIsDragging ? mCollapseListener : null);
		}
	}

	private void setExpanded(boolean pExpanded)
	{
		// The heads jump, without animation, to the coordinates that keep them at the same screen
		// spot under the new window origin.
		if (mIsExpanded == pExpanded)
			return;
		mIsExpanded = pExpanded;
		for (ChatHeadItem _item : mItems)
			_item.setPosition(pExpanded ? mStackX : 0, pExpanded ? mStackY : 0, false, TENSION, FRICTION, null);
		mParams.width = pExpanded ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
		// Height follows width, since both are MATCH_PARENT or both WRAP_CONTENT.
		mParams.height = mParams.width;
		mParams.x = pExpanded ? 0 : (int) mStackX;
		mParams.y = pExpanded ? 0 : (int) mStackY;
		updateWindow();
	}

	private void updateWindow()
	{
		if (!mIsRemoved)
			mWindowManager.updateViewLayout(mWindowView, mParams);
	}

	/** Closed, a drag moves the whole stack; open, only the touched head. A tap is an UP with little movement. */
	private void onChatHeadTouch(ChatHeadItem pItem, MotionEvent pEvent)
	{
		// The deltas are computed before the switch; on ACTION_DOWN they are meaningless and
		// unused.
		float _dx = pEvent.getRawX() - mDownRawX;
		float _dy = pEvent.getRawY() - mDownRawY;
		switch (pEvent.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				mDownRawX = pEvent.getRawX();
				mDownRawY = pEvent.getRawY();
				mIsDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag starts only past the touch slop: with a slop of 24, a move of 15, 20
				// gives 25 and starts one.
				if (!mIsDragging && Math.hypot(_dx, _dy) > mTouchSlop)
				{
					mIsDragging = true;
					setExpanded(true);
					// Read after setExpanded has placed the heads in full-window coordinates.
					mDownX = pItem.chatHeadView().getX();
					mDownY = pItem.chatHeadView().getY();
					mRemoveTarget.setVisibility(View.VISIBLE);
				}
				if (mIsDragging)
					for (ChatHeadItem _item : mItems)
						if (_item == pItem || !mIsOpen)
							_item.setPosition(mDownX + _dx, mDownY + _dy, false, TENSION, FRICTION, null);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!mIsDragging)
				{
					// A CANCEL without a drag does nothing.
					if (pEvent.getAction() == MotionEvent.ACTION_UP)
						onChatHeadTap(pItem);
					break;
				}
				mIsDragging = false;
				mRemoveTarget.setVisibility(View.GONE);
				if (isOverRemoveTarget(pItem))
					removeItem(mIsOpen ? pItem : mItems.get(0), true);
				else
				{
					if (!mIsOpen)
					{
						// The stack snaps to the nearer edge by its centre: on a 1080 px screen
						// with 150 px heads, x=400 gives a centre of 475, below 540, so it goes to
						// the left edge.
						mStackX = pItem.chatHeadView().getX() + mHeadSize / 2 < mSizeWindow.x / 2 ? 0 : mSizeWindow.x - mHeadSize;
						mStackY = Math.max(0, Math.min(pItem.chatHeadView().getY(), mSizeWindow.y - mHeadSize));
					}
					// When closed, item 0's animation end then collapses the window.
					layoutHeads(true);
				}
				break;
		}
	}

	private void onChatHeadTap(ChatHeadItem pItem)
	{
		int _position = mItems.indexOf(pItem);
		// Tapping another head while open switches to it; tapping the current head, or any head
		// while closed, toggles the state.
		if (mIsOpen && _position != mCurrentPosition)
			setCurrentPosition(_position);
		else
			changeState();
	}

	private boolean isOverRemoveTarget(ChatHeadItem pItem)
	{
		// Before the first layout the window height can be 0, so the screen height is used
		// instead.
		int _height = mWindowView.getHeight() > 0 ? mWindowView.getHeight() : mSizeWindow.y;
		float _targetY = _height - mContext.getResources().getDimensionPixelSize(R.dimen.chathead_remove_margin)
			- mContext.getResources().getDimensionPixelSize(R.dimen.chathead_remove_size) / 2f;
		// The target is centred horizontally; this is the offset of the head's centre from the
		// target's centre.
		float _x = pItem.chatHeadView().getX() + mHeadSize / 2f - mSizeWindow.x / 2f;
		float _y = pItem.chatHeadView().getY() + mHeadSize / 2f - _targetY;
		// A hit is within one head size: with 150 px heads, a distance of 120 removes.
		return Math.hypot(_x, _y) < mHeadSize;
	}
}
