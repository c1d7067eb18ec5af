/*
 * Reads the MMS centre, proxy and port from the current-APN rows of the telephony provider into a
 * holder whose getters never return null.
 */
package com.apps.pvt.floatsms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * The MMS centre, proxy and port of the phone's current APN (Telephony.Carriers). Each is empty
 * where the APN can't be read: no provider, no permission, or no MMS APN.
 */
public class MmsSettings
{
	private static final Uri CURRENT_APN_URI = Uri.parse("content://telephony/carriers/current");

	private String mMmsc;
	private String mMmsProxy;
	private String mMmsPort;

	public MmsSettings(String pMmsc, String pMmsProxy, String pMmsPort)
	{
		// Null becomes the empty string, so callers test length rather than null.
		mMmsc = pMmsc == null ? "" : pMmsc;
		mMmsProxy = pMmsProxy == null ? "" : pMmsProxy;
		mMmsPort = pMmsPort == null ? "" : pMmsPort;
	}

	public static MmsSettings fromCurrentApn(Context pContext)
	{
		Cursor _cursor = null;
		try
		{
			_cursor = pContext.getContentResolver().query(CURRENT_APN_URI,
														 new String[] {"mmsc", "mmsproxy", "mmsport"}, null, null, null);
			// The first row with a non-blank MMS centre wins; rows whose centre is null or only
			// spaces are skipped.
			while (_cursor != null && _cursor.moveToNext())
			{
				String _mmsc = _cursor.getString(0);
				if (_mmsc != null && _mmsc.trim().length() > 0)
					return new MmsSettings(_mmsc.trim(), _cursor.getString(1), _cursor.getString(2));
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (_cursor != null)
				_cursor.close();
		}
		// Reached when no row is usable, when the cursor is null or when the query throws.
		return new MmsSettings("", "", "");
	}

	public String getMmsc()
	{
		return mMmsc;
	}

	public String getMmsProxy()
	{
		return mMmsProxy;
	}

	public String getMmsPort()
	{
		return mMmsPort;
	}
}
