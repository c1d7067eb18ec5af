/*
 * Tests MessageListView on its own. Each test stores SMS or MMS rows for one number, builds the
 * view on that thread or as a new message, and lays it out at 480x800 so list rows and menus
 * exist. Input comes as clicks, long clicks, EditText text, local broadcasts and bare ACTION_UP
 * events. Results are read from the provider, the shadow SmsManager, started activities, toasts
 * and views. Close and open requests, and the conversation the view reports after a first send,
 * are recorded in fields.
 */
package com.apps.pvt.floatsms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.pvt.DeviceStubs;
import com.apps.pvt.adapter.ConversationAdapter;
import com.apps.pvt.listener.OnRequestChangeStateToClose;
import com.apps.pvt.model.SMSConversationModel;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MessageListViewTest
{
	private Context mContext = RuntimeEnvironment.getApplication();
	private MessageListView mView;
	/**
	 * sms() adds a minute before each insert, so the first message gets 1700000060000 and the
	 * second 1700000120000.
	 */
	private long mDate = 1700000000000L;
	/**
	 * Requests from the view in order, each recorded as "close," or "open,".
	 */
	private String mRequests = "";
	private SMSConversationModel mUpdatedInfo;

	@Before
	public void setUp()
	{
		DeviceStubs.install();
		// Views of earlier tests must not get this test's broadcasts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Both ad lists are static, so each test starts with no units offered or in use.
		ChatHeadManager.messageListAdUnitIds.clear();
		ChatHeadManager.usedMessageListAdUnitIds.clear();
	}

	/** Stores an SMS of 5550100 a minute after the last one; returns its id. */
	private long sms(int pType, String pBody)
	{
		ContentValues _values = new ContentValues();
		_values.put("address", "5550100");
		_values.put("type", pType);
		_values.put("body", pBody);
		// Incremented before use, so every message is later than the one before.
		_values.put("date", mDate += 60000);
		return ContentUris.parseId(mContext.getContentResolver().insert(Uri.parse("content://sms"), _values));
	}

	private long thread()
	{
		return Telephony.Threads.getOrCreateThreadId(mContext, "5550100");
	}

	/**
	 * Counts rows matching pSelection in pUri; a null selection counts every row.
	 */
	private int count(String pUri, String pSelection)
	{
		Cursor _c = mContext.getContentResolver().query(Uri.parse(pUri), null, pSelection, null, null);
		int _count = _c.getCount();
		_c.close();
		return _count;
	}

	private int count(String pSelection)
	{
		return count("content://sms", pSelection);
	}

	private void build(SMSConversationModel pInfo)
	{
		// A null pInfo builds the view in new-message mode through the last argument.
		mView = new MessageListView(mContext, pInfo, null, pInfo == null);
		mView.setOnRequestChangeStateToClose(new OnRequestChangeStateToClose()
		{
			public void onRequestChangeStateToClose() { mRequests += "close,"; }
			public void onRequestChangeStateToOpen() { mRequests += "open,"; }
		});
		mView.setOnUpdateConversationInfo(pInfo2 -> mUpdatedInfo = pInfo2);
	}

	private void open()
	{
		build(ConversationAdapter.getConversationFromThreadId(mContext, thread(), true));
		layout();
	}

	private void layout()
	{
		// Idling first lets queued loading finish; the exact 480x800 layout makes the ListView
		// create its child rows for row() to read.
		shadowOf(Looper.getMainLooper()).idle();
		mView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		mView.layout(0, 0, 480, 800);
	}

	private View v(int pId)
	{
		return mView.findViewById(pId);
	}

	/** A lift inside the laid out view, as the menus' touch handlers act on. */
	private void tap(View pView)
	{
		// Laid out first so that (1,1) falls inside the view.
		layout();
		pView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Child 0 is the incoming container, child 1 the outgoing one. */
	private ViewGroup row(int pPosition)
	{
		// getChildAt counts on-screen children, so this equals the list position only while the
		// few test messages all fit.
		return (ViewGroup) ((ListView) v(R.id.message_list_list_view)).getChildAt(pPosition);
	}

	private static String text(View pView)
	{
		// Joins the text of every visible TextView depth-first, each followed by "|", skipping
		// hidden subtrees; a bubble with body and date gives "body|date|".
		String _text = pView instanceof TextView ? ((TextView) pView).getText() + "|" : "";
		for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++)
			if (((ViewGroup) pView).getChildAt(i).getVisibility() == View.VISIBLE)
				_text += text(((ViewGroup) pView).getChildAt(i));
		return _text;
	}

	private void type(int pId, String pText)
	{
		((EditText) v(pId)).setText(pText);
	}

	private void send(String pText)
	{
		type(R.id.message_list_input_box, pText);
		v(R.id.message_list_send_btn_icon).performClick();
	}

	private void broadcast(Intent pIntent)
	{
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(pIntent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent started()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private void resolvable(Intent pIntent)
	{
		ResolveInfo _info = new ResolveInfo();
		_info.activityInfo = new ActivityInfo();
		_info.activityInfo.packageName = "handler";
		_info.activityInfo.name = "Handler";
		// Lets the package manager resolve pIntent to a dummy activity.
		shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(pIntent, _info);
	}

	private static Intent intent(String pAction, String pUri)
	{
		return new Intent(pAction, Uri.parse(pUri));
	}

	private static ShadowSmsManager.TextMultipartParams sent()
	{
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
	}

	private static void png(OutputStream pOut) throws Exception
	{
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, pOut);
		// Closes the stream itself, so callers hand over a fresh one.
		pOut.close();
	}

	@Test
	public void showsBubblesDatesStatusAndMovesTheDraftIntoTheBox()
	{
		// A received message, then types 4 and 5 (shown below as sending and as failed), then a
		// type 3 draft.
		sms(1, "hello &#9731;");
		sms(4, "on its way");
		sms(5, "lost");
		long _draft = sms(3, "unsent words");
		open();
		// Row 0 is received, so only its incoming container shows; its body is shown with the
		// character reference turned into the character, followed by the first message's date.
		assertEquals(View.GONE, row(0).getChildAt(1).getVisibility());
		assertTrue(text(row(0).getChildAt(0)).endsWith(
			"|hello \u2603|" + ConversationAdapter.composeDateTimeInfo(mContext, new Date(1700000060000L), true) + "|"));
		assertEquals(View.GONE, row(1).getChildAt(0).getVisibility());
		assertEquals("on its way|" + ConversationAdapter.composeDateTimeInfo(mContext, new Date(1700000120000L), true)
			+ "|Sending…|", text(row(1)));
		assertTrue(text(row(2)).endsWith("|Not sent. Long press to resend.|"));
		// The draft moves into the input box and its row is deleted.
		assertEquals("unsent words", ((EditText) v(R.id.message_list_input_box)).getText().toString());
		assertEquals(0, count("_id = " + _draft));
		send("tickets");
		layout();
		// The sent message becomes the fourth row once the view is laid out again.
		assertTrue(text(row(3)).startsWith("tickets|"));
	}

	@Test
	public void mmsPictureOpensOnTapAndIsSavedOnLongPress() throws Exception
	{
		ContentValues _values = new ContentValues();
		_values.put("thread_id", thread());
		_values.put("date", 1700000000L);
		_values.put("m_type", 132);
		Uri _mms = mContext.getContentResolver().insert(Uri.parse("content://mms"), _values);
		_values.clear();
		_values.put("ct", "image/png");
		// The part goes under the message's URI, and png() writes real image data into it so the
		// view can decode the picture.
		Uri _part = mContext.getContentResolver().insert(Uri.withAppendedPath(_mms, "part"), _values);
		png(mContext.getContentResolver().openOutputStream(_part));
		open();
		View _picture = row(0).findViewById(R.id.picture_in);
		assertEquals(View.VISIBLE, _picture.getVisibility());
		_picture.performClick();
		Intent _intent = started();
		assertEquals(Intent.ACTION_VIEW, _intent.getAction());
		// A tap views the part URI with its stored content type.
		assertEquals(_part, _intent.getData());
		assertEquals("image/png", _intent.getType());
		_picture.performLongClick();
		// A long press saves a copy and toasts its path after "Saved to "; the file must not be
		// empty.
		assertTrue(new File(ShadowToast.getTextOfLatestToast().replace("Saved to ", "")).length() > 0);
	}

	@Test
	public void sendsToTheConversationThroughTheSmsServiceAndCountsParts()
	{
		sms(1, "hi");
		open();
		TextView _parts = (TextView) v(R.id.message_list_remaining_character_count);
		// 200 characters need two SMS parts, so the counter shows 2; sending clears the box and
		// hides the counter.
		type(R.id.message_list_input_box, new String(new char[200]).replace('\0', 'a'));
		assertEquals(View.VISIBLE, _parts.getVisibility());
		assertEquals("2", _parts.getText().toString());
		send("see you");
		assertEquals(View.GONE, _parts.getVisibility());
		// The outgoing copy is stored as type 4 in the thread, and the SmsManager got the body as
		// a single part.
		assertEquals(1, count("type = 4 AND body = 'see you' AND address = '5550100' AND thread_id = " + thread()));
		assertEquals("5550100", sent().getDestinationAddress());
		assertEquals(Arrays.asList("see you"), sent().getParts());
	}

	@Test
	public void newMessagePicksASuggestionAndBecomesTheConversation()
	{
		DeviceStubs.addContact("Ann", "5550100", Phone.TYPE_MOBILE);
		build(null);
		EditText _to = (EditText) v(R.id.message_list_contact_info);
		ListView _suggestions = (ListView) v(R.id.recipient_suggest_list_view);
		// Typing a name prefix opens the suggestions; picking row 0 writes the contact as "Name
		// <number>," so another recipient can follow.
		_to.getText().insert(0, "An");
		assertEquals(View.VISIBLE, _suggestions.getVisibility());
		_suggestions.performItemClick(null, 0, 0);
		assertEquals("Ann <5550100>,", _to.getText().toString());
		send("hello Ann");
		assertEquals("5550100", sent().getDestinationAddress());
		// After the first send the new message becomes the real thread: the callback gets its id
		// and the contact's name, and the menu button appears.
		assertEquals(thread(), mUpdatedInfo.getId());
		assertEquals("Ann", mUpdatedInfo.getRecipientNames());
		assertEquals(View.VISIBLE, v(R.id.message_list_menu_btn).getVisibility());
	}

	@Test
	public void sendingWithoutRecipientsToastsNoReceiver()
	{
		build(null);
		send("hi");
		assertEquals(mContext.getString(R.string.no_receiver), ShadowToast.getTextOfLatestToast());
		// Nothing is stored when there is no recipient.
		assertEquals(0, count(null));
	}

	@Test
	public void sendReducesEachTypedRecipientToItsNumber()
	{
		build(null);
		type(R.id.message_list_contact_info, "Ann <5550100>, 5550111");
		send("hi all");
		// Each entry is cut to its number: the stored address joins both with a comma, the
		// conversation counts two recipients, and the last send went to the second number.
		assertEquals(1, count("address = '5550100,5550111'"));
		assertEquals(2, mUpdatedInfo.getRecipientCount());
		assertEquals("5550111", sent().getDestinationAddress());
	}

	@Test
	public void attachesAContactIntoTheBody()
	{
		DeviceStubs.addContact("Ann", "5550100", Phone.TYPE_MOBILE);
		build(null);
		View _buttons = v(R.id.message_list_add_buttons_container);
		v(R.id.show_more_attach_button).performClick();
		assertEquals(View.VISIBLE, _buttons.getVisibility());
		v(R.id.message_list_attach_gallery).performClick();
		// Gallery only shows a toast. The contact item hides the buttons and shows the contact
		// list, whose picked row is appended to the body after a space.
		assertEquals("Comming soon", ShadowToast.getTextOfLatestToast());
		v(R.id.message_list_attach_contact).performClick();
		assertEquals(View.GONE, _buttons.getVisibility());
		ListView _contacts = (ListView) v(R.id.add_contact_list_view_search);
		assertEquals(View.VISIBLE, _contacts.getVisibility());
		_contacts.performItemClick(null, 0, 0);
		assertEquals(" Ann <5550100>", ((EditText) v(R.id.message_list_input_box)).getText().toString());
		assertEquals(View.GONE, _contacts.getVisibility());
	}

	@Test
	public void longPressCopiesResendsAndDeletes()
	{
		DeviceStubs.addContact("Ann", "5550100", Phone.TYPE_MOBILE);
		long _hello = sms(1, "hello");
		sms(5, "lost");
		open();
		View _menu = v(R.id.message_list_long_click_item_menu);
		View _resend = v(R.id.message_list_long_click_item_menu_resend);
		// Row 1 is the failed message, so its menu offers resend; the received row's menu hides
		// that option.
		row(1).getChildAt(1).performLongClick();
		assertEquals(View.VISIBLE, _menu.getVisibility());
		assertEquals(View.VISIBLE, _resend.getVisibility());
		tap(v(R.id.message_list_long_click_item_menu_copy));
		assertEquals(View.GONE, _menu.getVisibility());
		ClipboardManager _clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("lost", _clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		row(1).getChildAt(1).performLongClick();
		tap(_resend);
		assertEquals(0, count("type = 5"));
		// Resend leaves no failed row and exactly one outgoing row with the same body.
		assertEquals(1, count("type = 4 AND body = 'lost' AND address = '5550100'"));
		row(0).getChildAt(0).performLongClick();
		assertEquals(View.GONE, _resend.getVisibility());
		tap(v(R.id.message_list_long_click_item_menu_delete));
		assertEquals(0, count("_id = " + _hello));
	}

	@Test
	public void linkTapsOpenWebAndMailAndOfferPhoneActions()
	{
		sms(1, "http://example.com");
		sms(1, "ann@example.com");
		sms(1, "+16505550199");
		resolvable(intent(Intent.ACTION_VIEW, "http://example.com"));
		resolvable(intent(Intent.ACTION_SENDTO, "mailto:ann@example.com"));
		resolvable(intent(Intent.ACTION_CALL, "tel:+16505550199"));
		open();
		mView.setAsCurrentMessageView(true);
		tap(((ViewGroup) row(0).findViewById(R.id.layout_in)).getChildAt(1));
		assertEquals("http://example.com", started().getDataString());
		tap(((ViewGroup) row(1).findViewById(R.id.layout_in)).getChildAt(1));
		assertEquals(Intent.ACTION_SENDTO, started().getAction());
		tap(((ViewGroup) row(2).findViewById(R.id.layout_in)).getChildAt(1));
		assertEquals(View.VISIBLE, v(R.id.message_list_tel_action_list).getVisibility());
		assertEquals("+16505550199", ((TextView) v(R.id.message_list_tel_action_list_title)).getText().toString());
		tap(v(R.id.message_list_tel_action_list_item_Call));
		assertEquals(Intent.ACTION_CALL, started().getAction());
		// One close request per started activity (web, mail and call); the phone tap itself only
		// opened the action list.
		assertEquals("close,close,close,", mRequests);
	}

	@Test
	public void menuCallsAddsContactRatesOpensSettingsAndDeletes()
	{
		sms(1, "hello");
		resolvable(intent(Intent.ACTION_CALL, "tel:5550100"));
		resolvable(new Intent(Intent.ACTION_INSERT).setType(ContactsContract.Contacts.CONTENT_TYPE));
		open();
		// Expected action and data for the first four items; the settings item has no intent
		// checked here and instead opens a panel inside the view.
		String[] _started = {Intent.ACTION_CALL + " tel:5550100", Intent.ACTION_INSERT + " null",
			Intent.ACTION_VIEW + " market://details?id=com.apps.pvt.floatsms",
			Intent.ACTION_VIEW + " market://details?id=com.apps.pvt.formalfloatsms"};
		int[] _items = {R.id.message_list_menu_item_call, R.id.message_list_menu_item_add_contact,
			R.id.message_list_menu_item_rate, R.id.message_list_menu_item_remove_ad, R.id.message_list_menu_item_settings};
		for (int i = 0; i < _items.length; i++)
		{
			v(R.id.message_list_menu_btn).performClick();
			tap(v(_items[i]));
			Intent _intent = started();
			if (i < _started.length)
				assertEquals(_started[i], _intent.getAction() + " " + _intent.getDataString());
		}
		ViewGroup _settings = (ViewGroup) v(R.id.message_list_settings_container);
		// The settings panel lists the conversation's number, and its back button hides the panel.
		assertTrue(text(_settings).contains("5550100"));
		_settings.findViewById(R.id.conversation_settings_back).performClick();
		assertEquals(View.GONE, _settings.getVisibility());

		final Intent[] _deleted = {null};
		// A receiver registered by the test catches the delete request and its int thread id.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver()
		{
			public void onReceive(Context pContext, Intent pIntent) { _deleted[0] = pIntent; }
		}, new IntentFilter("delete-conversation-from-message-list-view"));
		v(R.id.message_list_menu_btn).performClick();
		tap(v(R.id.message_list_menu_item_delete));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(thread(), _deleted[0].getIntExtra("conversation_id", -1));
	}

	@Test
	public void groupConversationsHaveNoSettings()
	{
		build(new SMSConversationModel(9, "Ann,Bob", "5550100,5550111", null, 2));
		// A two-recipient model given directly must hide the settings item.
		assertEquals(View.GONE, v(R.id.message_list_menu_item_settings).getVisibility());
	}

	@Test
	public void pickedPictureIsPreviewedSentAsMmsAndRemovable() throws Exception
	{
		sms(1, "hello");
		open();
		File _file = new File(mContext.getCacheDir(), "picked.png");
		png(new FileOutputStream(_file));
		Intent _picked = new Intent("Picked_Picture_MMS").putExtra("picked_picture_path", _file.getPath());
		View _preview = v(R.id.mms_picture_content_view);
		broadcast(_picked);
		// The broadcast is ignored while the view is not current; once it is, the picture is
		// previewed and the view asks the host to open once.
		assertEquals(View.GONE, _preview.getVisibility());
		mView.setAsCurrentMessageView(true);
		broadcast(_picked);
		assertEquals(View.VISIBLE, _preview.getVisibility());
		assertEquals("open,", mRequests);
		v(R.id.mms_remove_image).performClick();
		assertEquals(View.GONE, _preview.getVisibility());
		broadcast(_picked);
		send("beach");
		// Picking again and sending stores an outgoing MMS with the text as a part and clears the
		// preview; the next plain send is an SMS again.
		assertEquals(1, count("content://mms", "m_type = 128 AND thread_id = " + thread()));
		assertEquals(1, count("content://mms/part", "text = 'beach'"));
		assertEquals(View.GONE, _preview.getVisibility());
		send("text again");
		assertEquals(1, count("body = 'text again'"));
	}

	@Test
	public void bannerHidesInLandscapeAndWhileTypingAndGivesItsUnitBack()
	{
		ChatHeadManager.isFreeVersion = true;
		ChatHeadManager.messageListAdUnitIds.add("unit-1");
		sms(1, "hello");
		open();
		AdView _ad = (AdView) ((ViewGroup) v(R.id.message_list_ad_container)).getChildAt(0);
		// The free version takes the one offered unit on build and lists it as used until close()
		// gives it back.
		assertEquals("unit-1", _ad.getAdUnitId());
		assertEquals(Arrays.asList("unit-1"), ChatHeadManager.usedMessageListAdUnitIds);
		broadcast(new Intent("orientation-change").putExtra("orientation", Configuration.ORIENTATION_LANDSCAPE));
		// Landscape hides the banner and portrait shows it; input focus hides it too.
		assertEquals(View.GONE, _ad.getVisibility());
		broadcast(new Intent("orientation-change").putExtra("orientation", Configuration.ORIENTATION_PORTRAIT));
		assertEquals(View.VISIBLE, _ad.getVisibility());
		v(R.id.message_list_input_box).requestFocus();
		assertEquals(View.GONE, _ad.getVisibility());
		mView.close();
		assertTrue(ChatHeadManager.usedMessageListAdUnitIds.isEmpty());
		_ad.setVisibility(View.VISIBLE);
		broadcast(new Intent("orientation-change").putExtra("orientation", Configuration.ORIENTATION_LANDSCAPE));
		// After close() the view ignores orientation broadcasts, so a banner shown by hand stays
		// visible.
		assertEquals(View.VISIBLE, _ad.getVisibility());
	}
}
