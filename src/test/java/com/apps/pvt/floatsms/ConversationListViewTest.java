/*
 * Checks ConversationListView rows and ConversationAdapter's thread lookup against SMS stored per
 * test and one stored contact. The first test opens the list through ChatHeadService and adds a
 * group message while the list is shown. It then checks each row's names, snippet, unread count,
 * avatar and date, followed by opening a new message and a conversation. The second test looks up
 * a two-number group thread and checks the static caches that this lookup fills.
 */
package com.apps.pvt.floatsms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.pvt.DeviceStubs;
import com.apps.pvt.adapter.ConversationAdapter;
import com.apps.pvt.model.SMSConversationModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ConversationListViewTest
{
	private Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		DeviceStubs.install();
		DeviceStubs.addContact("Alice", "+15550101", Phone.TYPE_MOBILE);
	}

	private void sms(String pBox, String pAddress, long pThreadId, String pBody, long pDate)
	{
		ContentValues _values = new ContentValues();
		_values.put("address", pAddress);
		_values.put("body", pBody);
		_values.put("date", pDate);
		_values.put("read", pBox.equals("inbox") ? 0 : 1);
		// Only inbox messages are stored unread; a thread id of 0 leaves thread_id unset.
		if (pThreadId > 0)
			_values.put("thread_id", pThreadId);
		mContext.getContentResolver().insert(Uri.parse("content://sms/" + pBox), _values);
	}

	private long group()
	{
		Telephony.Threads.getOrCreateThreadId(mContext, "+15550101");
		// Returns the thread for both numbers together, after making sure the contact's own
		// one-number thread exists.
		return Telephony.Threads.getOrCreateThreadId(mContext, Set.of("+15550101", "+15550199"));
	}

	private static View find(View pView, Class<?> pClass)
	{
		// A match counts only if it is shown, so views hidden or detached when the content
		// switches are skipped.
		if (pClass.isInstance(pView) && pView.isShown())
			return pView;
		View _found = null;
		for (int i = 0; _found == null && pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++)
			_found = find(((ViewGroup) pView).getChildAt(i), pClass);
		return _found;
	}

	private View shown(Class<?> pClass)
	{
		// Idles first so pending view switches are done, then keeps the first match across all
		// window roots.
		shadowOf(Looper.getMainLooper()).idle();
		View _found = null;
		for (View _root : ((ShadowWindowManagerImpl) Shadow.extract(mContext.getSystemService(Context.WINDOW_SERVICE))).getViews())
			_found = _found == null ? find(_root, pClass) : _found;
		return _found;
	}

	private String text(View pRow, int pId)
	{
		return ((TextView) pRow.findViewById(pId)).getText().toString();
	}

	private Object avatar(View pRow)
	{
		ImageView _img = (ImageView) pRow.findViewById(R.id.conversation_list_item_img);
		// Compared by constant state, because each getDrawable call returns a new Drawable while
		// drawables of one resource share a ConstantState; null when the avatar is hidden or
		// empty.
		return _img.getVisibility() == View.VISIBLE && _img.getDrawable() != null ? _img.getDrawable().getConstantState() : null;
	}

	private Object icon(int pDrawableId)
	{
		return mContext.getDrawable(pDrawableId).getConstantState();
	}

	@Test
	public void listShowsConversationsAndOpensThem()
	{
		long _now = System.currentTimeMillis();
		sms("inbox", "+15550101", 0, "Hi there", _now);
		sms("sent", "+15550199", 0, "Old one", 1577880000000L);
		Robolectric.buildService(ChatHeadService.class, new Intent(mContext, ChatHeadService.class)
			.putExtra("init-chat-head-manager", true).putExtra("open_view", true)).create().startCommand(0, 1);
		ListView _list = (ListView) shown(ConversationListView.class).findViewById(R.id.conversation_list_list_view);
		// Stored after the list is on screen; the list must pick it up, giving three rows.
		sms("sent", "+15550101", group(), "To both", _now - 1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, _list.getAdapter().getCount());

		// Row 0, the newest, is the contact's unread message, with an avatar other than the
		// generic person icon.
		View _row = _list.getAdapter().getView(0, null, _list);
		assertEquals("Alice", text(_row, R.id.conversation_list_item_names));
		assertEquals("Hi there", text(_row, R.id.conversation_list_item_snippet));
		assertEquals("1", text(_row, R.id.conversation_list_item_unread_count));
		assertTrue(avatar(_row) != null && avatar(_row) != icon(R.drawable.ic_person_light_large));
		// Row 1 is the group thread: names joined by a comma and a space, the group icon, and no
		// count since its message is a sent one.
		_row = _list.getAdapter().getView(1, null, _list);
		assertEquals("Alice, +15550199", text(_row, R.id.conversation_list_item_names));
		assertSame(icon(R.drawable.ic_group_light_large), avatar(_row));
		assertEquals(View.GONE, _row.findViewById(R.id.conversation_list_item_unread_count).getVisibility());
		// Row 2, the old sent message to an unknown number, uses the person icon and a date that
		// shows its year.
		_row = _list.getAdapter().getView(2, null, _list);
		assertSame(icon(R.drawable.ic_person_light_large), avatar(_row));
		assertTrue(text(_row, R.id.conversation_list_item_date).contains("2020"));

		shown(ConversationListView.class).findViewById(R.id.conversation_list_new_message).performClick();
		assertTrue(((MessageListView) shown(MessageListView.class)).mIsNewConversation);
		// Clicking row 0 replaces the new message with that thread's view, and the list is no
		// longer shown.
		_list.performItemClick(_list.getAdapter().getView(0, null, _list), 0, _list.getAdapter().getItemId(0));
		assertEquals(_list.getAdapter().getItemId(0), ((MessageListView) shown(MessageListView.class)).mConversationInfo.getId());
		assertNull(shown(ConversationListView.class));
	}

	@Test
	public void conversationNamesContactsAndFallsBackToNumbers()
	{
		long _group = group();
		// The static cache is cleared so the later check proves that this lookup stored the count.
		ConversationListView.mConversationRecipientCountCache.clear();
		SMSConversationModel _info = ConversationAdapter.getConversationFromThreadId(mContext, _group, true);
		// Unlike the row text, names here have no space after the comma, and the unknown number
		// stands in for a name.
		assertEquals("Alice,+15550199", _info.getRecipientNames());
		assertEquals("+15550101,+15550199", _info.getRecipientNumbers());
		assertEquals(2, ConversationListView.mConversationRecipientCountCache.get((int) _group).intValue());
		assertNotNull(ConversationListView.mConversationThumbnailUriCache.get((int) _group));
		assertNull(ConversationAdapter.getConversationFromThreadId(mContext, _group + 1, true));
	}
}
