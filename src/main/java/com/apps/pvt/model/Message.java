/*
 * Builds one message from a row of a conversation cursor. The transport_type column decides
 * between SMS and MMS. An SMS has its type, date, subject and body read straight from the row. An
 * MMS has its date scaled to milliseconds, and its body and attachment come from a second query
 * over its parts. The attachment is kept as a part Uri and MIME type; it is shown as a decoded
 * image or as BITMAP_PLAY, opened through getContentIntent and copied to storage on a long press.
 */
package com.apps.pvt.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.apps.pvt.floatsms.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One SMS or MMS row of a conversation, read from a cursor of PROJECTION_JOIN or PROJECTION_SMS.
 */
public class Message
{
	/**
	 * The SMS columns. MessageAdapter reads [3] as the thread id and [4] as the type, of this
	 * projection and of PROJECTION_JOIN alike.
	 */
	public static final String[] PROJECTION_SMS = {
		"_id",			// 0
		"read",			// 1
		"date",			// 2
		"thread_id",	// 3
		"type",			// 4
		"address",		// 5
		"body",			// 6
		"subject"		// 7
	};

	/**
	 * The columns of content://mms-sms/conversations/<thread>: those of PROJECTION_SMS in the
	 * same order, so both cursors can be merged, then the MMS ones. MMS rows have NULL type and
	 * body there.
	 */
	public static final String[] PROJECTION_JOIN = {
		PROJECTION_SMS[0],
		PROJECTION_SMS[1],
		PROJECTION_SMS[2],
		PROJECTION_SMS[3],
		PROJECTION_SMS[4],
		PROJECTION_SMS[5],
		PROJECTION_SMS[6],
		PROJECTION_SMS[7],
		"transport_type",	// 8: "sms" or "mms"
		"m_type",			// 9: 128 sent, 132 received, 130 notification
		"msg_box",			// 10
		"sub"				// 11: the MMS subject
	};

	/**
	 * Positions in PROJECTION_SMS, which PROJECTION_JOIN repeats at the same places, so these
	 * indexes fit both cursors.
	 */
	private static final int INDEX_ID = 0;
	private static final int INDEX_DATE = 2;
	private static final int INDEX_TYPE = 4;
	private static final int INDEX_BODY = 6;

	/**
	 * Stands for an audio or video attachment. The adapter compares it by reference and draws the
	 * play button instead.
	 */
	public static final Bitmap BITMAP_PLAY = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

	private long mId;
	private boolean mIsMms;
	private int mType;
	private long mDate;
	private String mSubject;
	/**
	 * Stays null for an MMS with no text part or for one read without a context.
	 */
	private CharSequence mBody;
	/**
	 * Null when there is no attachment or when the image can't be decoded.
	 */
	private Bitmap mPicture;
	/**
	 * Set together with mPartType and mPartName by the first media part; null means there is no
	 * attachment.
	 */
	private Uri mPartUri;
	private String mPartType;
	private String mPartName;

	private Message(Context pContext, Cursor pCursor)
	{
		mId = pCursor.getLong(INDEX_ID);
		// A PROJECTION_SMS cursor has no transport_type column, so getString returns null and the
		// row is read as SMS.
		mIsMms = "mms".equals(getString(pCursor, PROJECTION_JOIN[8]));
		if (mIsMms)
		{
			mType = getInt(pCursor, PROJECTION_JOIN[9]);
			// MMS dates are stored in seconds.
			mDate = pCursor.getLong(INDEX_DATE) * 1000;
			mSubject = getString(pCursor, PROJECTION_JOIN[11]);
			// Without a context (the long-press handlers) no part is read.
			if (pContext != null)
			{
				loadParts(pContext.getContentResolver());
			}
		}
		else
		{
			// SMS columns are read by fixed index, so the cursor must follow the PROJECTION_SMS
			// order.
			mType = pCursor.getInt(INDEX_TYPE);
			mDate = pCursor.getLong(INDEX_DATE);
			mSubject = getString(pCursor, PROJECTION_SMS[7]);
			mBody = pCursor.getString(INDEX_BODY);
		}
	}

	/**
	 * pContext may be null: the row is then read without its MMS parts (no picture, no MMS body).
	 */
	public static Message getMessage(Context pContext, Cursor pCursor)
	{
		return new Message(pContext, pCursor);
	}

	private static String getString(Cursor pCursor, String pColumn)
	{
		// getColumnIndex gives -1 for a column the cursor lacks; that becomes null here and 0 in
		// getInt, instead of an exception.
		int _index = pCursor.getColumnIndex(pColumn);
		return _index < 0 ? null : pCursor.getString(_index);
	}

	private static int getInt(Cursor pCursor, String pColumn)
	{
		int _index = pCursor.getColumnIndex(pColumn);
		return _index < 0 ? 0 : pCursor.getInt(_index);
	}

