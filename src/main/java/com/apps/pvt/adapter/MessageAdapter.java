package com.apps.pvt.adapter;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.pvt.customview.FSCircularView;
import com.apps.pvt.floatsms.ChatHeadManager;
import com.apps.pvt.floatsms.ConversationListView;
import com.apps.pvt.floatsms.R;
import com.apps.pvt.listener.OnContentChanged;
import com.apps.pvt.listener.OnDraftMessageChangeListener;
import com.apps.pvt.model.Message;
import com.apps.pvt.model.SMSConversationModel;
import com.apps.pvt.utils.Converter;
import com.apps.pvt.utils.CustomLinkMovementMethod;
import com.apps.pvt.utils.SmileyParser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;

public class MessageAdapter extends ResourceCursorAdapter {
    static String TAG = "test";
    public Uri senderAvatarUri;
    /**
     * Body of the most recent draft row bound by bindView; it is not cleared when a later bind
     * finds no draft.
     */
    public CharSequence draftMessage;
    View.OnLongClickListener mLongClickListener;
    /**
     * Parsed from the URI's last path segment, e.g. a URI ending in /42 gives 42; it stays -1 when
     * the URI or its last segment is null.
     */
    private int threadId = -1;
    private Uri mUri;
    private boolean convertNCR;
    private boolean showEmoticons;
    private OnContentChanged mOnContentChanged;
    private OnDraftMessageChangeListener mDraftMessageChangedListener;
    private String address = null;
    private String name = null;
    private String displayName = null;
    /**
     * Index into ChatHeadManager.themeColors and bubbleInBackgrounds; it stays 7 until updateTheme
     * picks a theme from conversationInfo.
     */
    private int mThemeId = 7;
    /**
     * Callers set this; updateTheme reads its id and recipient names and does nothing while it is
     * null.
     */
    public SMSConversationModel conversationInfo = null;
    /**
     * bindView shows one avatar form, checked in this order: mAvatarUri if it is non-null, then
     * mAvatarIconResourceId if it is >= 0, otherwise mAvatarText. updateTheme selects the text or
     * the picture by setting the icon id to -1.
     */
    private int mAvatarBgrColorResourceId = R.color.theme_color_1;
    private String mAvatarText = "";
    private Uri mAvatarUri = null;
    private int mAvatarIconResourceId = R.drawable.ic_person_light_large;
    private ViewHolder holder;
    // every message except drafts (type 3)
    private static String WHERE = "(" + Message.PROJECTION_JOIN[4] + " != 3 OR " + Message.PROJECTION_JOIN[4] + " IS NULL)";
    // drafts (type 3) of one thread
    private static String WHERE_DRAFT = "(" + Message.PROJECTION_SMS[3] + " = ? AND " + Message.PROJECTION_SMS[4] + " = 3)";

    /**
     * The superclass gets a freshly built cursor with auto-requery on, so provider changes reach
     * onContentChanged. The URI is kept so that method can rebuild the same query.
     */
    public MessageAdapter(Context pContext, Uri u, OnDraftMessageChangeListener pListener) {
        super(pContext, R.layout.message_list_item, getCursor(pContext.getContentResolver(), u), true);
        this.mDraftMessageChangedListener = pListener;
        this.mUri = u;
        this.convertNCR = true;
        this.showEmoticons = false;
        if (u != null && u.getLastPathSegment() != null) {
            this.threadId = Integer.parseInt(u.getLastPathSegment());
        } else {
            this.threadId = -1;
        }
        Log.d(TAG, "message adapter::thread id====" + this.threadId);
    }

