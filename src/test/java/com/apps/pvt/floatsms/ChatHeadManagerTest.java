/*
 * Drives ChatHeadService end to end and checks the floating window it adds through the
 * WindowManager: its heads, layout params, shown content and notification. Tests seed unread SMS
 * with sms(), start the service directly or through LauncherActivity, and read the window back
 * from the shadow window manager. Touches are raw MotionEvents. After every event and every start,
 * the main looper is advanced three seconds so posted work settles before the asserts.
 */
package com.apps.pvt.floatsms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.apps.pvt.DeviceStubs;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadManagerTest
{
	private Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Shared by all starts within one test, so every command reaches the same service; JUnit makes
	 * a new test object per test, so each test begins with null.
	 */
	private ServiceController<ChatHeadService> mController;

	@Before
	public void setUp()
	{
		DeviceStubs.install();
		// AsyncTask work runs inline on the calling thread, so loads are done before the
		// assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The list is static and would otherwise keep ad units taken in an earlier test.
		ChatHeadManager.usedMessageListAdUnitIds.clear();
	}

	/**
	 * Stores an unread inbox message from pAddress and returns that address's thread id, the value
	 * the shown conversation is compared with.
	 */
	private long sms(String pAddress)
	{
		ContentValues _values = new ContentValues();
		_values.put("address", pAddress);
		_values.put("body", "hi");
		_values.put("date", System.currentTimeMillis());
		_values.put("read", 0);
		mContext.getContentResolver().insert(Uri.parse("content://sms/inbox"), _values);
		return Telephony.Threads.getOrCreateThreadId(mContext, pAddress);
	}

	private ChatHeadService start(Intent pIntent)
	{
		// The service is created only once; later calls send another start command to the running
		// service.
		if (mController == null)
			mController = Robolectric.buildService(ChatHeadService.class, pIntent).create();
		mController.withIntent(pIntent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return mController.get();
	}

	/**
	 * A null action gives a plain start that only sets up the manager; callers cast null to String
	 * to choose this overload over start(Intent).
	 */
	private ChatHeadService start(String pAction)
	{
		return start(new Intent(mContext, ChatHeadService.class).setAction(pAction).putExtra("init-chat-head-manager", true));
	}

	private ChatHeadService launch(Intent pIntent)
	{
		Robolectric.buildActivity(LauncherActivity.class, pIntent).setup();
		// Takes the service start that the activity requested and delivers it, as a real launch or
		// share would.
		return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	private ViewGroup window()
	{
		WindowManager _manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		for (View _view : ((ShadowWindowManagerImpl) Shadow.extract(_manager)).getViews())
			if (_view.getId() == R.id.chathead_window)
				return (ViewGroup) _view;
		// Null means the overlay window has been removed.
		return null;
	}

	private WindowManager.LayoutParams params()
	{
		return (WindowManager.LayoutParams) window().getLayoutParams();
	}

	private ViewGroup heads()
	{
		return (ViewGroup) window().findViewById(R.id.chathead_heads_container);
	}

	/** Open, the heads stand in a row: the one at pIndex. Closed, the top of the stack for any index. */
	private View head(int pIndex)
	{
		ViewGroup _heads = heads();
		// Searches from the last, topmost child. When closed (WRAP_CONTENT width), the first child
		// checked is returned. When open, head n sits at x = n * size(), so index 1 is the head
		// one width from the left.
		for (int i = _heads.getChildCount() - 1; i >= 0; i--)
			if (params().width == WindowManager.LayoutParams.WRAP_CONTENT || _heads.getChildAt(i).getX() == pIndex * size())
				return _heads.getChildAt(i);
		return null;
	}

	private int size()
	{
		return mContext.getResources().getDimensionPixelSize(R.dimen.chathead_size);
	}

	private View content()
	{
		ViewGroup _container = (ViewGroup) window().findViewById(R.id.chathead_content_container);
		// A hidden container means the heads are closed, and this is reported as null.
		return _container.getVisibility() == View.VISIBLE ? _container.getChildAt(0) : null;
	}

	private String badge(View pHead)
	{
		TextView _count = (TextView) pHead.findViewById(R.id.chathead_unread_count);
		// Null when the count is hidden, so assertNull checks that a head has nothing unread.
		return _count.getVisibility() == View.VISIBLE ? _count.getText().toString() : null;
	}

	private void touch(View pHead, int pAction, float pX, float pY)
	{
		pHead.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), pAction, pX, pY, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	private void tap(View pHead)
	{
		// Down at (1,1) and up at (2,2): a one-pixel move that the head must treat as a tap.
		touch(pHead, MotionEvent.ACTION_DOWN, 1, 1);
		touch(pHead, MotionEvent.ACTION_UP, 2, 2);
	}

	/** Drags the head's centre to pX, pY (screen); onto the remove target when pX is negative. */
	private void drag(View pHead, float pX, float pY)
	{
		// Screen centre of the head: the window position from the params, plus the head's offset
		// in the window, plus half its size.
		float _x = params().x + pHead.getX() + pHead.getWidth() / 2f;
		float _y = params().y + pHead.getY() + pHead.getHeight() / 2f;
		touch(pHead, MotionEvent.ACTION_DOWN, _x, _y);
		// A 100-pixel move starts the drag, which must bring up the remove target.
		touch(pHead, MotionEvent.ACTION_MOVE, _x, _y + 100);
		View _target = window().findViewById(R.id.chathead_remove_target);
		assertEquals(View.VISIBLE, _target.getVisibility());
		if (pX < 0)
		{
			pX = _target.getX() + _target.getWidth() / 2f;
			pY = _target.getY() + _target.getHeight() / 2f;
		}
		touch(pHead, MotionEvent.ACTION_MOVE, pX, pY);
		touch(pHead, MotionEvent.ACTION_UP, pX, pY);
		// The target hides again on release, whether or not the head was dropped on it.
		assertEquals(View.GONE, _target.getVisibility());
	}

	private Shown conversation()
	{
		return new Shown((MessageListView) content());
	}

	/** What a MessageListView shows: its thread (-1 for a new message), recipients and body. */
	private static class Shown
	{
		int thread;
		String recipients;
		String body;

		Shown(MessageListView pView)
		{
			thread = pView.mConversationInfo == null ? -1 : pView.mConversationInfo.getId();
			recipients = pView.mRecipients.getText().toString();
			body = pView.mInputBox.getText().toString();
		}
	}

	@Test
	public void launcherStartShowsTheOpenWindowWithTheRootHeadAndTheNotification()
	{
		// A launcher start opens at once: one root head, a TYPE_PHONE window without
		// FLAG_NOT_FOCUSABLE so the input can take focus, the list shown, and a foreground
		// notification.
		ChatHeadService _service = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(1, heads().getChildCount());
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params().type);
		assertEquals(0, params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		assertTrue(content() instanceof ConversationListView);
		Notification _notification = shadowOf(_service).getLastForegroundNotification();
		assertEquals("Tap to open", _notification.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void notificationTapOpensTheClosedHeadsOnTheConversationList()
	{
		// With no action the heads start closed: the window wraps the stack, is not focusable and
		// shows no content.
		ChatHeadService _service = start((String) null);
		assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params().width);
		assertNotEquals(0, params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		assertNull(content());
		// Replays the intent saved in the notification's PendingIntent, which is how a
		// notification tap reaches the service.
		start(shadowOf(shadowOf(_service).getLastForegroundNotification().contentIntent).getSavedIntent());
		assertEquals(1, heads().getChildCount());
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params().width);
		assertTrue(content() instanceof ConversationListView);
	}

	@Test
	public void headsDragOpenSwitchAndCloseWhileTheShownConversationIsMarkedRead()
	{
		long _thread = sms("+15550101");
		sms("+15550102");
		start((String) null);
		start(new Intent(mContext, ChatHeadService.class).setAction("FLOAT.SMS.ACTION_NEW_MESSAGE")
			.putExtra("thread_id", (int) _thread));
		// Only the named thread gets a head, at index 1 beside the root head at 0, and its badge
		// counts its one unread message.
		assertEquals(2, heads().getChildCount());
		assertEquals("1", badge(head(1)));
		drag(head(1), 40, 300);
		// Dropped near the left edge, the closed stack snaps to x 0.
		assertEquals(0, params().x);
		assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params().width);

		tap(head(1));
		assertEquals(_thread, conversation().thread);
		// Showing the thread marks it read, so its badge goes, while the root head still counts
		// the other thread's unread message.
		assertNull(badge(head(1)));
		assertEquals("1", badge(head(0)));
		tap(head(0));
		// Tapping the root head first switches to the list; tapping it again with the list shown
		// closes the window and makes it unfocusable again.
		assertTrue(content() instanceof ConversationListView);
		tap(head(0));
		assertNull(content());
		assertNotEquals(0, params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	@Test
	public void removingHeadsDownToTheLastKeepsTheNotificationOrStopsThePreferenceSays()
	{
		sms("+15550101");
		ChatHeadService _service = launch(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:+15550101")));
		// Removing the conversation head falls back to the list. Removing the root then removes
		// the window, but by default the service keeps running.
		drag(head(1), -1, -1);
		assertEquals(1, heads().getChildCount());
		assertTrue(content() instanceof ConversationListView);
		drag(head(0), -1, -1);
		assertNull(window());
		assertFalse(shadowOf(_service).isStoppedBySelf());

		// With the always-show-notification preference off, removing the last head makes the
		// service stop itself.
		mContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE).edit()
			.putBoolean("com.apps.pvt.floatsms.always_show_on_notification_area", false).commit();
		start((String) null);
		drag(head(0), -1, -1);
		assertTrue(shadowOf(_service).isStoppedBySelf());
	}

	@Test
	public void deletingTheShownConversationDeletesTheThreadAndItsHead()
	{
		long _thread = sms("+15550101");
		launch(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:+15550101")));
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(
			new Intent("delete-conversation-from-message-list-view").putExtra("conversation_id", (int) _thread));
		// Local broadcasts are delivered through the main looper, so it must run before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, heads().getChildCount());
		assertTrue(content() instanceof ConversationListView);
		Cursor _messages = mContext.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null);
		// The thread held the only stored message, so an empty table shows the thread was deleted.
		assertEquals(0, _messages.getCount());
		_messages.close();
	}

	@Test
	public void sendToANumberOpensItsConversationOrANewMessageToIt()
	{
		long _thread = sms("+15550101");
		launch(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:+15550101")));
		assertEquals(_thread, conversation().thread);
		// An smsto: URI for a number with no thread opens a new message addressed to it, as a
		// third head.
		launch(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550199")));
		assertEquals(-1, conversation().thread);
		assertEquals("+15550199", conversation().recipients);
		assertEquals(3, heads().getChildCount());
	}

	@Test
	public void sharedTextAndPicturesFillOneNewMessage() throws Exception
	{
		Uri _picture = Uri.fromFile(new File(mContext.getCacheDir(), "shared.png"));
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
			new FileOutputStream(_picture.getPath()));
		// A stream with no MIME type must leave the picture preview hidden.
		launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7")));
		assertEquals(View.GONE, content().findViewById(R.id.mms_picture_content_view).getVisibility());
		launch(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "look")
			.putExtra(Intent.EXTRA_STREAM, _picture));
		assertEquals("look", conversation().body);
		assertEquals(View.VISIBLE, content().findViewById(R.id.mms_picture_content_view).getVisibility());
		// A multiple share fills the same new-message view and replaces the body, so there are
		// still two heads.
		launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putExtra(Intent.EXTRA_TEXT, "again")
			.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(_picture, _picture))));
		assertEquals(-1, conversation().thread);
		assertEquals("again", conversation().body);
		assertEquals(2, heads().getChildCount());
		((MessageListView) content()).mRecipients.setText("5550100");
		content().findViewById(R.id.message_list_send_btn_icon).performClick();
		// Sending stores an MMS; exactly two parts must match the text or the PNG type.
		Cursor _parts = mContext.getContentResolver().query(Uri.parse("content://mms/part"), null,
			"text = 'again' OR ct = 'image/png'", null, null);
		assertEquals(2, _parts.getCount());
		_parts.close();
	}

	@Test
	public void theAdShowsWhenTheInputBoxHasNoFocusAndListRowsOpenEachTimeTheListIsShown()
	{
		// In touch mode, requestFocus behaves as it would after a real touch on the input box.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		long _thread = sms("+15550101");
		launch(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:+15550101")));
		View _ad = find((ViewGroup) content(), AdView.class);
		assertEquals(View.VISIBLE, _ad.getVisibility());
		((MessageListView) content()).mInputBox.requestFocus();
		// Focus on the input box hides the banner; after sending it shows again.
		assertEquals(View.GONE, _ad.getVisibility());
		content().findViewById(R.id.message_list_send_btn_icon).performClick();
		assertEquals(View.VISIBLE, _ad.getVisibility());
		// Three rounds of showing the list and touching its first row, since a row must open the
		// conversation every time the list is shown, not just the first time.
		for (int i = 0; i < 3; i++)
		{
			tap(head(0));
			View _list = content().findViewById(R.id.conversation_list_list_view);
			touch(_list, MotionEvent.ACTION_DOWN, 10, 10);
			touch(_list, MotionEvent.ACTION_UP, 10, 10);
			assertEquals(_thread, conversation().thread);
			assertEquals(View.VISIBLE, _ad.getVisibility());
		}
	}

	@Test
	public void notificationTapsOpenTheIncomingAndTheFailedConversation()
	{
		long _incoming = sms("+15550101");
		long _failed = sms("+15550102");
		start((String) null);
		start(new Intent(mContext, ChatHeadService.class).setAction("FLOAT.SMS.ACTION_NOTIFICATION_CLICKED")
			.putExtra("address", "+15550101"));
		assertEquals(_incoming, conversation().thread);
		start(new Intent(mContext, ChatHeadService.class).setAction("FLOAT.SMS.ACTION_NOTIFICATION_FAILED_CLICKED")
			.putExtra("THREAD_ID", _failed));
		assertEquals(_failed, conversation().thread);
		Cursor _unread = mContext.getContentResolver().query(Uri.parse("content://sms"), null, "read = 0", null, null);
		// After both conversations have been opened from their notifications, no unread SMS
		// remains.
		assertEquals(0, _unread.getCount());
		_unread.close();
	}

	@Test
	public void orientationChangeMovesTheStackToTheNewEdgeAndHidesTheAd()
	{
		ChatHeadService _service = start(new Intent(mContext, ChatHeadService.class).setAction(Intent.ACTION_SEND)
			.putExtra("init-chat-head-manager", true));
		// Head 1 is the new message that the share start created; it is open when the rotation
		// happens.
		tap(head(1));
		RuntimeEnvironment.setQualifiers("+land");
		_service.onConfigurationChanged(_service.getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After the change the stack sits on the right edge, one head width in from the width held
		// in the static mSizeWindow, which must now be wider than tall.
		assertEquals(ChatHeadManager.mSizeWindow.x - size(), params().x);
		assertTrue(ChatHeadManager.mSizeWindow.x > ChatHeadManager.mSizeWindow.y);
		tap(head(0));
		assertEquals(View.GONE, find((ViewGroup) content(), AdView.class).getVisibility());
	}

	@Test
	public void themeAndFontBroadcastsReThemeHeadsAndViews()
	{
		sms("+15550101");
		launch(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:+15550101")));
		// themeId and typeface are static, so they are restored in finally for later tests.
		int _themeId = ChatHeadManager.themeId;
		ChatHeadManager.themeId = 2;
		ChatHeadManager.typeface = Typeface.MONOSPACE;
		try
		{
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("Setting-Theme-Color-Changed"));
			shadowOf(Looper.getMainLooper()).idle();
			ColorDrawable _header = (ColorDrawable) content().findViewById(R.id.message_list_header).getBackground();
			// With themeId 2 the header takes theme_color_3.
			assertEquals(mContext.getResources().getColor(R.color.theme_color_3), _header.getColor());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("Setting-Font-Type-Changed"));
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(Typeface.MONOSPACE, ((TextView) head(1).findViewById(R.id.chathead_first_character)).getTypeface());
			assertSame(Typeface.MONOSPACE, ((MessageListView) content()).mInputBox.getTypeface());
		}
		finally
		{
			ChatHeadManager.themeId = _themeId;
			ChatHeadManager.typeface = Typeface.DEFAULT;
		}
	}

	/**
	 * Depth-first search for the first view of pClass, testing each child before its subtree;
	 * returns null if there is none.
	 */
	private static <T extends View> T find(ViewGroup pGroup, Class<T> pClass)
	{
		for (int i = 0; i < pGroup.getChildCount(); i++)
		{
			View _child = pGroup.getChildAt(i);
			if (pClass.isInstance(_child))
				return pClass.cast(_child);
			T _found = _child instanceof ViewGroup ? find((ViewGroup) _child, pClass) : null;
			if (_found != null)
				return _found;
		}
		return null;
	}
}
