/*
 * Holds one conversation's id, recipient names and numbers, contact thumbnail Uri and recipient
 * count exactly as given; nothing is parsed, checked or changed after construction.
 */
package com.apps.pvt.model;

import android.net.Uri;

/**
 * One conversation (a thread of the phone's SMS/MMS provider) as the heads and views show it.
 */
public class SMSConversationModel
{
	private int mId;
	private String mRecipientNames;
	private String mRecipientNumbers;
	private Uri mContactThumbnailUri;
	/**
	 * Taken as passed; nothing here checks it against the number of entries in the comma-separated
	 * strings.
	 */
	private int mRecipientCount;

	/**
	 * pRecipientNames and pRecipientNumbers are comma-separated, one entry per recipient. A
	 * recipient with no contact is named by its number.
	 */
	public SMSConversationModel(int pId, String pRecipientNames, String pRecipientNumbers,
								Uri pContactThumbnailUri, int pRecipientCount)
	{
		mId = pId;
		mRecipientNames = pRecipientNames;
		mRecipientNumbers = pRecipientNumbers;
		mContactThumbnailUri = pContactThumbnailUri;
		mRecipientCount = pRecipientCount;
	}

	public int getId()
	{
		return mId;
	}

	public String getRecipientNames()
	{
		return mRecipientNames;
	}

	public String getRecipientNumbers()
	{
		return mRecipientNumbers;
	}

	/**
	 * Returned as it was passed in, null included.
	 */
	public Uri getContactThumbnailUri()
	{
		return mContactThumbnailUri;
	}

	public int getRecipientCount()
	{
		return mRecipientCount;
	}
}
