// Stand-in for the phone's telephony provider (authorities sms, mms, mms-sms), which Robolectric
// lacks. It serves the public android.provider.Telephony contract on an in-memory SQLite database:
// sms, pdu/part/addr (MMS), threads kept current, canonical_addresses, thread get-or-create
// (mms-sms/threadID) and the conversation union (mms-sms/conversations/<thread>).
package devicestubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import java.io.*;
import java.util.*;
import java.util.regex.*;

public class TelephonyProvider extends ContentProvider {
	private static final List<String> SMS_BOX =
			Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
	private static final List<String> MMS_BOX = Arrays.asList("", "inbox", "sent", "drafts", "outbox");
	private static final String SMS = "thread_id INT, address, person INT, date INT, date_sent INT"
			+ " DEFAULT 0, read INT DEFAULT 0, seen INT DEFAULT 0, status INT DEFAULT -1, type INT,"
			+ " subject, body, service_center, locked INT DEFAULT 0, error_code INT DEFAULT 0";
	private static final String PDU = "thread_id INT, date INT, date_sent INT DEFAULT 0, msg_box"
			+ " INT, read INT DEFAULT 0, seen INT DEFAULT 0, m_id, sub, sub_cs INT, ct_t, m_type INT,"
			+ " m_size INT, tr_id, st INT, locked INT DEFAULT 0";
	private static SQLiteDatabase previous;
	private SQLiteDatabase db;

	private static class Target {
		String table, where;
		String[] args;
		long box, parent = -1;
	}

	@Override
	public boolean onCreate() {
		if (previous != null) previous.close(); // the previous test's provider
		// Each new provider starts with an empty in-memory database, unlike the phone's, which
		// keeps messages in a database file.
		previous = db = SQLiteDatabase.create(null);
		for (String s : new String[] {"canonical_addresses(address", "sms(" + SMS, "pdu(" + PDU,
				"threads(date INT, message_count INT DEFAULT 0, recipient_ids, snippet, snippet_cs INT"
					+ " DEFAULT 0, read INT DEFAULT 1, type INT DEFAULT 0, error INT DEFAULT 0",
				"part(mid INT, seq INT DEFAULT 0, ct, name, chset INT, cid, cl, _data, text",
				"addr(msg_id INT, address, type INT, charset INT"}) {
			db.execSQL("CREATE TABLE " + s.replace("(", "(_id INTEGER PRIMARY KEY, ") + ")");
		}
		return true;
	}

	static String and(String a, String b) {
		return TextUtils.isEmpty(a) ? b : TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
	}

