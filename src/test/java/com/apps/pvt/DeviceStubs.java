/*
 * Test helper that wires stub telephony and contacts providers, a stub SMS binder service and the
 * messaging feature into Robolectric's application. It can also add contacts through the ordinary
 * ContactsContract rows. install resets the shared broadcast state first, so each test starts from
 * fresh stubs; addContact relies on the providers being installed.
 */
package com.apps.pvt;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import com.android.internal.telephony.ISms;
import devicestubs.ContactsProvider;
import devicestubs.SmsService;
import devicestubs.TelephonyProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/** Registers the phone's parts (stubs/devicestubs) for a test; call install() in @Before. */
public final class DeviceStubs {
	/** A 4x4 PNG, the contacts' photo. */
	public static final byte[] PHOTO_PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkp"
			+ "AAAAEElEQVR42mNQaHgARwzEcQBkUhgBqcx3UAAAAABJRU5ErkJggg==", Base64.DEFAULT);

	public static void install() {
		// LocalBroadcastManager's singleton would keep an earlier test's receivers
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// One provider answers all three authorities, so sms, mms and mms-sms URIs share its data.
		Robolectric.setupContentProvider(TelephonyProvider.class, "sms;mms;mms-sms");
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		// Registered under the "isms" name that SmsManager looks up.
		ShadowServiceManager.addBinderService("isms", ISms.class, new SmsService());
		// Code that checks for telephony messaging sees the feature as present.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
	}

	/** Adds a contact with one number of the given Phone.TYPE and a photo; returns its id. */
	public static long addContact(String name, String number, int phoneType) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// The id is that of the raw contact, parsed from the returned Uri, and it is what
		// addContact returns.
		long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, id);
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		cr.insert(Data.CONTENT_URI, v);
		// Phone.NUMBER and StructuredName.DISPLAY_NAME both map to the data1 column, so the number
		// overwrites the name in the reused values.
		v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, number);
		v.put(Phone.TYPE, phoneType);
		cr.insert(Data.CONTENT_URI, v);
		// Cleared so the photo row carries no name, number or type columns.
		v.clear();
		v.put(Data.RAW_CONTACT_ID, id);
		v.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		v.put(Photo.PHOTO, PHOTO_PNG);
		cr.insert(Data.CONTENT_URI, v);
		return id;
	}
}
