/*
 * Holds a spam entry's long id, name and phone number, fixed at construction; getId gives the kind
 * of long that OnSpamRemoveListener.removeSpamNumber takes.
 */
package com.apps.pvt.model;

public class SpamModel
{
	private long mId;
	private String mName;
	private String mPhoneNumber;

	public SpamModel(long pId, String pName, String pPhoneNumber)
	{
		mId = pId;
		mName = pName;
		mPhoneNumber = pPhoneNumber;
	}

	public long getId()
	{
		return mId;
	}

	public String getName()
	{
		return mName;
	}

	public String getPhoneNumber()
	{
		return mPhoneNumber;
	}
}