	/**
	 * The body is the first text part. The attachment is the first image, audio or video part;
	 * an image is decoded, audio and video get BITMAP_PLAY.
	 */
	private void loadParts(ContentResolver pResolver)
	{
		// One row per part, read by position: 0 is the part id, 1 the content type, 2 the name and
		// 3 the text.
		Cursor _parts = pResolver.query(Uri.parse("content://mms/" + mId + "/part"),
				new String[]{"_id", "ct", "name", "text"}, null, null, null);
		if (_parts == null) return;
		// For parts text, image, text, audio, the body is the first text and the attachment is the
		// image; the second text and the audio are ignored.
		while (_parts.moveToNext())
		{
			String _type = _parts.getString(1);
			if (_type == null) continue;
			if (_type.equals("text/plain"))
			{
				if (mBody == null) mBody = _parts.getString(3);
			}
			else if (mPartUri == null && (_type.startsWith("image/") || _type.startsWith("audio/") || _type.startsWith("video/")))
			{
				mPartUri = Uri.parse("content://mms/part/" + _parts.getLong(0));
				mPartType = _type;
				mPartName = _parts.getString(2);
				mPicture = _type.startsWith("image/") ? decodePicture(pResolver, mPartUri) : BITMAP_PLAY;
			}
		}
		_parts.close();
	}

	private static Bitmap decodePicture(ContentResolver pResolver, Uri pPartUri)
	{
		try
		{
			InputStream _in = pResolver.openInputStream(pPartUri);
			try
			{
				// decodeStream returns null for data it can't decode, which leaves mPicture null.
				return BitmapFactory.decodeStream(_in);
			}
			finally
			{
				_in.close();
			}
		}
		catch (IOException e)
		{
			Log.e("test", "can't read " + pPartUri, e);
			return null;
		}
	}

	/**
	 * The SMS type; for an MMS row its message type (128 sent, 132 received).
	 */
	public int getType()
	{
		return mType;
	}

	public String getSubject()
	{
		return mSubject;
	}

	/**
	 * In milliseconds for SMS and MMS alike.
	 */
	public long getDate()
	{
		return mDate;
	}

	public CharSequence getBody()
	{
		return mBody;
	}

	public Bitmap getPicture()
	{
		return mPicture;
	}

	/**
	 * The attachment's Uri and type, or null without one. The caller sets the action and flags.
	 */
	public Intent getContentIntent()
	{
		if (mPartUri == null) return null;
		Intent _intent = new Intent();
		_intent.setDataAndType(mPartUri, mPartType);
		return _intent;
	}

	/**
	 * A long press copies the attachment to the downloads folder (the app's own one when the
	 * public folder can't be written) and toasts where it went.
	 */
	public View.OnLongClickListener getSaveAttachmentListener(final Context pContext)
	{
		// The listener captures pContext and this message, so the copy runs on the UI thread at
		// each long press; returning true consumes the press.
		return new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				File _file = saveAttachment(pContext);
				if (_file == null)
				{
					Toast.makeText(pContext, R.string.attachment_save_failed, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(pContext, pContext.getString(R.string.attachment_saved, _file.getPath()), Toast.LENGTH_LONG).show();
				}
				return true;
			}
		};
	}

	private File saveAttachment(Context pContext)
	{
		if (mPartUri == null) return null;
		File _dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (_dir == null || !(_dir.isDirectory() || _dir.mkdirs()))
		{
			_dir = pContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		}
		// With no usable folder at all the result is null, and the failure toast is shown.
		if (_dir == null) return null;

		String _name = mPartName;
		// Without a part name, the file is named after the part id and MIME type: part 42 of type
		// image/png becomes "mms_42.png".
		if (_name == null || _name.length() == 0)
		{
			String _extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mPartType);
			_name = "mms_" + mPartUri.getLastPathSegment() + (_extension == null ? "" : "." + _extension);
		}
		// An existing file is kept: "a.jpg" becomes "1_a.jpg", "2_a.jpg" and so on.
		File _file = new File(_dir, _name);
		for (int i = 1; _file.exists(); i++)
		{
			_file = new File(_dir, i + "_" + _name);
		}
		try
		{
			InputStream _in = pContext.getContentResolver().openInputStream(mPartUri);
			try
			{
				// The output is closed before the input, each in its own finally, so a failed copy
				// still releases both streams.
				OutputStream _out = new FileOutputStream(_file);
				try
				{
					// Copies in 8 KB chunks until read reports the end of the stream.
					byte[] _buffer = new byte[8192];
					int _read;
					while ((_read = _in.read(_buffer)) > 0)
					{
						_out.write(_buffer, 0, _read);
					}
				}
				finally
				{
					_out.close();
				}
			}
			finally
			{
				_in.close();
			}
			return _file;
		}
		catch (IOException e)
		{
			// Any read or write failure gives null, so the caller shows the failure toast.
			Log.e("test", "can't save " + mPartUri, e);
			return null;
		}
	}

	/**
	 * content://sms/<id> or content://mms/<id>.
	 */
	public Uri getUri()
	{
		// Built from the id and the kind alone, so it also works for messages read without a
		// context.
		return Uri.parse((mIsMms ? "content://mms/" : "content://sms/") + mId);
	}
}
