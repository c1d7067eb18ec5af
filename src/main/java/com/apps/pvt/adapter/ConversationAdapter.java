/*
 * Builds the rows of the conversation list from the Telephony threads table, newest first, and
 * queries it again whenever the provider reports a change. Each bound row resolves its recipients
 * through getConversationFromThreadId, which goes from the thread's recipient ids to canonical
 * addresses and then to contact lookups. That call also fills ConversationListView's static
 * caches. Avatar colour and typeface come from ChatHeadManager's static theme fields, so changing
 * those and rebinding restyles every row. ChatHeadManager also calls getConversationFromThreadId
 * when it opens a thread head.
 */
package com.apps.pvt.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony.Threads;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.apps.pvt.customview.FSCircularView;
import com.apps.pvt.floatsms.ChatHeadManager;
import com.apps.pvt.floatsms.ConversationListView;
import com.apps.pvt.floatsms.R;
import com.apps.pvt.floatsms.SmsReceiver;
import com.apps.pvt.model.SMSConversationModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.Date;

/**
 * Cursor adapter for the list of conversations (the phone's threads), newest first.
 */
public class ConversationAdapter extends ResourceCursorAdapter
{
	/**
	 * Maps recipient ids from a thread's recipient_ids to address strings;
	 * ChatHeadManager.findThreadId scans the same table.
	 */
	public static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");
	/**
	 * bindView reads columns by position (0 id, 1 date, 2 snippet), so reordering this array
	 * changes what each row shows.
	 */
	private static final String[] PROJECTION = {Threads._ID, Threads.DATE, Threads.SNIPPET, Threads.READ};

	public ConversationAdapter(Context pContext)
	{
		// FLAG_REGISTER_CONTENT_OBSERVER lets a provider change reach onContentChanged.
		super(pContext, R.layout.conversation_list_item, getCursor(pContext), FLAG_REGISTER_CONTENT_OBSERVER);
	}

	private static Cursor getCursor(Context pContext)
	{
		return pContext.getContentResolver().query(Threads.CONTENT_URI, PROJECTION, null, null, Threads.DATE + " DESC");
	}

	/**
	 * A provider change loads the threads again (a fresh query rather than the deprecated requery).
	 */
	@Override
	protected void onContentChanged()
	{
		// changeCursor swaps in the fresh query and closes the cursor it replaces.
		changeCursor(getCursor(mContext));
	}

