/*
 * Checks MobilePhoneAdapter under Robolectric against two contacts added before each test: one
 * with a mobile number written with a dash, and one with a home number. The first test filters by
 * a name prefix, renders the single match, and converts its cursor row to "Name <number>" text. It
 * then turns on the static mobile-only switch and checks that an empty filter keeps just the
 * mobile contact. The second test gives cleanRecipient bracketed, punctuated and null input.
 */
package com.apps.pvt.adapter;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.pvt.DeviceStubs;
import com.apps.pvt.floatsms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobilePhoneAdapterTest
{
	private Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		DeviceStubs.install();
		DeviceStubs.addContact("Ann", "555-0100", Phone.TYPE_MOBILE);
		DeviceStubs.addContact("Bob", "5550111", Phone.TYPE_HOME);
	}

	@Test
	public void filtersDrawsAndConvertsContactNumbers()
	{
		MobilePhoneAdapter _adapter = new MobilePhoneAdapter(mContext);
		_adapter.changeCursor(_adapter.runQueryOnBackgroundThread("Bo"));
		assertEquals(1, _adapter.getCount());
		View _row = _adapter.getView(0, null, new ListView(mContext));
		assertEquals("Bob", ((TextView) _row.findViewById(R.id.contact_name)).getText().toString());
		assertEquals("Home", ((TextView) _row.findViewById(R.id.contact_type)).getText().toString());
		assertEquals(View.VISIBLE, _row.findViewById(R.id.recipient_thumbnail).getVisibility());
		assertEquals("Bob <5550111>", _adapter.convertToString((Cursor) _adapter.getItem(0)));

		// The switch is static and outlives this test, so the finally block turns it off even when
		// an assertion fails.
		MobilePhoneAdapter.setMobileNumbersOnly(true);
		try
		{
			_adapter.changeCursor(_adapter.runQueryOnBackgroundThread(""));
			assertEquals(1, _adapter.getCount());
			// The number was stored as 555-0100, and the converted text carries it without the
			// dash.
			assertEquals("Ann <5550100>", _adapter.convertToString((Cursor) _adapter.getItem(0)));
		}
		finally
		{
			MobilePhoneAdapter.setMobileNumbersOnly(false);
		}
	}

	@Test
	public void cleanRecipientKeepsTheDialableNumberBetweenTheBrackets()
	{
		assertEquals("+15550100", MobilePhoneAdapter.cleanRecipient("Bob <*31#+1 555-0100>"));
		assertEquals("5550111", MobilePhoneAdapter.cleanRecipient("(555) 0111"));
		assertEquals("", MobilePhoneAdapter.cleanRecipient(null));
	}
}
