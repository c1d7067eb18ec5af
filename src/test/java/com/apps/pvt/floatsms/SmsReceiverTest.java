/*
 * Drives the app's SMS and MMS code under Robolectric and reads back what it stored, started and
 * notified, for three cases: a received SMS, an MMS push, and sent, failed and delivered reports.
 * Each test acts through an app entry point, either a receiver or MessageListView. It then checks
 * stored rows with rows(), started services through the shadow application's queue, and
 * notifications through the shadow NotificationManager.
 */
package com.apps.pvt.floatsms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.apps.pvt.DeviceStubs;
import com.apps.pvt.model.SMSConversationModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest
{
	private Application mApp;
	private ContentResolver mCr;

	@Before
	public void setUp()
	{
		// Robolectric builds a new Application for each test, so mApp and mCr are fetched afresh
		// here.
		DeviceStubs.install();
		mApp = RuntimeEnvironment.getApplication();
		mCr = mApp.getContentResolver();
	}

	@Test
	public void incomingSmsIsStoredCountedAndNotified() throws Exception
	{
		DeviceStubs.addContact("Ann", "+15550100", Phone.TYPE_MOBILE);
		// Two GSM SMS-DELIVER PDUs from +15550100, 7-bit "Hello " and "there"
		new SmsReceiver().onReceive(mApp, new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
			.putExtra("pdus", new Object[]{hex("000408915155100000005221610000000006C8329BFD0601"),
				hex("0004089151551000000052216100000000057474595E06")}));

		// This runs after onReceive, so it finds the thread that the stored SMS created. The
		// provider maps an address to its canonical id, so equal numbers, or numbers that
		// PhoneNumberUtils.compare matches, share one thread.
		int _thread = (int) Telephony.Threads.getOrCreateThreadId(mApp, "+15550100");
		// Type 1 is "inbox" in the provider's SMS_BOX. The two PDUs must give one row with one
		// body.
		assertEquals("+15550100|Hello there|0|1|" + _thread,
			rows(Uri.parse("content://sms/inbox"), "address", "body", "read", "type", "thread_id"));
		// getNextStartedService removes the intent it returns, so the tap check below sees only
		// services started later.
		Intent _started = shadowOf(mApp).getNextStartedService();
		assertEquals("FLOAT.SMS.ACTION_NEW_MESSAGE " + _thread + " true", _started.getAction() + " "
			+ _started.getIntExtra("thread_id", -1) + " " + _started.getBooleanExtra("init-chat-head-manager", false));
		assertArrayEquals(new int[]{_thread, 1}, SmsReceiver.getUnread(mCr, "Hello there"));
		assertEquals(1, SmsReceiver.getUnreadByThreadId(mCr, _thread));

		Notification _notification = notifications().getAllNotifications().get(0);
		assertEquals("Ann: Hello there", _notification.extras.getString(Notification.EXTRA_TITLE) + ": "
			+ _notification.extras.getString(Notification.EXTRA_TEXT));
		_notification.contentIntent.send();
		Intent _tap = shadowOf(mApp).getNextStartedService();
		assertEquals("FLOAT.SMS.ACTION_NOTIFICATION_CLICKED +15550100 true", _tap.getAction() + " "
			+ _tap.getStringExtra("address") + " " + _tap.getBooleanExtra("init-chat-head-manager", false));
	}

	@Test
	public void mmsPushGivesTheNewestUnreadThread()
	{
		// An SMS at 2000 s (in ms) is older than an MMS at 3000 s (MMS dates are in seconds)
		mCr.insert(Uri.parse("content://sms/inbox"), values("address", "5550101", "read", 0, "date", 2000000L));
		long _mmsThread = Telephony.Threads.getOrCreateThreadId(mApp, "5550102");
		// updateThread multiplies pdu dates by 1000, so 3000 s becomes 3000000 against the SMS's
		// 2000000, which makes this thread the newest. msg_box 1 is "inbox" in MMS_BOX.
		mCr.insert(Uri.parse("content://mms"), values("thread_id", _mmsThread, "date", 3000L, "read", 0, "msg_box", 1, "m_type", 132));

		new MmsReceiver().onReceive(mApp, new Intent(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION)
			.setType("application/vnd.wap.mms-message"));

		Intent _started = shadowOf(mApp).getNextStartedService();
		assertEquals("FLOAT.SMS.ACTION_NEW_MESSAGE", _started.getAction());
		assertEquals(_mmsThread, _started.getIntExtra("thread_id", -1));
		// Both unread messages count, so the count is 2. A body that matches nothing still gives
		// that count, but thread -1.
		assertArrayEquals(new int[]{(int) _mmsThread, 2}, SmsReceiver.getUnread(mCr, ""));
		assertArrayEquals(new int[]{-1, 2}, SmsReceiver.getUnread(mCr, "no such body"));
		assertEquals(0, SmsReceiver.getUnreadByThreadId(mCr, -1));
	}

	@Test
	public void sentFailedAndDeliveredReportsUpdateTheRows() throws Exception
	{
		// commit() writes at once, before MessageListView is built below.
		mApp.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE).edit()
			.putBoolean("com.apps.pvt.floatsms.deliver_report", true).commit();
		// AsyncTask work now runs inline on the calling thread, so a send's background work ends
		// before send() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		int _thread = (int) Telephony.Threads.getOrCreateThreadId(mApp, "5550100");
		MessageListView _view = new MessageListView(mApp,
			new SMSConversationModel(_thread, "Ann", "5550100", null, 1), null, false);

		TextMultipartParams _first = send(_view, "first");
		_first.getSentIntents().get(0).send(mApp, Activity.RESULT_OK, null);
		// The phone's SMS-STATUS-REPORT, TP-Status 0: delivered
		_first.getDeliveryIntents().get(0).send(mApp, Activity.RESULT_OK,
			new Intent().putExtra("pdu", hex("000601089151551000522161000000005221610000000000")).putExtra("format", "3gpp"));
		send(_view, "second").getSentIntents().get(0).send(mApp, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		// Runs the work that the reports posted to the main looper before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		_view.close();

		// Two rows are expected. "first" is type 2 ("sent" in SMS_BOX) with status 0 from the
		// report. "second" is type 5 ("failed") with status -1, the column's default.
		assertEquals("first|2|0|second|5|-1", rows(Uri.parse("content://sms"), "body", "type", "status"));
		notifications().getNotification("failed", _thread).contentIntent.send();
		Intent _tap = shadowOf(mApp).getNextStartedService();
		assertEquals("FLOAT.SMS.ACTION_NOTIFICATION_FAILED_CLICKED", _tap.getAction());
		assertEquals(_thread, _tap.getLongExtra("THREAD_ID", -1));
	}

	/**
	 * Idles the main looper so the click's posted work runs, then returns ShadowSmsManager's last
	 * multipart send, or null if none was made.
	 */
	private TextMultipartParams send(MessageListView pView, String pBody)
	{
		((EditText) pView.findViewById(R.id.message_list_input_box)).setText(pBody);
		pView.findViewById(R.id.message_list_send_btn_icon).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
	}

	private ShadowNotificationManager notifications()
	{
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Every value of pUri's rows, oldest first, joined by "|" */
	private String rows(Uri pUri, String... pColumns)
	{
		StringBuilder _result = new StringBuilder();
		Cursor _cursor = mCr.query(pUri, pColumns, null, null, "_id");
		while (_cursor.moveToNext())
			for (int i = 0; i < pColumns.length; i++)
				_result.append(_result.length() > 0 ? "|" : "").append(_cursor.getString(i));
		_cursor.close();
		return _result.toString();
	}

	/**
	 * Every value is stored as its String form, which the providers' INT columns keep as a number.
	 * An odd argument count throws ArrayIndexOutOfBoundsException.
	 */
	private static ContentValues values(Object... pPairs)
	{
		ContentValues _values = new ContentValues();
		for (int i = 0; i < pPairs.length; i += 2)
			_values.put((String) pPairs[i], String.valueOf(pPairs[i + 1]));
		return _values;
	}

	/**
	 * Each byte comes from two hex digits; for example, "ff" gives 255, which is stored as (byte)
	 * -1. A trailing odd digit is dropped.
	 */
	private static byte[] hex(String pHex)
	{
		byte[] _bytes = new byte[pHex.length() / 2];
		for (int i = 0; i < _bytes.length; i++)
			_bytes[i] = (byte) Integer.parseInt(pHex.substring(2 * i, 2 * i + 2), 16);
		return _bytes;
	}
}