	/** The selection arguments of two selections joined by and(a, b). */
	static String[] cat(String[] a, String[] b) {
		if (a == null) return b;
		if (b == null) return a;
		String[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	private static void where(Target t, String where, Object arg) {
		t.where = where;
		t.args = new String[] {String.valueOf(arg)};
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	private Target target(Uri uri) {
		String p = uri.getAuthority() + "/" + TextUtils.join("/", uri.getPathSegments());
		Target t = new Target();
		Matcher m;
		if ((m = match("(sms|mms)/?(inbox|sent|drafts?|outbox|failed|queued)?/?(\\d*)", p)) != null) {
			boolean sms = m.group(1).equals("sms");
			t.box = Math.max(0, (sms ? SMS_BOX : MMS_BOX).indexOf(m.group(2)));
			t.table = m.group(2) != null && t.box == 0 ? null : sms ? "sms" : "pdu";
			if (!m.group(3).isEmpty()) where(t, "_id=?", m.group(3));
			else if (t.box > 0) where(t, sms ? "type=?" : "msg_box=?", t.box);
		} else if ((m = match("mms/part/?(\\d*)", p)) != null) {
			t.table = "part";
			if (!m.group(1).isEmpty()) where(t, "_id=?", m.group(1));
		} else if ((m = match("mms/(\\d+)/(part|addr)", p)) != null) {
			t.table = m.group(2);
			t.parent = Long.parseLong(m.group(1));
			where(t, t.table.equals("part") ? "mid=?" : "msg_id=?", t.parent);
		} else if ((m = match("mms-sms/conversations/?(\\d*)", p)) != null) {
			t.table = m.group(1).isEmpty() ? "threads" : "conv";
			if (!m.group(1).isEmpty()) t.parent = Long.parseLong(m.group(1));
		} else if (p.equals("mms-sms/threadID")) {
			t.table = "threadID";
		} else if ((m = match("mms-sms/canonical-address(es|/(\\d+))", p)) != null) {
			t.table = "canonical_addresses";
			if (m.group(2) != null) where(t, "_id=?", m.group(2));
		}
		if (t.table == null) throw new IllegalArgumentException("Unknown URI " + uri);
		return t;
	}

	private long canonicalId(String address) {
		try (Cursor c = db.rawQuery("SELECT _id, address FROM canonical_addresses", null)) {
			while (c.moveToNext()) {
				String a = c.getString(1);
				if (a.equals(address) || !a.contains("@") && !address.contains("@")
						&& PhoneNumberUtils.compare(a, address)) return c.getLong(0);
			}
		}
		ContentValues v = new ContentValues();
		v.put("address", address);
		return db.insert("canonical_addresses", null, v);
	}

	/** The thread of a recipient set, created if new (Telephony.Threads.getOrCreateThreadId). */
	private long threadFor(Collection<String> recipients) {
		TreeSet<Long> ids = new TreeSet<>();
		for (String r : recipients) if (!r.trim().isEmpty()) ids.add(canonicalId(r.trim()));
		String key = TextUtils.join(" ", ids);
		try (Cursor c = db.rawQuery("SELECT _id FROM threads WHERE recipient_ids=?", new String[] {key})) {
			if (c.moveToFirst()) return c.getLong(0);
		}
		ContentValues v = new ContentValues();
		v.put("recipient_ids", key);
		v.put("date", System.currentTimeMillis());
		return db.insert("threads", null, v);
	}

	/** Recomputes a thread's date, snippet, message_count and read from its messages but drafts. */
	private void updateThread(long t, boolean dropIfEmpty) {
		// every ? is the thread's id
		String msgs = "(SELECT date d, body s, type=1 AND read=0 u FROM sms WHERE thread_id=?"
				+ " AND type!=3 UNION ALL SELECT date*1000, sub, msg_box=1 AND read=0 FROM pdu WHERE"
				+ " thread_id=? AND msg_box!=3)";
		db.execSQL("UPDATE threads SET message_count=(SELECT COUNT(*) FROM " + msgs + "),"
				+ " date=COALESCE((SELECT MAX(d) FROM " + msgs + "), date),"
				+ " snippet=(SELECT s FROM " + msgs + " ORDER BY d DESC LIMIT 1),"
				+ " read=NOT EXISTS(SELECT 1 FROM " + msgs + " WHERE u) WHERE _id=?", Collections.nCopies(9, t).toArray());
		if (dropIfEmpty) db.execSQL("DELETE FROM threads WHERE _id=? AND NOT EXISTS(SELECT 1"
				+ " FROM sms WHERE thread_id=?) AND NOT EXISTS(SELECT 1 FROM pdu WHERE thread_id=?)",
				Collections.nCopies(3, t).toArray());
	}

	/** The threads of the messages a target touches (for part/addr: of their MMS). */
	private Set<Long> threadsOf(Target t, String where, String[] args) {
		Set<Long> out = new HashSet<>();
		String table = t.table;
		if (table.equals("conv")) out.add(t.parent);
		if (table.equals("part") || table.equals("addr")) {
			where = "_id IN (SELECT " + (table.equals("part") ? "mid" : "msg_id") + " FROM " + table
					+ (where == null ? "" : " WHERE " + where) + ")";
			table = "pdu";
		}
		if (!table.equals("sms") && !table.equals("pdu")) return out;
		try (Cursor c = db.query(true, table, new String[] {"thread_id"}, where, args, null, null, null, null)) {
			while (c.moveToNext()) if (!c.isNull(0)) out.add(c.getLong(0));
		}
		return out;
	}

	/** Notifies the three authorities and each touched thread's conversation. */
	private void changed(Set<Long> threads) {
		List<String> uris = new ArrayList<>(Arrays.asList("content://sms", "content://sms/", "content://mms",
				"content://mms/", "content://mms-sms", "content://mms-sms/", "content://mms-sms/conversations"));
		for (long t : threads) uris.add("content://mms-sms/conversations/" + t);
		for (String u : uris) getContext().getContentResolver().notifyChange(Uri.parse(u), null);
	}

	private static Set<String> names(String columns) {
		Set<String> out = new LinkedHashSet<>();
		for (String c : columns.split(",")) out.add(c.trim().split(" ")[0]);
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
		Target t = target(uri);
		Cursor c;
		if (t.table.equals("threadID")) {
			MatrixCursor m = new MatrixCursor(new String[] {"_id"});
			m.addRow(new Object[] {threadFor(uri.getQueryParameters("recipient"))});
			c = m;
		} else if (t.table.equals("conv")) { // SMS and MMS rows, the other table's columns NULL
			Set<String> sms = names(SMS), pdu = names(PDU), all = new LinkedHashSet<>(sms);
			all.addAll(pdu);
			StringBuilder q = new StringBuilder("SELECT ")
					.append(proj == null ? "*" : TextUtils.join(", ", proj)).append(" FROM (SELECT _id");
			for (String col : all) q.append(sms.contains(col) ? ", " : ", NULL AS ").append(col);
			q.append(", 'sms' AS transport_type, date AS normalized_date FROM sms UNION ALL SELECT _id");
			for (String col : all) q.append(pdu.contains(col) ? ", " : ", NULL AS ").append(col);
			q.append(", 'mms', date*1000 FROM pdu) WHERE ").append(and("thread_id=?", sel))
					.append(" ORDER BY ").append(sort == null ? "normalized_date ASC" : sort);
			c = db.rawQuery(q.toString(), cat(new String[] {String.valueOf(t.parent)}, args));
		} else {
			c = db.query(t.table, proj, and(t.where, sel), cat(t.args, args), null, null, sort);
		}
		c.setNotificationUri(getContext().getContentResolver(), Uri.parse(t.table.equals("conv")
				? "content://mms-sms/conversations/" + t.parent : t.table.equals("threads")
				? "content://mms-sms/conversations/" : "content://" + uri.getAuthority() + "/"));
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues in) {
		Target t = target(uri);
		ContentValues v = new ContentValues(in);
		String base = "content://mms/";
		if (t.table.equals("sms")) {
			if (!v.containsKey("type")) v.put("type", t.box > 0 ? t.box : 1);
			if (!v.containsKey("date")) v.put("date", System.currentTimeMillis());
			if (!v.containsKey("read")) v.put("read", v.getAsInteger("type") == 1 ? 0 : 1);
			String address = v.getAsString("address");
			if (v.getAsLong("thread_id") == null && address != null) {
				v.put("thread_id", threadFor(Arrays.asList(address.split(","))));
			}
			base = "content://sms/";
		} else if (t.table.equals("pdu")) {
			if (!v.containsKey("msg_box")) v.put("msg_box", t.box > 0 ? t.box : 1);
			if (!v.containsKey("date")) v.put("date", System.currentTimeMillis() / 1000);
		} else if (t.table.equals("part")) {
			if (t.parent >= 0) v.put("mid", t.parent);
			base += "part/";
		} else if (t.table.equals("addr")) {
			v.put("msg_id", t.parent);
			base += t.parent + "/addr/";
		} else {
			throw new UnsupportedOperationException("insert " + uri);
		}
		long id = db.insert(t.table, null, v);
		if (id < 0) return null;
		Set<Long> threads = threadsOf(t, "_id=?", new String[] {String.valueOf(id)});
		for (long th : threads) updateThread(th, false);
		changed(threads);
		return Uri.parse(base + id);
	}

	@Override
	public int update(Uri uri, ContentValues v, String sel, String[] args) {
		Target t = target(uri);
		String where = and(t.where, sel);
		args = cat(t.args, args);
		Set<Long> threads = threadsOf(t, where, args);
		int n = db.update(t.table, v, where, args);
		if (v.getAsLong("thread_id") != null) threads.add(v.getAsLong("thread_id"));
		for (long th : threads) updateThread(th, false);
		if (n > 0) changed(threads);
		return n;
	}

	@Override
	public int delete(Uri uri, String sel, String[] args) {
		Target t = target(uri);
		String where = t.table.equals("conv") ? and("thread_id=?", sel) : and(t.where, sel);
		args = cat(t.table.equals("conv") ? new String[] {String.valueOf(t.parent)} : t.args, args);
		Set<Long> threads = threadsOf(t, where, args);
		int n = 0;
		if (t.table.equals("conv") || t.table.equals("sms")) n = db.delete("sms", where, args);
		if (t.table.equals("conv") || t.table.equals("pdu")) {
			String ids = "IN (SELECT _id FROM pdu" + (where == null ? "" : " WHERE " + where) + ")";
			db.delete("part", "mid " + ids, args);
			db.delete("addr", "msg_id " + ids, args);
			n += db.delete("pdu", where, args);
		} else if (!t.table.equals("sms")) {
			n = db.delete(t.table, where, args);
		}
		for (long th : threads) updateThread(th, true);
		if (n > 0 || t.table.equals("conv")) changed(threads);
		return n;
	}

	/** An MMS part's data (content://mms/part/<id>), kept in the file its _data names. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Target t = target(uri);
		if (!t.table.equals("part") || t.where == null) throw new FileNotFoundException(uri.toString());
		if (DatabaseUtils.queryNumEntries(db, "part", t.where, t.args) == 0) throw new FileNotFoundException(uri.toString());
		File f = new File(getContext().getFilesDir(), "parts/PART_" + uri.getLastPathSegment());
		f.getParentFile().mkdirs();
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		db.update("part", v, t.where, t.args);
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) { return null; }
}