    /**
     * With a negative global themeId, each conversation gets its own theme from (id +
     * randomNumber) mod themeCount. For example, id 10, randomNumber 3 and themeCount 8 give theme
     * 5. Otherwise the global theme applies to all conversations.
     */
    public void updateTheme() {
        if (conversationInfo != null) {
            if (ChatHeadManager.themeId < 0) {
                mThemeId = (conversationInfo.getId() + ChatHeadManager.randomNumber) % ChatHeadManager.themeCount;
            } else {
                mThemeId = ChatHeadManager.themeId;
            }
        }
        if (conversationInfo != null) {
            mAvatarBgrColorResourceId = ChatHeadManager.themeColors.get(mThemeId).intValue();
            // A photo avatar is used only when a thumbnail URI is cached and the conversation has
            // exactly one recipient. Setting the icon id to -1 stops bindView from drawing an icon
            // over it.
            if (ConversationListView.mConversationThumbnailUriCache.get(conversationInfo.getId()) != null &&
                    ConversationListView.mConversationRecipientCountCache.get(conversationInfo.getId()).intValue() == 1) {
                mAvatarUri = ConversationListView.mConversationThumbnailUriCache.get(conversationInfo.getId());
                mAvatarText = "";
                mAvatarIconResourceId = -1;
            } else {
                mAvatarUri = null;
                // A conversation with more than one recipient gets the group icon. Otherwise, a
                // name that starts with neither a digit nor '+' shows its upper-cased first
                // letter, so 'anna' gives 'A'. A bare number such as '+4412' gets the person icon.
                if (ConversationListView.mConversationRecipientCountCache.get(conversationInfo.getId()) != null && ConversationListView.mConversationRecipientCountCache.get(conversationInfo.getId()).intValue() > 1) {
                    mAvatarIconResourceId = R.drawable.ic_group_light_large;
                    mAvatarText = "";
                } else if (!Character.isDigit(conversationInfo.getRecipientNames().charAt(0))
                        && (!conversationInfo.getRecipientNames().substring(0, 1).equals("+"))) {
                    mAvatarIconResourceId = -1;
                    mAvatarText = conversationInfo.getRecipientNames().substring(0, 1).toUpperCase();
                } else {
                    mAvatarIconResourceId = R.drawable.ic_person_light_large;
                    mAvatarText = "";
                }
            }
        }
    }

    public void setOnLongClickListener(View.OnLongClickListener pListener) {
        mLongClickListener = pListener;
    }

    /**
     * Builds the thread cursor from two queries. If the last segment is not a number, tid stays -1
     * and the draft query then matches no thread. A NullPointerException or SQLiteException from
     * either query is logged and leaves that slot null instead of failing the whole call.
     */
    public static Cursor getCursor(ContentResolver resolver, Uri uri) {
        Log.d(TAG, "getCursor(" + uri + ")");
        Cursor[] cursors = {null, null};
        int tid = -1;
        try {
            tid = Integer.parseInt(uri.getLastPathSegment());
        } catch (Exception e) {
            Log.e(TAG, "error parsing uri: " + uri, e);
        }
        try {
            Log.d(TAG, "where: " + WHERE);
            // WHERE removes drafts from the thread query, so each draft comes only from the second
            // query and is not listed twice.
            cursors[0] = resolver.query(uri, Message.PROJECTION_JOIN, WHERE, null, null);
        } catch (NullPointerException e) {
            Log.e(TAG, "error query: " + uri + " / " + WHERE, e);
            cursors[0] = null;
        } catch (SQLiteException e) {
            Log.e(TAG, "error getting messages", e);
        }
        // The thread id is bound to the single placeholder in WHERE_DRAFT.
        String sel[] = {String.valueOf(tid)};
        try {
            Log.d(TAG, "where: " + WHERE_DRAFT + " / sel: " + sel);
            // Drafts are sorted oldest first. The message query passes no sort order, so it keeps
            // the provider's default order.
            cursors[1] = resolver.query(Uri.parse("content://sms/"),
                    Message.PROJECTION_SMS,
                    WHERE_DRAFT,
                    sel,
                    "date ASC");
        } catch (NullPointerException e) {
            Log.e(TAG, "error query: " + uri + " / " + WHERE_DRAFT + " sel: " + sel, e);
            cursors[1] = null;
        } catch (SQLiteException e) {
            Log.e(TAG, "error getting drafts", e);
        }
        // Returns whichever cursor has rows, or both merged with messages first and drafts after.
        // If there are no drafts, the message cursor is returned as is, even if it is null. The
        // cursor that is not returned is closed.
        if (cursors[1] == null || cursors[1].getCount() == 0) {
            if (cursors[1] != null) cursors[1].close();
            return cursors[0];
        } else {
            if (cursors[0] == null || cursors[0].getCount() == 0) {
                if (cursors[0] != null) cursors[0].close();
                return cursors[1];
            } else {
                return new MergeCursor(cursors);
            }
        }
    }

