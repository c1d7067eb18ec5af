// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
// lacks. It serves the public ContactsContract contract on an in-memory SQLite database: inserts
// of RawContacts and of Data rows (StructuredName, Phone, Photo); queries of Phone (CONTENT_URI,
// CONTENT_FILTER_URI/<text>) and PhoneLookup.CONTENT_FILTER_URI/<number>; a contact's photo
// (content://com.android.contacts/contacts/<id>/photo, its photo_thumb_uri) opened as a stream.
package devicestubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import java.io.*;
import java.util.*;

public class ContactsProvider extends ContentProvider {
	private static final String PHOTO = "CASE WHEN r.photo_id IS NULL THEN NULL ELSE"
			+ " 'content://com.android.contacts/contacts/' || r._id || '/photo' END";
	private static SQLiteDatabase previous;
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		if (previous != null) previous.close(); // the previous test's provider
		// Each new provider starts with an empty in-memory database, unlike the phone's, which
		// keeps contacts in a database file.
		previous = db = SQLiteDatabase.create(null);
		for (String s : new String[] {
				"TABLE raw_contacts(_id INTEGER PRIMARY KEY, display_name TEXT, photo_id INTEGER)",
				"TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT,"
					+ " data2 TEXT, data3 TEXT, data15 BLOB)",
				"VIEW phones AS SELECT d._id AS _id, r._id AS contact_id, r._id AS raw_contact_id,"
					+ " mimetype, data1, data2, data3, display_name, photo_id, " + PHOTO + " AS"
					+ " photo_thumb_uri, " + PHOTO + " AS photo_uri FROM data d JOIN raw_contacts r"
					+ " ON r._id=d.raw_contact_id WHERE mimetype='" + Phone.CONTENT_ITEM_TYPE + "'",
				"VIEW lookup AS SELECT contact_id AS _id, contact_id, _id AS data_id, display_name,"
					+ " data1 AS number, data2 AS type, data3 AS label, photo_id, photo_thumb_uri,"
					+ " photo_uri FROM phones"}) {
			db.execSQL("CREATE " + s);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
		List<String> s = uri.getPathSegments();
		String path = TextUtils.join("/", s), table = "phones", where = null;
		String[] whereArgs = null;
		if (path.startsWith("data/phones/filter/") && s.size() == 4) {
			// name or number contains the text; the number also ignoring spaces, dashes, brackets
			String like = "%" + s.get(3) + "%";
			String digits = s.get(3).replaceAll("[^0-9+*#]", "");
			where = "display_name LIKE ? OR data1 LIKE ?" + (digits.isEmpty() ? ""
					: " OR REPLACE(REPLACE(REPLACE(REPLACE(data1, ' ', ''), '-', ''), '(', ''), ')', '') LIKE ?");
			whereArgs = digits.isEmpty() ? new String[] {like, like} : new String[] {like, like, "%" + digits + "%"};
		} else if (path.startsWith("phone_lookup/") && s.size() == 2) {
			table = "lookup";
			List<String> ids = new ArrayList<>();
			try (Cursor c = db.rawQuery("SELECT _id, data1 FROM phones", null)) {
				while (c.moveToNext()) if (PhoneNumberUtils.compare(c.getString(1), s.get(1))) ids.add(c.getString(0));
			}
			where = "data_id IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
			whereArgs = ids.toArray(new String[0]);
		} else if (!path.equals("data/phones")) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = db.query(table, proj, TelephonyProvider.and(where, sel), TelephonyProvider.cat(whereArgs, args),
				null, null, sort);
		c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://com.android.contacts/"));
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues v) {
		String path = TextUtils.join("/", uri.getPathSegments());
		long id;
		if (path.equals("raw_contacts")) {
			// The given values are ignored, unlike Android's provider, which stores the raw
			// contact's columns, such as its account.
			id = db.insert("raw_contacts", "display_name", new ContentValues());
		} else if (path.equals("data")) {
			id = db.insert("data", null, v);
			ContentValues raw = new ContentValues();
			String type = v.getAsString("mimetype");
			if (StructuredName.CONTENT_ITEM_TYPE.equals(type)) raw.put("display_name", v.getAsString("data1"));
			if (Photo.CONTENT_ITEM_TYPE.equals(type)) raw.put("photo_id", id);
			if (raw.size() > 0) db.update("raw_contacts", raw, "_id=?", new String[] {v.getAsString("raw_contact_id")});
		} else {
			throw new UnsupportedOperationException("insert " + uri);
		}
		if (id < 0) return null;
		for (String u : new String[] {"content://com.android.contacts", "content://com.android.contacts/"}) {
			getContext().getContentResolver().notifyChange(Uri.parse(u), null);
		}
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	/** A contact's photo (content://com.android.contacts/contacts/<id>/photo): its Photo row's bytes. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> s = uri.getPathSegments();
		byte[] photo = null;
		if (TextUtils.join("/", s).matches("contacts/\\d+/photo")) {
			try (Cursor c = db.rawQuery("SELECT data15 FROM raw_contacts r JOIN data d ON d._id=r.photo_id"
					+ " WHERE r._id=?", new String[] {s.get(1)})) {
				if (c.moveToFirst()) photo = c.getBlob(0);
			}
		}
		if (photo == null) throw new FileNotFoundException(uri.toString());
		File f = new File(getContext().getCacheDir(), "contact_photo_" + s.get(1));
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(photo);
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) { return null; }

	@Override
	public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }

	@Override
	public int delete(Uri uri, String sel, String[] args) { return 0; }
}
