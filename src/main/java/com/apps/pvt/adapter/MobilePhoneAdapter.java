/*
 * Suggests phone-number recipients from the contacts provider for an auto-complete field.
 * runQueryOnBackgroundThread queries either all phone rows or those matching the typed text,
 * limited to mobile numbers when the static setMobileNumbersOnly flag, shared by every instance,
 * is on. bindView draws each row with name, number, type label and a photo or first-letter avatar.
 * convertToString turns a chosen row into "name <number>" text through cleanRecipient. The adapter
 * starts with no cursor, so rows appear only after filtering runs.
 */
package com.apps.pvt.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.apps.pvt.customview.FSCircularView;
import com.apps.pvt.floatsms.ChatHeadManager;
import com.apps.pvt.floatsms.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class MobilePhoneAdapter extends ResourceCursorAdapter {

    /**
     * Column index of Phone.PHOTO_THUMBNAIL_URI in PROJECTION.
     */
    public static final int CONTACT_THUMBNAIL_URI = 4;
    /**
     * These correspond to the SQL query column indexes. The order of items in PROJECTION matters, so
     * if you add/change projection, please update these indexes as well.
     */
    public static final int INDEX_ID = 0;
    public static final int INDEX_NAME = 1;
    public static final int INDEX_NUMBER = 2;
    public static final int INDEX_TYPE = 3;
    // This projection gives us the fields we need to render a recipient list item AND to filter on
    // the name and phone number in the db
    private static final String[] PROJECTION = {Phone._ID,          // 0
            Phone.DISPLAY_NAME,  // 1
            Phone.NUMBER,        // 2
            Phone.TYPE,          // 3
            Phone.PHOTO_THUMBNAIL_URI};
    /**
     * Colour resource for the letter avatar's circle; -1 keeps the layout's colour. bindView reads
     * it only when it first builds a row's holder, so set it before rows are bound.
     */
    public int defaultAvatarBackgroundResourceId = -1;
    /**
     * Localised labels from android.R.array.phoneTypes, indexed by Phone.TYPE minus one.
     */
    private final String[] types;
    private ContentResolver mContentResolver;
    private static boolean prefsMobilesOnly = false;

    public MobilePhoneAdapter(Context context) {
        super(context, R.layout.recipient_dropdown_item, null, true);
        mContentResolver = context.getContentResolver();
        types = context.getResources().getStringArray(android.R.array.phoneTypes);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.tvName = (TextView) view.findViewById(R.id.contact_name);
            viewHolder.tvNumber = (TextView) view.findViewById(R.id.contact_number);
            viewHolder.tvType = (TextView) view
                    .findViewById(R.id.contact_type);
            viewHolder.thumbnailImage = (CircleImageView) view.findViewById(R.id.recipient_thumbnail);
            viewHolder.thumbnailDefault = (FSCircularView) view
                    .findViewById(R.id.recipient_thumbnail_default_icon);
            if (defaultAvatarBackgroundResourceId >= 0) {
                viewHolder.thumbnailDefault.setFillColor(context.getResources().getColor(defaultAvatarBackgroundResourceId));
            }
            viewHolder.firstChar = (TextView) view.findViewById(R.id.recipient_thumbnail_default_label);
            viewHolder.tvName.setTypeface(ChatHeadManager.typeface);
            viewHolder.tvNumber.setTypeface(ChatHeadManager.typeface);
            viewHolder.tvType.setTypeface(ChatHeadManager.typeface);
            viewHolder.firstChar.setTypeface(ChatHeadManager.typeface);
            view.setTag(viewHolder);
        }
        String _name = cursor.getString(INDEX_NAME);
        viewHolder.tvName.setText(_name);
        viewHolder.tvNumber.setText(cursor.getString(INDEX_NUMBER));
        String _thumbnailURI = cursor.getString(CONTACT_THUMBNAIL_URI);
        // A non-empty thumbnail URI shows the photo and hides the letter avatar; otherwise the
        // letter avatar is shown and the image is cleared, so a recycled row drops the old photo.
        // Visibility is changed only when it differs from the target.
        if (_thumbnailURI != null && _thumbnailURI.length() > 0) {
            if (viewHolder.thumbnailDefault.getVisibility() != View.GONE) {
                viewHolder.thumbnailDefault.setVisibility(View.GONE);
            }
            if (viewHolder.firstChar.getVisibility() != View.GONE) {
                viewHolder.firstChar.setVisibility(View.GONE);
            }
            if (viewHolder.thumbnailImage.getVisibility() == View.GONE) {
                viewHolder.thumbnailImage.setVisibility(View.VISIBLE);
            }
            viewHolder.thumbnailImage.setImageURI(Uri.parse(_thumbnailURI));
        } else {
            if (viewHolder.thumbnailDefault.getVisibility() == View.GONE) {
                viewHolder.thumbnailDefault.setVisibility(View.VISIBLE);
            }
            if (viewHolder.firstChar.getVisibility() == View.GONE) {
                viewHolder.firstChar.setVisibility(View.VISIBLE);
            }
            if (viewHolder.thumbnailImage.getVisibility() != View.GONE) {
                viewHolder.thumbnailImage.setVisibility(View.GONE);
            }
            viewHolder.thumbnailImage.setImageURI(null);
        }
        // An empty or null name clears the letter, so a recycled row doesn't keep the previous one.
        if (_name != null && _name.length() > 0) {
            viewHolder.firstChar.setText(_name.substring(0, 1));
        } else {
            viewHolder.firstChar.setText("");
        }
        // For example, TYPE_MOBILE (2) reads types[1], while TYPE_CUSTOM (0) gives -1 and an empty
        // label.
        int type = cursor.getInt(INDEX_TYPE) - 1; // "types" array is indexed from 0 and Phone.TYPE
        // is indexed from 1
        if (type >= 0 && type < types.length) {
            viewHolder.tvType.setText(types[type]);
        } else {
            viewHolder.tvType.setText("");
        }
    }

    @Override
    public final String convertToString(Cursor cursor) {
        String name = cursor.getString(INDEX_NAME);
        String number = cursor.getString(INDEX_NUMBER);
        return TextUtils.isEmpty(name) ? cleanRecipient(number) : name + " <" + cleanRecipient(number)
                + ">";
    }

    @Override
    public final Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint is treated as an empty query.
        String query = (constraint == null) ? "" : constraint.toString();
        String where = null; // all numbers unless only mobile numbers are wanted
        // The mobile-only selection accepts both mobile and work-mobile types and is applied to
        // both query URIs.
        if (prefsMobilesOnly) {
            where = Phone.TYPE + " = " + Phone.TYPE_MOBILE + " OR " + Phone.TYPE + " = " + Phone.TYPE_WORK_MOBILE;
        }
        Uri phoneUri;
        if ("".equals(query)) {
            // an empty query lists all phone numbers
            phoneUri = Phone.CONTENT_URI;
        } else {
            // The typed text is URI-encoded into the filter path so characters such as '/' or
            // spaces stay inside one segment. The provider matches it against names and numbers,
            // and results are sorted by display name.
            phoneUri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(query));
        }
        return mContentResolver.query(phoneUri, PROJECTION, where, null, Phone.DISPLAY_NAME);
    }

    public static final void setMobileNumbersOnly(boolean mobilesOnly) {
        prefsMobilesOnly = mobilesOnly;
    }

    /**
     * Reduces a recipient to dial characters. If '<' comes before '>', only the part from '<' to
     * just before '>' is kept. Then every character except digits, '*', '#' and '+' is removed,
     * which also drops the '<', and a leading code of the form *digits# or #digits# is stripped.
     * For example, 'Anna <+1 555-010>' gives '+1555010', '*31#0123' gives '0123', and null or
     * empty input gives "".
     */
    public static String cleanRecipient(String recipient) {
        if (TextUtils.isEmpty(recipient)) {
            return "";
        } else {
            if (recipient.indexOf("<") != -1 && recipient.indexOf("<") < recipient.indexOf(">")) {
                recipient = recipient.substring(recipient.indexOf("<"), recipient.indexOf(">"));
            }
            return recipient.replaceAll("[^*#+0-9]", "").replaceAll("^[*#][0-9]*#", "");
        }
    }

    /**
     * Child views of one suggestion row, looked up once and kept in the row view's tag.
     */
    private static class ViewHolder {
        TextView tvName;
        TextView tvNumber;
        TextView tvType;
        public FSCircularView thumbnailDefault;
        public CircleImageView thumbnailImage;
        public TextView firstChar;
    }
}
