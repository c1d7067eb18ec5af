/*
 * Dispatches broadcasts by action. An incoming SMS is written to the inbox, its thread is found
 * and a notification is posted. An MMS push only recounts the unread messages. The sent and
 * delivered reports rewrite the type or status column of the message row that the intent's data
 * names. Every new-message path ends by starting ChatHeadService with ACTION_NEW_MESSAGE and a
 * thread id. handleOnReceive is static and takes the receiver, so another receiver can pass its
 * broadcasts here while the result code is still read from that receiver.
 */
package com.apps.pvt.floatsms;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.apps.pvt.adapter.ConversationAdapter;
import com.apps.pvt.model.SMSConversationModel;

/**
 * Incoming SMS, MMS pushes (handed over by MmsReceiver) and the sent and delivered reports of
 * MessageListView. Also counts the unread messages for the heads' badges.
 */
public class SmsReceiver extends BroadcastReceiver
{
	/**
	 * The action of every intent that startChatHeadService sends.
	 */
	public static final String ACTION_NEW_MESSAGE = "FLOAT.SMS.ACTION_NEW_MESSAGE";
	private static final Uri URI_SMS = Uri.parse("content://sms");
	private static final Uri URI_MMS = Uri.parse("content://mms");
	/**
	 * Unread inbox SMS (type 1) and unread inbox MMS (msg_box 1); getUnread and
	 * getUnreadByThreadId build on these selections.
	 */
	private static final String UNREAD_SMS = "type = 1 AND read = 0";
	private static final String UNREAD_MMS = "msg_box = 1 AND read = 0";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		handleOnReceive(this, context, intent);
	}

	public static void handleOnReceive(BroadcastReceiver pReceiver, Context pContext, Intent pIntent)
	{
		String _action = pIntent.getAction();
		if (_action == null)
			return;
		ContentResolver _cr = pContext.getContentResolver();
		if (_action.equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
			|| _action.equals(Telephony.Sms.Intents.SMS_DELIVER_ACTION))
			receiveSms(pContext, pIntent);
		else
			if (_action.equals(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION)
				|| _action.equals(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION))
			{
				// The empty body asks for the newest unread message with any body, SMS or MMS.
				int[] _unread = getUnread(_cr, "");
				// With no unread message at all, the service gets -1 instead of a thread.
				startChatHeadService(pContext, _unread[1] > 0 ? _unread[0] : -1);
			}
			else
				if (_action.equals(MessageListView.MESSAGE_SENT_ACTION) && pIntent.getData() != null)
				{
					ContentValues _values = new ContentValues();
					// The result code set for this sent-report broadcast; anything but RESULT_OK
					// marks the row failed and posts a failure notification.
					if (pReceiver.getResultCode() == Activity.RESULT_OK)
					{
						// A part that failed before keeps the whole message failed
						_values.put("type", Telephony.Sms.MESSAGE_TYPE_SENT);
						_cr.update(pIntent.getData(), _values, "type <> 5", null);
					}
					else
					{
						_values.put("type", Telephony.Sms.MESSAGE_TYPE_FAILED);
						_cr.update(pIntent.getData(), _values, null, null);
						notifyFailed(pContext, pIntent.getData());
					}
				}
				else
					if (_action.equals(MessageListView.MESSAGE_DELIVERED_ACTION) && pIntent.getData() != null)
					{
						// Without a report PDU the message counts as delivered.
						int _status = Telephony.Sms.STATUS_COMPLETE;
						byte[] _pdu = pIntent.getByteArrayExtra("pdu");
						if (_pdu != null)
						{
							String _format = pIntent.getStringExtra("format");
							// The format extra names the PDU encoding; 3gpp is assumed when it is
							// absent.
							SmsMessage _report = SmsMessage.createFromPdu(_pdu, _format == null ? "3gpp" : _format);
							// The report's status is bucketed by the provider's thresholds: below
							// 32 it is complete, 32 to 63 pending, and 64 or more failed, so a
							// status of 70 is stored as failed.
							if (_report != null)
								_status = _report.getStatus() >= Telephony.Sms.STATUS_FAILED ? Telephony.Sms.STATUS_FAILED
									: (_report.getStatus() >= Telephony.Sms.STATUS_PENDING ? Telephony.Sms.STATUS_PENDING : Telephony.Sms.STATUS_COMPLETE);
						}
						ContentValues _values = new ContentValues();
						_values.put("status", _status);
						_cr.update(pIntent.getData(), _values, null, null);
					}
	}

	private static void receiveSms(Context pContext, Intent pIntent)
	{
		SmsMessage[] _parts = Telephony.Sms.Intents.getMessagesFromIntent(pIntent);
		// No parts, or a null first part, leaves nothing stored or notified.
		if (_parts == null || _parts.length == 0 || _parts[0] == null)
			return;
		StringBuilder _body = new StringBuilder();
		// A multipart text arrives as several parts; their bodies are joined in order and null
		// bodies are skipped.
		for (SmsMessage _part : _parts)
			if (_part != null && _part.getMessageBody() != null)
				_body.append(_part.getMessageBody());
		String _address = _parts[0].getDisplayOriginatingAddress();

		ContentValues _values = new ContentValues();
		_values.put("address", _address);
		_values.put("body", _body.toString());
		_values.put("date", System.currentTimeMillis());
		_values.put("read", 0);
		_values.put("seen", 0);
		// A null Uri from insert goes through getThreadId as -1, which is the case the fallback
		// below handles.
		Uri _uri = pContext.getContentResolver().insert(Uri.parse("content://sms/inbox"), _values);
		int _threadId = (int) getThreadId(pContext.getContentResolver(), _uri);
		if (_threadId < 0) // the provider refused the row (not the default SMS app): the phone stored it
			_threadId = (int) Telephony.Threads.getOrCreateThreadId(pContext, _address);
		startChatHeadService(pContext, _threadId);

		// Tapping the notification restarts ChatHeadService with the sender's address instead of
		// the thread id.
		Intent _clickIntent = new Intent(pContext, ChatHeadService.class);
		_clickIntent.setAction("FLOAT.SMS.ACTION_NOTIFICATION_CLICKED");
		_clickIntent.putExtra("address", _address);
		_clickIntent.putExtra("init-chat-head-manager", true);
		SMSConversationModel _conversation = ConversationAdapter.getConversationFromThreadId(pContext, _threadId, false);
		String _sender = _conversation == null ? _address : _conversation.getRecipientNames();
		// With tag "sms" and the thread id as the notification id, a newer message in the same
		// thread replaces the earlier notification.
		notify(pContext, "sms", _threadId, _sender, _body.toString(), _clickIntent);
	}

	private static void notifyFailed(Context pContext, Uri pMessageUri)
	{
		// A row that can't be read gives -1, which then serves as both the notification id and the
		// PendingIntent request code.
		long _threadId = getThreadId(pContext.getContentResolver(), pMessageUri);
		Intent _clickIntent = new Intent(pContext, ChatHeadService.class);
		_clickIntent.setAction("FLOAT.SMS.ACTION_NOTIFICATION_FAILED_CLICKED");
		_clickIntent.putExtra("THREAD_ID", _threadId);
		_clickIntent.putExtra("init-chat-head-manager", true);
		// The "failed" tag keeps this apart from the "sms" notification that has the same thread
		// id.
		notify(pContext, "failed", (int) _threadId, pContext.getString(R.string.app_name),
			   pContext.getString(R.string.failed_message), _clickIntent);
	}

	@SuppressWarnings("deprecation")
	private static void notify(Context pContext, String pTag, int pId, String pTitle, String pText, Intent pClickIntent)
	{
		// The request code keeps one PendingIntent per thread: the intents differ in extras only
		PendingIntent _pendingIntent =
			PendingIntent.getService(pContext, pId, pClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification _notification = new Notification.Builder(pContext)
			.setSmallIcon(R.drawable.ic_launcher)
			.setTicker(pTitle + ": " + pText)
			.setContentTitle(pTitle)
			.setContentText(pText)
			.setContentIntent(_pendingIntent)
			.setAutoCancel(true)
			.build();
		NotificationManager _manager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
		_manager.notify(pTag, pId, _notification);
	}

	private static void startChatHeadService(Context pContext, int pThreadId)
	{
		Intent _intent = new Intent(pContext, ChatHeadService.class);
		_intent.setAction(ACTION_NEW_MESSAGE);
		_intent.putExtra("thread_id", pThreadId);
		_intent.putExtra("init-chat-head-manager", true);
		pContext.startService(_intent);
	}

	private static long getThreadId(ContentResolver pCr, Uri pMessageUri)
	{
		// Stays -1 for a null Uri, a null cursor or a row that no longer exists; otherwise it is
		// the first row's thread_id.
		long _threadId = -1;
		Cursor _cursor = pMessageUri == null ? null : pCr.query(pMessageUri, new String[]{"thread_id"}, null, null, null);
		if (_cursor != null)
		{
			if (_cursor.moveToFirst())
				_threadId = _cursor.getLong(0);
			_cursor.close();
		}
		return _threadId;
	}

	/**
	 * [0]: the thread of the newest unread incoming message whose body is pBody (any body when
	 * pBody is empty), -1 when there is none. [1]: the number of unread incoming SMS and MMS.
	 */
	public static int[] getUnread(ContentResolver pCr, String pBody)
	{
		// Slot 1 gets the total of unread SMS plus unread MMS at once; slot 0 starts at -1 and is
		// filled below.
		int[] _result = new int[]{-1, count(pCr, URI_SMS, UNREAD_SMS, null) + count(pCr, URI_MMS, UNREAD_MMS, null)};
		long _newestDate = -1;
		// A null or empty pBody means any body; only then are MMS rows considered, because the
		// body filter applies to SMS alone.
		boolean _anyBody = pBody == null || pBody.isEmpty();
		Cursor _cursor = pCr.query(URI_SMS, new String[]{"thread_id", "date"},
								   _anyBody ? UNREAD_SMS : UNREAD_SMS + " AND body = ?",
								   _anyBody ? null : new String[]{pBody}, "date DESC");
		if (_cursor != null)
		{
			// Sorted newest first, the first row is the newest unread SMS; its date in
			// milliseconds is kept to compare with the MMS.
			if (_cursor.moveToFirst())
			{
				_result[0] = _cursor.getInt(0);
				_newestDate = _cursor.getLong(1);
			}
			_cursor.close();
		}
		if (_anyBody)
		{
			// MMS dates are in seconds
			_cursor = pCr.query(URI_MMS, new String[]{"thread_id", "date"}, UNREAD_MMS, null, "date DESC");
			if (_cursor != null)
			{
				// An MMS wins only if it is strictly newer: an SMS at 5000 ms loses to an MMS at 6
				// s but beats one at 5 s. With no unread SMS the date stays -1, so any unread MMS
				// wins.
				if (_cursor.moveToFirst() && _cursor.getLong(1) * 1000 > _newestDate)
					_result[0] = _cursor.getInt(0);
				_cursor.close();
			}
		}
		return _result;
	}

	public static int getUnreadByThreadId(ContentResolver pCr, int pThreadId)
	{
		if (pThreadId < 0)
			return 0;
		String[] _args = new String[]{String.valueOf(pThreadId)};
		return count(pCr, URI_SMS, UNREAD_SMS + " AND thread_id = ?", _args)
			+ count(pCr, URI_MMS, UNREAD_MMS + " AND thread_id = ?", _args);
	}

	private static int count(ContentResolver pCr, Uri pUri, String pSelection, String[] pArgs)
	{
		int _count = 0;
		// Only _id is fetched; the count is the cursor's row count, and a null cursor counts as 0.
		Cursor _cursor = pCr.query(pUri, new String[]{"_id"}, pSelection, pArgs, null);
		if (_cursor != null)
		{
			_count = _cursor.getCount();
			_cursor.close();
		}
		return _count;
	}
}
