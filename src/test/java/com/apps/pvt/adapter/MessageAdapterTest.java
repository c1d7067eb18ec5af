/*
 * Checks that MessageAdapter.getCursor lists a thread's drafts (SMS type 3) after its other
 * messages and that it leaves no second cursor open.
 */
package com.apps.pvt.adapter;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.apps.pvt.DeviceStubs;
import com.apps.pvt.model.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class MessageAdapterTest
{
	private ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void setUp()
	{
		DeviceStubs.install();
	}

	/**
	 * Every message uses the one address that the test's thread is created for.
	 */
	private void sms(int pType, String pBody, long pDate)
	{
		ContentValues _values = new ContentValues();
		_values.put("address", "5550100");
		_values.put("type", pType);
		_values.put("body", pBody);
		_values.put("date", pDate);
		mResolver.insert(Uri.parse("content://sms"), _values);
	}

	private static String bodies(Cursor pCursor)
	{
		String _bodies = "";
		while (pCursor.moveToNext())
		{
			// A null context reads each row without MMS parts; only the type and body are printed.
			Message _message = Message.getMessage(null, pCursor);
			_bodies += _message.getType() + ":" + _message.getBody() + " ";
		}
		pCursor.close();
		return _bodies;
	}

	@Test
	public void getCursorPutsTheThreadsDraftsAfterItsMessages()
	{
		Uri _thread = Uri.parse("content://mms-sms/conversations/"
			+ Telephony.Threads.getOrCreateThreadId(RuntimeEnvironment.getApplication(), "5550100"));
		sms(3, "later", 1000);
		// Clears close-guard errors left by earlier work, so the check at the end counts only the
		// getCursor calls below.
		ShadowCloseGuard.reset();
		assertEquals("3:later ", bodies(MessageAdapter.getCursor(mResolver, _thread)));
		sms(1, "hello", 2000);
		sms(2, "hi", 3000);
		sms(3, "second draft", 500);
		// Traced: hello at 2000 and hi at 3000 come first, then the drafts, with second draft at
		// 500 before later at 1000, so each group is in ascending date order.
		assertEquals("1:hello 2:hi 3:second draft 3:later ", bodies(MessageAdapter.getCursor(mResolver, _thread)));
		mResolver.delete(Uri.parse("content://sms"), "type = 3", null);
		// With the drafts deleted, only the two other messages remain.
		assertEquals("1:hello 2:hi ", bodies(MessageAdapter.getCursor(mResolver, _thread)));
		// The cursor that getCursor does not return is closed.
		assertEquals(0, ShadowCloseGuard.getErrors().size());
	}
}
