/*
 * Renders SpamNumberAdapter rows for a named and an unnamed SpamModel. It checks that each row
 * shows the name, or the "Unknown number" fallback, beside the number, and that the remove button
 * reports the model's id.
 */
package com.apps.pvt.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.apps.pvt.floatsms.R;
import com.apps.pvt.model.SpamModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpamNumberAdapterTest
{
	@Test
	public void rowsShowNameOrUnknownAndRemoveHandsBackTheId()
	{
		Context _context = RuntimeEnvironment.getApplication();
		SpamNumberAdapter _adapter = new SpamNumberAdapter(_context, new ArrayList<>(Arrays.asList(
			new SpamModel(7, "Ann", "5550100"), new SpamModel(9, "", "5550199"))));
		// A one-element array lets the lambda store the id, since captured locals must be
		// effectively final; -1 marks that no removal was reported.
		final long[] _removed = {-1};
		_adapter.setOnRemoveSpamListener(pId -> _removed[0] = pId);
		FrameLayout _parent = new FrameLayout(_context);
		View _row = _adapter.getView(0, null, _parent);
		assertEquals("Ann 5550100", text(_row, R.id.spam_name) + " " + text(_row, R.id.spam_number));
		// The recycled row is refilled for the second model
		_row = _adapter.getView(1, _row, _parent);
		assertEquals("Unknown number 5550199", text(_row, R.id.spam_name) + " " + text(_row, R.id.spam_number));
		_row.findViewById(R.id.remove_spam_button).performClick();
		// 9 is the id of the second model, whose row was the one clicked.
		assertEquals(9, _removed[0]);
	}

	private static String text(View pRow, int pId)
	{
		return ((TextView) pRow.findViewById(pId)).getText().toString();
	}
}