    /**
     * Builds the view holder once per row view and keeps it in the view's tag. The avatar, bubble
     * colours and typefaces are applied only at that point, so a theme change after that reaches
     * only row views created later.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Message message = Message.getMessage(context, cursor);
        this.holder = (ViewHolder) view.getTag();
        if (this.holder == null) {
            this.holder = new ViewHolder();
            this.holder.imgAvatarIn = (CircleImageView) view.findViewById(R.id.message_list_item_avatar_in);
            this.holder.tvAvatarText = (TextView) view.findViewById(R.id.message_list_item_first_character_in);
            this.holder.tvAvatarText.setTypeface(ChatHeadManager.typeface);
            // The avatar image is made visible first because the text-avatar branch below hides
            // it, and a view reused after that branch would otherwise stay hidden.
            if (holder.imgAvatarIn.getVisibility() != View.VISIBLE) {
                holder.imgAvatarIn.setVisibility(View.VISIBLE);
            }
            if (mAvatarUri != null) {
                this.holder.imgAvatarIn.setImageURI(mAvatarUri);
                this.holder.tvAvatarText.setText("");
            } else if (mAvatarIconResourceId >= 0) {
                this.holder.imgAvatarIn.setImageResource(mAvatarIconResourceId);
                this.holder.tvAvatarText.setText("");
            } else {
                this.holder.tvAvatarText.setText(mAvatarText);
                this.holder.imgAvatarIn.setVisibility(View.GONE);
            }
            this.holder.fscvAvatarInBgr = (FSCircularView) view.findViewById(R.id.message_list_item_icon_bgr_in);
            // mAvatarBgrColorResourceId holds a colour resource id, which is resolved to an actual
            // colour here.
            this.holder.fscvAvatarInBgr.setFillColor(context.getResources().getColor(mAvatarBgrColorResourceId));
            this.holder.llContainerIn = (LinearLayout) view.findViewById(R.id.container_in);
            this.holder.llLayoutIn = (LinearLayout) view.findViewById(R.id.layout_in);
            this.holder.rlBubbleInArrow = (RelativeLayout) view.findViewById(R.id.message_in_bubble_arrow);
            this.holder.llLayoutIn.setBackgroundResource(ChatHeadManager.bubbleInBackgrounds.get(mThemeId));
            this.holder.rlBubbleInArrow.setBackgroundResource(ChatHeadManager.themeColors.get(mThemeId));
            this.holder.tvBodyIn = (TextView) view.findViewById(R.id.body_in);
            this.holder.tvBodyIn.setTypeface(ChatHeadManager.typeface);
            this.holder.tvDateIn = (TextView) view.findViewById(R.id.date_in);
            this.holder.tvDateIn.setTypeface(ChatHeadManager.typeface);
            this.holder.ivPhotoIn = (ImageView) view.findViewById(R.id.picture_in);
            this.holder.vLayoutIn = view.findViewById(R.id.layout_in);
            this.holder.llContainerOut = (LinearLayout) view.findViewById(R.id.container_out);
            this.holder.tvBodyOut = (TextView) view.findViewById(R.id.body_out);
            this.holder.tvBodyOut.setTypeface(ChatHeadManager.typeface);
            this.holder.tvDateOut = (TextView) view.findViewById(R.id.date_out);
            this.holder.tvDateOut.setTypeface(ChatHeadManager.typeface);
            this.holder.ivPhotoOut = (ImageView) view.findViewById(R.id.picture_out);
            this.holder.vLayoutOut = view.findViewById(R.id.layout_in);
            this.holder.tvStatusOut = (TextView) view.findViewById(R.id.status_out);
            this.holder.tvStatusOut.setTypeface(ChatHeadManager.typeface);
            view.setTag(this.holder);
        }


        int type = message.getType();
        String subject = message.getSubject();
        if (subject != null) {
            String subjectLabel = ": " + subject;
        }
        long time = message.getDate();
        Bitmap pic = message.getPicture();
        CharSequence text = message.getBody();
        // Sent, outbox, failed and MMS type 128 (sent) are drawn as outgoing, a draft is handed
        // on, and every other type is drawn as incoming.
        switch (type) {
            // Both containers are hidden, so the row takes no visible space. If several drafts are
            // bound, draftMessage keeps the last one.
            case Telephony.Sms.MESSAGE_TYPE_DRAFT:
                // draft: not shown in the list, handed to the listener
                draftMessage = text;
                if (mDraftMessageChangedListener != null) {
                    mDraftMessageChangedListener.onDraftMessageChanged(message);
                }
                this.holder.llContainerIn.setVisibility(View.GONE);
                this.holder.llContainerOut.setVisibility(View.GONE);
                break;
            case Telephony.Sms.MESSAGE_TYPE_SENT:
            case Telephony.Sms.MESSAGE_TYPE_OUTBOX:
            case Telephony.Sms.MESSAGE_TYPE_FAILED:
            case 128:
                // outgoing messages
                this.holder.llContainerIn.setVisibility(View.GONE);
                this.holder.llContainerOut.setVisibility(View.VISIBLE);
                // Outgoing and incoming bubbles format the date the same way, through
                // ConversationAdapter.composeDateTimeInfo with the flag set to true.
                this.holder.tvDateOut.setText(ConversationAdapter.composeDateTimeInfo(context, new Date(time), true));
                if (pic != null) {
                    // BITMAP_PLAY is a marker compared by reference. A message carrying it gets a
                    // play-button image instead of its own bitmap.
                    if (pic == Message.BITMAP_PLAY) {
                        this.holder.ivPhotoOut.setImageResource(R.drawable.mms_play_btn);
                    } else {
                        this.holder.ivPhotoOut.setImageBitmap(pic);
                    }
                    this.holder.ivPhotoOut.setVisibility(View.VISIBLE);
                    // Tapping the picture views the message content with ACTION_VIEW.
                    // FLAG_ACTIVITY_NEW_TASK is needed for startActivity from a non-Activity
                    // context. A long press uses the message's save-attachment listener.
                    Intent i = message.getContentIntent();
                    i.setAction("android.intent.action.VIEW");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.holder.ivPhotoOut.setOnClickListener(getOnClickStartActivity(context, i));
                    this.holder.ivPhotoOut.setOnLongClickListener(message.getSaveAttachmentListener(context));
                } else {
                    this.holder.ivPhotoOut.setVisibility(View.GONE);
                    // The click listener is removed so that a recycled row without a picture
                    // cannot open an earlier message's attachment.
                    this.holder.ivPhotoOut.setOnClickListener(null);
                }
                if (text == null) {
                    // INVISIBLE, unlike GONE, keeps the body's space in the layout.
                    this.holder.tvBodyOut.setVisibility(View.INVISIBLE);
                } else {
                    // Numeric character references are decoded before smiley spans are added, so
                    // the smiley parser sees the decoded characters. The constructor fixes
                    // convertNCR to true and showEmoticons to false.
                    if (convertNCR) {
                        text = Converter.convertDecNCR2Char(text);
                    }
                    if (showEmoticons) {
                        text = SmileyParser.getInstance(context).addSmileySpans(text);
                    }

                    this.holder.tvBodyOut.setText(text);
                    this.holder.tvBodyOut.setVisibility(View.VISIBLE);
                    String stext = text.toString();
                    if (stext.contains("BEGIN:VCARD") && stext.contains("END:VCARD")) {
                        stext.replaceAll(".*BEGIN:VCARD", "BEGIN:VCARD").replaceAll("END:VCARD.*", "END:VCARD");
                    }
                }
                // Only outbox (sending) and failed messages show a status line. Other outgoing
                // types hide it.
                if (message.getType() == Telephony.Sms.MESSAGE_TYPE_SENT) {
                    this.holder.tvStatusOut.setVisibility(View.GONE);
                } else if (message.getType() == Telephony.Sms.MESSAGE_TYPE_OUTBOX) {
                    this.holder.tvStatusOut.setVisibility(View.VISIBLE);
                    this.holder.tvStatusOut.setText(context.getString(R.string.sending));
                    this.holder.tvStatusOut.setTextColor(context.getResources().getColor(R.color.light_gray));
                } else if (message.getType() == Telephony.Sms.MESSAGE_TYPE_FAILED) {
                    this.holder.tvStatusOut.setVisibility(View.VISIBLE);
                    this.holder.tvStatusOut.setText(context.getString(R.string.failed_message));
                    this.holder.tvStatusOut.setTextColor(context.getResources().getColor(R.color.red));
                } else {
                    this.holder.tvStatusOut.setVisibility(View.GONE);
                }
                break;
            default:
                this.holder.llContainerOut.setVisibility(View.GONE);
                this.holder.llContainerIn.setVisibility(View.VISIBLE);
                this.holder.tvDateIn.setText(ConversationAdapter.composeDateTimeInfo(context, new Date(time), true));
                if (pic != null) {
                    if (pic == Message.BITMAP_PLAY) {
                        this.holder.ivPhotoIn.setImageResource(R.drawable.mms_play_btn);
                    } else {
                        this.holder.ivPhotoIn.setImageBitmap(pic);
                    }
                    this.holder.ivPhotoIn.setVisibility(View.VISIBLE);
                    Intent i = message.getContentIntent();
                    i.setAction("android.intent.action.VIEW");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.holder.ivPhotoIn.setOnClickListener(getOnClickStartActivity(context, i));
                    this.holder.ivPhotoIn.setOnLongClickListener(message.getSaveAttachmentListener(context));
                } else {
                    this.holder.ivPhotoIn.setVisibility(View.GONE);
                    this.holder.ivPhotoIn.setOnClickListener(null);
                }
                // The break only ends this case early. The movement-method, listener and id setup
                // after the switch still runs for this row.
                if (text == null) {
                    this.holder.tvBodyIn.setVisibility(View.INVISIBLE);
                    break;
                } else {
                    if (convertNCR) {
                        text = Converter.convertDecNCR2Char(text);
                    }
                    if (showEmoticons) {
                        text = SmileyParser.getInstance(context).addSmileySpans(text);
                    }

                    this.holder.tvBodyIn.setText(text);
                    this.holder.tvBodyIn.setVisibility(View.VISIBLE);
                    String stext = text.toString();
                    if (stext.contains("BEGIN:VCARD") && stext.contains("END:VCARD")) {
                        stext.replaceAll(".*BEGIN:VCARD", "BEGIN:VCARD").replaceAll("END:VCARD.*", "END:VCARD");
                    }
                }
        }
        // Link handling is set on both bubbles on every bind, whichever bubble is shown, so
        // recycled views always carry it.
        this.holder.tvBodyIn.setMovementMethod(CustomLinkMovementMethod.getInstance());
        this.holder.tvBodyOut.setMovementMethod(CustomLinkMovementMethod.getInstance());
        this.holder.tvDateIn.setMovementMethod(CustomLinkMovementMethod.getInstance());
        this.holder.tvDateOut.setMovementMethod(CustomLinkMovementMethod.getInstance());
        this.holder.tvStatusOut.setMovementMethod(CustomLinkMovementMethod.getInstance());

        // The same listener goes on every container and text view. The ids set below let it map
        // the pressed view back to a row through getCursorByPosition.
        this.holder.llContainerOut.setOnLongClickListener(mLongClickListener);
        this.holder.tvBodyOut.setOnLongClickListener(mLongClickListener);
        this.holder.tvStatusOut.setOnLongClickListener(mLongClickListener);
        this.holder.tvDateOut.setOnLongClickListener(mLongClickListener);
        this.holder.llContainerIn.setOnLongClickListener(mLongClickListener);
        this.holder.tvBodyIn.setOnLongClickListener(mLongClickListener);
        this.holder.tvDateIn.setOnLongClickListener(mLongClickListener);

        // Ids are rewritten on every bind, so they always hold the position of the row the view
        // currently shows.
        this.holder.llContainerOut.setId(cursor.getPosition());
        this.holder.tvBodyOut.setId(cursor.getPosition());
        this.holder.tvStatusOut.setId(cursor.getPosition());
        this.holder.tvDateOut.setId(cursor.getPosition());
        this.holder.llContainerIn.setId(cursor.getPosition());
        this.holder.tvBodyIn.setId(cursor.getPosition());
        this.holder.tvDateIn.setId(cursor.getPosition());
    }

    /**
     * CursorAdapter.getItem moves the adapter's own cursor to the position and returns that
     * cursor, so later moves by the adapter change what this returns.
     */
    public Cursor getCursorByPosition(int position) {
        return (Cursor) getItem(position);
    }

