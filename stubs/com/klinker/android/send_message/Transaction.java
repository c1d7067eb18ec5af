// Stand-in for com.klinker.android.send_message.Transaction (android-smsmms). Sending over the
// carrier is the phone's job; as a sent MMS on a phone, the message is stored in content://mms as
// an outgoing MMS of the thread (msg_box 2 sent, m_type 128 send_req) with its image as an
// image/png part, its text as a text/plain part and its recipients as 'to' (151) addresses.
package com.klinker.android.send_message;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Telephony;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

public class Transaction {
	private final Context context;
	final Settings settings;

	public Transaction(Context context, Settings settings) {
		this.context = context;
		this.settings = settings;
	}

	/**
	 * Every message is stored as an MMS here, even text alone to one address, and Settings and the
	 * type are ignored. The library sends such a message as SMS.
	 */
	public void sendNewMessage(Message message, long threadId) {
		ContentResolver cr = context.getContentResolver();
		if (threadId <= 0) {
			threadId = Telephony.Threads.getOrCreateThreadId(context, new HashSet<>(Arrays.asList(message.addresses)));
		}
		ContentValues v = new ContentValues();
		v.put("thread_id", threadId);
		v.put("date", System.currentTimeMillis() / 1000);
		v.put("read", 1);
		v.put("seen", 1);
		v.put("msg_box", 2);
		v.put("m_type", 128);
		v.put("ct_t", "application/vnd.wap.multipart.related");
		Uri mms = cr.insert(Uri.parse("content://mms"), v);
		Uri parts = Uri.withAppendedPath(mms, "part");
		if (message.image != null) {
			v.clear();
			v.put("ct", "image/png");
			v.put("name", "image.png");
			Uri part = cr.insert(parts, v);
			try (OutputStream out = cr.openOutputStream(part)) {
				message.image.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				throw new IllegalStateException("cannot write " + part, e);
			}
		}
		v.clear();
		v.put("ct", "text/plain");
		v.put("text", message.text);
		cr.insert(parts, v);
		for (String a : message.addresses) {
			v.clear();
			v.put("address", a);
			v.put("type", 151);
			cr.insert(Uri.withAppendedPath(mms, "addr"), v);
		}
	}
}