	@Override
	public void bindView(View pView, Context pContext, Cursor pCursor)
	{
		// The holder is stored in the view's tag, so a recycled row skips the findViewById
		// lookups.
		ViewHolder _holder = (ViewHolder) pView.getTag();
		if (_holder == null)
		{
			_holder = new ViewHolder();
			_holder.img = (CircleImageView) pView.findViewById(R.id.conversation_list_item_img);
			_holder.iconBgr = (FSCircularView) pView.findViewById(R.id.conversation_list_item_icon_bgr);
			_holder.firstChar = (TextView) pView.findViewById(R.id.conversation_list_item_first_character);
			_holder.names = (TextView) pView.findViewById(R.id.conversation_list_item_names);
			_holder.snippet = (TextView) pView.findViewById(R.id.conversation_list_item_snippet);
			_holder.date = (TextView) pView.findViewById(R.id.conversation_list_item_date);
			_holder.unread = (TextView) pView.findViewById(R.id.conversation_list_item_unread_count);
			pView.setTag(_holder);
		}
		// The typeface is applied on every bind, not only on creation, so a font change shows as
		// soon as ConversationListView calls notifyDataSetChanged.
		for (TextView _tv : new TextView[] {_holder.firstChar, _holder.names, _holder.snippet, _holder.date, _holder.unread})
			_tv.setTypeface(ChatHeadManager.typeface);

		int _id = pCursor.getInt(0);
		// Every bind runs a threads query, one canonical-address query per recipient and one
		// contact lookup per recipient, and it rewrites both caches.
		SMSConversationModel _info = getConversationFromThreadId(pContext, _id, true);
		String _names = (_info == null) ? "" : _info.getRecipientNames();
		int _themeId = ChatHeadManager.themeId;
		// A negative themeId gives each thread its own colour: for id 13, randomNumber 5 and
		// themeCount 8, (13 + 5) % 8 = 2, the third colour. The result stays stable for as long as
		// randomNumber does.
		if (_themeId < 0)
			_themeId = (_id + ChatHeadManager.randomNumber) % ChatHeadManager.themeCount;
		_holder.iconBgr.setFillColor(pContext.getResources().getColor(ChatHeadManager.themeColors.get(_themeId).intValue()));
		// Same order as ChatHeadItem: a single contact's photo, the group icon, the person icon
		// for a bare number, else the first letter on the theme colour.
		_holder.img.setVisibility(View.VISIBLE);
		// Rows are recycled, so the letter left by a previous binding is cleared before a branch
		// sets it again.
		_holder.firstChar.setText("");
		// The photo is used only for a single recipient; a group always gets the group icon, even
		// when it has a thumbnail.
		if (_info != null && _info.getContactThumbnailUri() != null && _info.getRecipientCount() == 1)
			_holder.img.setImageURI(_info.getContactThumbnailUri());
		else
			if (_info != null && _info.getRecipientCount() > 1)
				_holder.img.setImageResource(R.drawable.ic_group_light_large);
			else
				if (_names.length() == 0 || Character.isDigit(_names.charAt(0)) || _names.startsWith("+"))
					_holder.img.setImageResource(R.drawable.ic_person_light_large);
				else
				{
					// The image is hidden so the FSCircularView fill shows behind the letter;
					// "ann,Bob" shows "A".
					_holder.img.setImageDrawable(null);
					_holder.img.setVisibility(View.GONE);
					_holder.firstChar.setText(_names.substring(0, 1).toUpperCase());
				}
		// Names are joined with bare commas, so "Ann,Bob" is shown as "Ann, Bob".
		_holder.names.setText(_names.replace(",", ", "));
		_holder.snippet.setText(pCursor.getString(2));
		// Passing false means older messages show only a date, with no time.
		_holder.date.setText(composeDateTimeInfo(pContext, new Date(pCursor.getLong(1)), false));
		int _unread = SmsReceiver.getUnreadByThreadId(pContext.getContentResolver(), _id);
		_holder.unread.setText(String.valueOf(_unread));
		// A count of zero hides the badge rather than showing "0".
		_holder.unread.setVisibility(_unread > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Today's messages give the time only. Older ones give the date (with the year when it is
	 * not this year), followed by the time when pShowTime is set.
	 */
	public static String composeDateTimeInfo(Context pContext, Date pDate, boolean pShowTime)
	{
		Calendar _then = Calendar.getInstance();
		_then.setTime(pDate);
		Calendar _now = Calendar.getInstance();
		// The year must match as well as the day of the year; otherwise the same date a year ago
		// would count as today.
		boolean _thisYear = _then.get(Calendar.YEAR) == _now.get(Calendar.YEAR);
		boolean _today = _thisYear && _then.get(Calendar.DAY_OF_YEAR) == _now.get(Calendar.DAY_OF_YEAR);
		// FORMAT_NO_NOON_MIDNIGHT keeps 12:00 as a time rather than a word.
		int _flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT;
		if (!_today)
			_flags |= DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE
				| (_thisYear ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR);
		// Today always shows the time, whatever pShowTime says.
		if (_today || pShowTime)
			_flags |= DateUtils.FORMAT_SHOW_TIME;
		return DateUtils.formatDateTime(pContext, pDate.getTime(), _flags);
	}

	/**
	 * The thread's recipients, named by their contacts (or by their numbers where there is no
	 * contact). Null when the thread doesn't exist. pFillCaches stores the thumbnail and the
	 * recipient count in ConversationListView's maps.
	 */
	public static SMSConversationModel getConversationFromThreadId(Context pContext, long pThreadId, boolean pFillCaches)
	{
		ContentResolver _resolver = pContext.getContentResolver();
		// recipient_ids holds whitespace-separated ids into the canonical addresses table.
		Cursor _cursor = _resolver.query(Threads.CONTENT_URI, new String[] {Threads.RECIPIENT_IDS},
										 Threads._ID + " = ?", new String[] {String.valueOf(pThreadId)}, null);
		if (_cursor == null)
			return null;
		// A thread with no row, or with no recipient ids, gives null, and callers treat that as no
		// conversation.
		String _recipientIds = _cursor.moveToFirst() ? _cursor.getString(0) : null;
		_cursor.close();
		if (_recipientIds == null)
			return null;
		StringBuilder _names = new StringBuilder();
		StringBuilder _numbers = new StringBuilder();
		Uri _thumbnail = null;
		int _count = 0;
		// Trimming first keeps a leading space from producing an empty token: " 12 34" splits to
		// "12" and "34", and an empty string leaves one "" that is skipped.
		for (String _recipientId : _recipientIds.trim().split("\\s+"))
		{
			if (_recipientId.length() == 0)
				continue;
			String _number = null;
			_cursor = _resolver.query(CANONICAL_ADDRESSES_URI, new String[] {"address"}, "_id = ?",
									  new String[] {_recipientId}, null);
			if (_cursor != null)
			{
				if (_cursor.moveToFirst())
					_number = _cursor.getString(0);
				_cursor.close();
			}
			// A recipient with no address is skipped entirely and not counted.
			if (_number == null || _number.length() == 0)
				continue;
			String _name = _number;
			// The number is URI-encoded because it becomes a path segment of the lookup URI.
			_cursor = _resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(_number)),
									  new String[] {PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_THUMBNAIL_URI}, null, null, null);
			if (_cursor != null)
			{
				if (_cursor.moveToFirst())
				{
					// An empty display name keeps the raw number as the name.
					if (_cursor.getString(0) != null && _cursor.getString(0).length() > 0)
						_name = _cursor.getString(0);
					// The first recipient that has a thumbnail supplies it; later ones never
					// replace it.
					if (_thumbnail == null && _cursor.getString(1) != null)
						_thumbnail = Uri.parse(_cursor.getString(1));
				}
				_cursor.close();
			}
			// The first entry gets no separator; _names and _numbers stay aligned because both are
			// appended in the same step.
			_names.append(_count > 0 ? "," : "").append(_name);
			_numbers.append(_count > 0 ? "," : "").append(_number);
			_count++;
		}
		// The thread id is narrowed to int because the cache keys and the model use int ids.
		int _id = (int) pThreadId;
		if (pFillCaches)
		{
			ConversationListView.mConversationThumbnailUriCache.put(_id, _thumbnail);
			ConversationListView.mConversationRecipientCountCache.put(_id, _count);
		}
		// When every recipient is skipped, the model still comes back, with a count of 0 and empty
		// names, and bindView then shows the person icon.
		return new SMSConversationModel(_id, _names.toString(), _numbers.toString(), _thumbnail, _count);
	}

	/**
	 * Holds one row's views, found once per row view and then reused from the tag.
	 */
	private static class ViewHolder
	{
		CircleImageView img;
		FSCircularView iconBgr;
		TextView firstChar;
		TextView names;
		TextView snippet;
		TextView date;
		TextView unread;
	}
}