    public void setOnContentChanged(OnContentChanged pListener) {
        mOnContentChanged = pListener;
    }

    @Override
    protected void onContentChanged() {
        // A fresh cursor is loaded rather than a requery: requerying a MergeCursor in place
        // (conversation with a draft) reads row -1 of a sub-cursor.
        changeCursor(getCursor(mContext.getContentResolver(), mUri));
        // The listener is called only after the new cursor has replaced the old one.
        if (mOnContentChanged != null) {
            mOnContentChanged.onContentChanged();
        }
    }

    /**
     * Returns null for a null intent, so callers can pass the result straight to
     * setOnClickListener. After a successful launch, a local broadcast with action
     * change-state-to-close-request is sent. If no activity handles the intent, a toast shows the
     * intent's type and nothing is broadcast.
     */
    static View.OnClickListener getOnClickStartActivity(final Context context, final Intent intent) {
        if (intent == null) {
            return null;
        }
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    context.startActivity(intent);
                    Intent _broadcastIntent = new Intent("change-state-to-close-request");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(_broadcastIntent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "activity not found", e);
                    Toast.makeText(context, "no activity for data: " + intent.getType(), Toast.LENGTH_LONG).show();
                }
            }

        };
    }

    /**
     * Child views of one row, looked up once and kept in the row view's tag.
     */
    private static class ViewHolder {
        CircleImageView imgAvatarIn;
        TextView tvAvatarText;
        FSCircularView fscvAvatarInBgr;
        LinearLayout llContainerIn;
        LinearLayout llLayoutIn;
        RelativeLayout rlBubbleInArrow;
        TextView tvBodyIn;
        TextView tvDateIn;
        ImageView ivPhotoIn;
        public View vLayoutIn;
        public View vLayoutOut;
        LinearLayout llContainerOut;
        TextView tvBodyOut;
        TextView tvDateOut;
        ImageView ivPhotoOut;
        public TextView tvStatusOut;
    }
}
