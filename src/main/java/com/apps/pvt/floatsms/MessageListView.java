/*
 * Implements a floating conversation panel. It shows the message thread of one conversation
 * through MessageAdapter or, for a new conversation, a recipients box with contact suggestions,
 * and it composes and sends text or picture messages. The constructor inflates the layout, wires
 * every button, menu and text watcher, may place a banner ad, registers one local broadcast
 * receiver and applies the theme; close() undoes the receiver, the ad unit claim and the adapter
 * cursor. A send starts at the send button or the resend item and goes through send(), which
 * resolves a thread id by reflection and writes an outbox row. For a new conversation it then
 * switches this view to that thread, and SendMessageAsyncTask does the radio work. Listeners share
 * mConversationInfo, mIsNewConversation, mSelectedImageURI, mLongPressedPosition and
 * mLinkClickedUrl, plus static theme, typeface and ad-id state held in ChatHeadManager.
 */
package com.apps.pvt.floatsms;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.pvt.adapter.ConversationAdapter;
import com.apps.pvt.adapter.MessageAdapter;
import com.apps.pvt.adapter.MobilePhoneAdapter;
import com.apps.pvt.customview.CHListView;
import com.apps.pvt.listener.OnContentChanged;
import com.apps.pvt.listener.OnDraftMessageChangeListener;
import com.apps.pvt.listener.OnLinkClickedListener;
import com.apps.pvt.listener.OnRequestChangeStateToClose;
import com.apps.pvt.listener.OnUpdateConversationInfo;
import com.apps.pvt.model.Message;
import com.apps.pvt.model.SMSConversationModel;
import com.apps.pvt.utils.CustomLinkMovementMethod;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.klinker.android.send_message.Transaction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageListView extends RelativeLayout {
	/**
	 * Column names of the SMS provider row that send() fills in. TYPE is public, so other classes
	 * can read the same column.
	 */
	private static String ADDRESS = "address";
	private static String READ = "read";
	public static String TYPE = "type";
	private static String BODY = "body";
	
	/**
	 * Outgoing plain messages are inserted here with the outbox type, and the returned row URI is
	 * handed to the background sender.
	 */
	public static Uri URI_SENT = Uri.parse("content://sms/sent");
	
	/**
	 * Actions placed on the sent and delivery PendingIntents aimed at SmsReceiver. The intents
	 * carry the message row URI as their data, so the receiver knows which row the report is
	 * about.
	 */
	public static String MESSAGE_SENT_ACTION = "com.android.mms.transaction.MESSAGE_SENT";
	public static final String MESSAGE_DELIVERED_ACTION="com.android.sms.transaction.MESSAGE_DELIVERED";
	
	Context mContext;
	SMSConversationModel mConversationInfo;
	private OnRequestChangeStateToClose mOnRequestChangeStateToClose;
	private MessageAdapter mMessageAdapter;
	private OnUpdateConversationInfo mOnUpdateConversationInfo;
	
	/**
	 * Set through setAsCurrentMessageView. Only the current view reacts to a picked-picture
	 * broadcast and installs the shared link-click listener.
	 */
	private boolean mIsCurrentMessageView = false;
	
	/**
	 * While true, mConversationInfo may be null and recipients come from the recipients box. The
	 * first plain send in send() sets it to false.
	 */
	boolean mIsNewConversation;
	RelativeLayout mContainer;
	EditText mRecipients;
	CHListView mMessageListView;
	EditText mInputBox;
	MobilePhoneAdapter mMobilePhoneAdapter;
	ListView mRecipientSuggestListView;
	ListView mAddContactSearchListView;
	LinearLayout mAddContactHeader;
	EditText mAddContactSearchBox;
	/**
	 * Last recipients string built when a suggestion is picked, in the same comma-separated form
	 * that the recipients box shows.
	 */
	private String mTo = "";
	
	RelativeLayout mLongClickMenu;
	TextView mDeleteButton;
	TextView mResendButton;
	TextView mCopyButton;
	
	private RelativeLayout mTelActionList;
	private TextView mTelActionTitle;
	private TextView mTelActionCall;
	private TextView mTelActionSendMessage;
	private TextView mTelActionAddToContacts;
	/**
	 * The link most recently clicked. The tel action items read it after the link listener has
	 * shown their list.
	 */
	private String mLinkClickedUrl;
	
	RelativeLayout mMenu;
	TextView mCallMenuItem;
	TextView mRemoveAdMenuItem;
	TextView mAddContactMenuItem;
	TextView mDeleteMenuItem;
	TextView mReviewMenuItem;
	TextView mSettingsMenuItem;
	LinearLayout mSettingContainer;
	
	ConversationSettings mSettingView;
	
	private AdView mAdView;
	
	/**
	 * Item position taken from the long-pressed row view's id; -1 until the first long press. The
	 * resend, delete and copy items read it to fetch the row's cursor.
	 */
	int mLongPressedPosition = -1;
	
	/**
	 * An empty string means no attachment. Any other value makes send() take the picture path
	 * instead of plain SMS.
	 */
	String mSelectedImageURI = "";
	
	/**
	 * One receiver serves all four local actions registered at the end of the constructor. close()
	 * must unregister it, because it holds this view.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// The font and theme branches do the same work: restyle the fixed views, then set each
			// list's adapter to null and back so the rows are built again with the new style. The
			// two suggestion lists share mMobilePhoneAdapter and are rebound only while visible.
			if (intent.getAction().equals("Setting-Font-Type-Changed")){
				updateTheme();
				mMessageListView.setAdapter(null);
				if (mMessageAdapter != null){
					mMessageAdapter.updateTheme();
				}
				mMessageListView.setAdapter(mMessageAdapter);
				if (mRecipientSuggestListView.getVisibility() == View.VISIBLE){
					mRecipientSuggestListView.setAdapter(null);
					mRecipientSuggestListView.setAdapter(mMobilePhoneAdapter);
				}
				if (mAddContactSearchListView.getVisibility() == View.VISIBLE){
					mAddContactSearchListView.setAdapter(null);
					mAddContactSearchListView.setAdapter(mMobilePhoneAdapter);
				}
			} else if (intent.getAction().equals("Setting-Theme-Color-Changed")){
				updateTheme();
				mMessageListView.setAdapter(null);
				if (mMessageAdapter != null){
					mMessageAdapter.updateTheme();
				}
				mMessageListView.setAdapter(mMessageAdapter);
				if (mRecipientSuggestListView.getVisibility() == View.VISIBLE){
					mRecipientSuggestListView.setAdapter(null);
					mRecipientSuggestListView.setAdapter(mMobilePhoneAdapter);
				}
				if (mAddContactSearchListView.getVisibility() == View.VISIBLE){
					mAddContactSearchListView.setAdapter(null);
					mAddContactSearchListView.setAdapter(mMobilePhoneAdapter);
				}
			} else if (intent.getAction().equals("orientation-change")){
				// Portrait shows the ad only when neither text field has focus, which matches the
				// focus listeners that hide it while typing. Landscape always hides it.
				if (intent.getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_PORTRAIT){
					if (!mInputBox.hasFocus() && !mRecipients.hasFocus()){
						if (mAdView != null){
							mAdView.setVisibility(View.VISIBLE);
						}
					}
				} else if (intent.getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_LANDSCAPE){
					if (mAdView!= null){
						mAdView.setVisibility(View.GONE);
					}
				}
			} else if (intent.getAction().equals("Picked_Picture_MMS") && mIsCurrentMessageView){
				Log.d("test", "path for mms==" + intent.getStringExtra("picked_picture_path"));
				// Only the current view takes the picture. A null path means the pick failed. Any
				// other value shows the preview and asks to open the window so the attachment is
				// visible.
				mSelectedImageURI = intent.getStringExtra("picked_picture_path");
				if (mSelectedImageURI == null){
					Toast.makeText(mContext, "Attach failed!", Toast.LENGTH_LONG).show();
				} else {
					RelativeLayout _pictureContainer = (RelativeLayout) findViewById(R.id.mms_picture_content_view);
					_pictureContainer.setVisibility(View.VISIBLE);
					ImageView _imageView = (ImageView) findViewById(R.id.mms_picture_added);
					_imageView.setImageURI(Uri.parse(mSelectedImageURI));
					mOnRequestChangeStateToClose.onRequestChangeStateToOpen();
				}
			}
		}
	};

	/**
	 * Order of setup matters. mRecipients must be found before handleMessageListView because that
	 * method fills it, and updateTheme runs last because it touches views found throughout this
	 * constructor. pIsNewConversation true means pConversationInfo may be null.
	 */
	public MessageListView(
			Context context, 
			SMSConversationModel pConversationInfo, 
			AdapterView.OnItemClickListener pItemClickListener,
			boolean pIsNewConversation) {
		super(context);
		
		mContext = context;
		mConversationInfo = pConversationInfo;
		mIsNewConversation = pIsNewConversation; 
		
		LayoutInflater _inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout to it and returns this same view,
		// so mContainer and this find the same children.
		mContainer = (RelativeLayout) _inflate.inflate(R.layout.message_list, this);
		
		mRecipients = (EditText) mContainer.findViewById(R.id.message_list_contact_info);
		mMessageListView = (CHListView) findViewById(R.id.message_list_list_view);
		// Runs before mInputBox is assigned; the draft callback inside looks the input box up by
		// id at call time instead.
		handleMessageListView();
		
		mInputBox = (EditText) mContainer.findViewById(R.id.message_list_input_box);
		// Hides the ad while the message box has focus and shows it again when focus leaves.
		mInputBox.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true){
					if (mAdView != null) mAdView.setVisibility(View.GONE);
				} else {
					if (mAdView != null){
						mAdView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		TextView _lengthCount = (TextView) findViewById(R.id.message_list_remaining_character_count);
		// Starts with the single-part septet limit, 160. After any edit this label instead shows
		// the part count, or is hidden when the text fits one part.
		_lengthCount.setText(String.valueOf(SmsMessage.MAX_USER_DATA_SEPTETS));
		
		mInputBox.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				SmsManager smsmgr = SmsManager.getDefault();
				// divideMessage splits the text the way the radio will send it. For example, 200
				// plain characters give two parts and the label shows "2", while 100 characters
				// give one part and the label is hidden.
				ArrayList<String> messages = smsmgr.divideMessage(mInputBox.getText().toString());
				TextView _lengthCount = (TextView) findViewById(R.id.message_list_remaining_character_count);
				if (messages.size() > 1){
					if (_lengthCount.getVisibility() == View.GONE){
						_lengthCount.setVisibility(View.VISIBLE);
					}
					_lengthCount.setText(String.valueOf(messages.size()));
				} else {
					if (_lengthCount.getVisibility() == View.VISIBLE){
						_lengthCount.setVisibility(View.GONE);
					}
				}
			}
		});
		
		mMobilePhoneAdapter = new MobilePhoneAdapter(mContext);
		mRecipientSuggestListView = (ListView) mContainer.findViewById(R.id.recipient_suggest_list_view);
		mRecipientSuggestListView.setAdapter(mMobilePhoneAdapter);
		mRecipients.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				
				// Only the recipient being typed is searched: the text between the last comma
				// before the cursor and the cursor. With "Ann<1>,Bo|" the tokens are "Ann<1>" and
				// "Bo", so the search is "Bo". Empty text gives one empty token and hides the
				// list.
				int _cursorPosition = mRecipients.getSelectionStart();
				CharSequence _beforeCursor = mRecipients.getText().subSequence(0,_cursorPosition);
				String[] _tokens = _beforeCursor.toString().split(",");
				String _searching = _tokens[_tokens.length - 1];
				if (_searching.length() >= 1){
					mRecipientSuggestListView.setVisibility(View.VISIBLE);
					// The query is called directly, so despite its name it runs on the UI thread
					// on each keystroke.
					Cursor _c = mMobilePhoneAdapter.runQueryOnBackgroundThread(_searching);
					mMobilePhoneAdapter.changeCursor(_c);
					mMobilePhoneAdapter.notifyDataSetChanged();
				} else {
					mRecipientSuggestListView.setVisibility(View.GONE);
				}
				// String.split drops trailing empty tokens, so "Ann<1>," would search "Ann<1>"
				// again. When the character before the cursor is a comma, the list is hidden
				// because no new name has been started.
				if(mRecipients.getText().length()>0 && _cursorPosition>0 && 
				mRecipients.getText().charAt(_cursorPosition-1) == ','){
					mRecipientSuggestListView.setVisibility(View.GONE);
				}
			}
		});
		
		mRecipients.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus closes the suggestions and brings the ad back. Gaining focus hides
				// the ad.
				if (hasFocus == false){
					mRecipientSuggestListView.setVisibility(View.GONE);
					if (mAdView != null) mAdView.setVisibility(View.VISIBLE);
				} else {
					if (mAdView != null) mAdView.setVisibility(View.GONE);
				}
			}
		});
	
		mRecipientSuggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor _c = (Cursor) parent.getItemAtPosition(position);
				// The adapter turns the chosen row into the text put in the box. That text is
				// later parsed for a "<number>" part in the send paths.
				String _newRecipient = ((MobilePhoneAdapter) parent.getAdapter()).convertToString(_c);
				
				// Splits the box at the cursor so the typed token before the cursor is replaced
				// and the recipients after it are kept.
				String _beforePart = mRecipients.getText().toString().substring(0,mRecipients.getSelectionStart());
				String _afterPart = mRecipients.getText().toString().substring(mRecipients.getSelectionStart(),mRecipients.length());
				
				String [] _tokens = _beforePart.split(",");
				// The last token before the cursor is the partial name being typed, so the picked
				// contact overwrites it and the earlier recipients are kept.
				_tokens[_tokens.length-1] = _newRecipient;
				_beforePart = "";
				for (int i=0; i<_tokens.length;i++){
					if (_beforePart != "") _beforePart += ",";
					_beforePart += _tokens[i];
				}
				// Empty tokens can leave ",,", and the join at mTo adds its own comma, so double
				// commas are collapsed and a comma at the join is stripped from either side.
				// Example: "Ann<1>,Bo|,Cy<3>" gives before "Ann<1>,X", after "Cy<3>", and result
				// "Ann<1>,X,Cy<3>". At the end of the text the result is "Ann<1>,X," ready for the
				// next name.
				_beforePart = _beforePart.replace(",,", ",");
				_afterPart = _afterPart.replace(",,", ",");
				if (_beforePart.endsWith(",")){
					_beforePart = _beforePart.substring(0,_beforePart.length()-1);
				}
				if (_afterPart.startsWith(",")){
					_afterPart = _afterPart.substring(1,_afterPart.length());
				}
				
				mTo = _beforePart + "," + _afterPart;
				mRecipients.setText(mTo);
				// Puts the cursor just after the comma that follows the inserted recipient.
				mRecipients.setSelection(_beforePart.length() + 1);
				mRecipientSuggestListView.setVisibility(View.GONE);
			}
		});
		
		mAddContactSearchListView = (ListView) mContainer.findViewById(R.id.add_contact_list_view_search);
		mAddContactHeader = (LinearLayout) mContainer.findViewById(R.id.add_contact_search_header);
		mAddContactSearchBox = (EditText) mContainer.findViewById(R.id.message_list_add_contact_search_box);
		
		RelativeLayout _addContactBtn = (RelativeLayout) mContainer.findViewById(R.id.show_more_attach_button);
		// Only reveals the attach buttons row. The text, camera and contact buttons each hide it
		// again.
		_addContactBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mContainer.findViewById(R.id.message_list_add_buttons_container).setVisibility(View.VISIBLE);
			}
		});
		
		RelativeLayout _attachTextBtn = (RelativeLayout) mContainer.findViewById(R.id.message_list_attach_text);
		_attachTextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mContainer.findViewById(R.id.message_list_add_buttons_container).setVisibility(View.GONE);
			}
		});
		
		RelativeLayout _attachCameraBtn = (RelativeLayout) mContainer.findViewById(R.id.message_list_attach_camera);
		_attachCameraBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mContainer.findViewById(R.id.message_list_add_buttons_container).setVisibility(View.GONE);
			}
		});
		
		RelativeLayout _attachGalleryBtn =(RelativeLayout) mContainer.findViewById(R.id.message_list_attach_gallery);
		_attachGalleryBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(mContext, "Comming soon", Toast.LENGTH_LONG).show();
			}
		});
		
		RelativeLayout _attachContactBtn = (RelativeLayout) mContainer.findViewById(R.id.message_list_attach_contact);
		// Opens the contact search overlay with an empty query. It reuses mMobilePhoneAdapter, so
		// this list and the recipient suggestions share one cursor.
		_attachContactBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mContainer.findViewById(R.id.message_list_add_buttons_container).setVisibility(View.GONE);
				mAddContactHeader.setVisibility(View.VISIBLE);
				mAddContactSearchListView.setVisibility(View.VISIBLE);
				mAddContactSearchBox.setText("");
				mMobilePhoneAdapter.changeCursor(mMobilePhoneAdapter.runQueryOnBackgroundThread(""));
				mAddContactSearchListView.setAdapter(mMobilePhoneAdapter);
				mAddContactSearchBox.requestFocus();
			}
		});
		
		RelativeLayout _addContactBack = (RelativeLayout) mContainer.findViewById(R.id.add_contact_back);
		_addContactBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addContactDone();
			}
		});
		
		// Each edit requeries the shared adapter. An empty box queries with "" like the opening of
		// the overlay.
		mAddContactSearchBox.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				
				String _search = "";
				if (mAddContactSearchBox.length()>0){
					_search = mAddContactSearchBox.getText().toString();
				} 
				mMobilePhoneAdapter.changeCursor(mMobilePhoneAdapter.runQueryOnBackgroundThread(_search));
				mMobilePhoneAdapter.notifyDataSetChanged();
				
			}
		});
		mAddContactSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The picked contact's text is appended to the message body after a space. It is
				// not added as a recipient.
				Cursor _c = (Cursor) parent.getItemAtPosition(position);
				String _res = mMobilePhoneAdapter.convertToString(_c);
				mInputBox.setText(mInputBox.getText() + " " + _res);
				addContactDone();
			}
		});
		
		mLongClickMenu = (RelativeLayout) mContainer.findViewById(R.id.message_list_long_click_item_menu);
		// Tapping the menu's own container, outside its items, closes it.
		mLongClickMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLongClickMenu.setVisibility(View.GONE);
			}
		});
		
		mDeleteButton = (TextView) mContainer.findViewById(R.id.message_list_long_click_item_menu_delete);
		mResendButton = (TextView) mContainer.findViewById(R.id.message_list_long_click_item_menu_resend);
		mCopyButton = (TextView) mContainer.findViewById(R.id.message_list_long_click_item_menu_copy);

		// All the menu items use the same touch pattern. DOWN highlights the item, and UP or
		// CANCEL clears the highlight and acts only when the last point lies inside the item.
		// Returning true consumes every event, so no click listener on the item fires.
		mResendButton.setOnTouchListener(new OnTouchListener(){
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    	case MotionEvent.ACTION_DOWN:
                    		mResendButton.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
                    		break;
                    	case MotionEvent.ACTION_CANCEL:
                    	case MotionEvent.ACTION_UP:
                    		// The bounds test is strict. With a 200-pixel-wide item, x = 199.5
                    		// counts as inside while x = 0 or x = 200 does not.
                    		if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()){
                    			mLongClickMenu.setVisibility(View.GONE);
                    			// Uses the position stored by the long-click listener, so the
                    			// long-click menu must have been opened from a row first.
                    			Cursor _c = mMessageAdapter.getCursorByPosition(mLongPressedPosition);
                        		Message _message = Message.getMessage(null, _c);
                        		mContext.getContentResolver().delete(_message.getUri(), null, null);
                        		
                    			// Resend deletes the failed row first, then sends its body again
                    			// to the conversation's numbers (or those parsed from the recipients
                    			// box). The send writes a new row of its own.
                    			String[] _recipients = (mConversationInfo != null ? mConversationInfo.getRecipientNumbers() : mRecipients.getText().toString()).replace(" ", "").split(",");
                				String _numbers = "";
                				Log.d("test", "sendBtn:recipients=" + mRecipients.getText().toString().replace(" ", ""));
                				for (int i=0;i<_recipients.length;i++){
                					Log.d("test", "sendBtn::i = " + i + ":" + _recipients[i]);
                					// An entry may be "Name<number>": the text between the first
                					// "<" and the first ">" is the number. For example,
                					// "Ann<5551234>" gives "5551234", and "5551234" stays as it
                					// is. Spaces were stripped first, so "Ann Lee <555>" arrives
                					// as "AnnLee<555>".
                					int idx1 = _recipients[i].indexOf("<");
                					int idx2 = _recipients[i].indexOf(">");
                					String _number = _recipients[i];
                					if (idx1 >=0 && idx2>=0){
                						_number = _recipients[i].substring(idx1+1,idx2);
                					}
                					if (_numbers.length()>0){
                						_numbers += ",";
                					}
                					_numbers = _numbers + _number;
                				}
                				// send() still reads mSelectedImageURI, so a picture waiting in
                				// the preview goes out with the resent text.
                				send(_numbers, _message.getBody().toString());
                    		}
                    		mResendButton.setBackgroundResource(R.color.transparent);
                    		break;
                    }
                    return true;
            }
		});
		mDeleteButton.setOnTouchListener(new OnTouchListener(){
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    	case MotionEvent.ACTION_DOWN:
                    		mDeleteButton.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
                    		break;
                    	case MotionEvent.ACTION_CANCEL:
                    	case MotionEvent.ACTION_UP:
                    		if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()){
                    			mLongClickMenu.setVisibility(View.GONE);
                    			Cursor _c = mMessageAdapter.getCursorByPosition(mLongPressedPosition);
                    			Message _message = Message.getMessage(null, _c);
						        // Removes only the provider row at the message's URI. The view
						        // itself changes nothing else here.
						        mContext.getContentResolver().delete(_message.getUri(), null, null);
                    		}
                    		mDeleteButton.setBackgroundResource(R.color.transparent);
                    		break;
                    }
                    return true;
            }
		});
		mCopyButton.setOnTouchListener(new OnTouchListener(){
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    	case MotionEvent.ACTION_DOWN:
                    		mCopyButton.setBackgroundResource(R.drawable.long_press_menu_item_bottom_focus);
                    		break;
                    	case MotionEvent.ACTION_CANCEL:
                    	case MotionEvent.ACTION_UP:
                    		if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()){
                    			mLongClickMenu.setVisibility(View.GONE);
                    			ClipboardManager _cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                				
                    			Cursor _c = mMessageAdapter.getCursorByPosition(mLongPressedPosition);
                    			Message _message = Message.getMessage(null, _c);
						        // The clip gets an empty label and the message body as plain text.
						        ClipData _data = ClipData.newPlainText("",_message.getBody());
						        _cm.setPrimaryClip(_data);
                    		}
                    		mCopyButton.setBackgroundResource(R.color.transparent);
                    		break;
                    }
                    return true;
            }
		});
		
		// The tel action list is shown by the link listener for tel: links. Its three items act on
		// mLinkClickedUrl and then ask the owner to close the panel.
		mTelActionList = (RelativeLayout) mContainer.findViewById(R.id.message_list_tel_action_list);
		mTelActionTitle = (TextView) mContainer.findViewById(R.id.message_list_tel_action_list_title);
		mTelActionCall = (TextView) mContainer.findViewById(R.id.message_list_tel_action_list_item_Call);
		mTelActionSendMessage = (TextView) mContainer.findViewById(R.id.message_list_tel_action_list_item_send_message);
		mTelActionAddToContacts = (TextView) mContainer.findViewById(R.id.message_list_tel_action_list_item_add_contact);
		mTelActionList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTelActionList.setVisibility(View.GONE);
			}
		});
		mTelActionCall.setOnTouchListener(new OnTouchListener(){
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    	case MotionEvent.ACTION_DOWN:
                    		mTelActionCall.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
                    		break;
                    	case MotionEvent.ACTION_CANCEL:
                    	case MotionEvent.ACTION_UP:
                    		if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()){
                    			mTelActionList.setVisibility(View.GONE);
                    			// ACTION_CALL places the call directly. Checking
                    			// queryIntentActivities first avoids starting an intent that has
                    			// no handler, but the close request below is sent either way.
                    			Intent _intent = new Intent(android.content.Intent.ACTION_CALL,Uri.parse(mLinkClickedUrl));
                    			_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    			List<ResolveInfo> activityList = mContext.getPackageManager().queryIntentActivities(_intent, 0);
                    			if (activityList.size()>0){
                    				mContext.startActivity(_intent);
                    			}
                    			if (mOnRequestChangeStateToClose != null){
                    				mOnRequestChangeStateToClose.onRequestChangeStateToClose();
                    			}
                    		}
                    		mTelActionCall.setBackgroundResource(R.color.transparent);
                    		break;
                    }
                    return true;
            }
		});
		mTelActionSendMessage.setOnTouchListener(new OnTouchListener(){
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    	case MotionEvent.ACTION_DOWN:
                    		mTelActionSendMessage.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
                    		break;
                    	case MotionEvent.ACTION_CANCEL:
                    	case MotionEvent.ACTION_UP:
                    		if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()){
                    			mTelActionList.setVisibility(View.GONE);
                    			// replace swaps every "tel" in the link, so "tel:555" becomes
                    			// "sms:555", and SENDTO opens a composer for that number.
                    			Intent _intent = new Intent(android.content.Intent.ACTION_SENDTO,Uri.parse(mLinkClickedUrl.replace("tel", "sms")));
                    			_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    			List<ResolveInfo> activityList = mContext.getPackageManager().queryIntentActivities(_intent, 0);
                    			if (activityList.size()>0){
                    				mContext.startActivity(_intent);
                    			}
                    			if (mOnRequestChangeStateToClose != null){
                    				mOnRequestChangeStateToClose.onRequestChangeStateToClose();
                    			}
                    		}
                    		mTelActionSendMessage.setBackgroundResource(R.color.transparent);
                    		break;
                    }
                    return true;
            }
		});
		mTelActionAddToContacts.setOnTouchListener(new OnTouchListener(){
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    	case MotionEvent.ACTION_DOWN:
                    		mTelActionAddToContacts.setBackgroundResource(R.drawable.long_press_menu_item_bottom_focus);
                    		break;
                    	case MotionEvent.ACTION_CANCEL:
                    	case MotionEvent.ACTION_UP:
                    		if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()){
                    			mTelActionList.setVisibility(View.GONE);
                    			Intent intent = new Intent(Intent.ACTION_INSERT);
			                	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                	intent.setType(android.provider.ContactsContract.Contacts.CONTENT_TYPE);
			                	// The number is the link without its "tel:" prefix, passed as the
			                	// phone extra of a new contact.
			                	String _number = mLinkClickedUrl.replace("tel:", "");
			                	intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, _number);
			                	List<ResolveInfo> activityList = mContext.getPackageManager().queryIntentActivities(intent, 0);
                    			if (activityList.size()>0){
                    				mContext.startActivity(intent);
                    			}
                    			if (mOnRequestChangeStateToClose != null){
                    				mOnRequestChangeStateToClose.onRequestChangeStateToClose();
                    			}
                    		}
                    		mTelActionAddToContacts.setBackgroundResource(R.color.transparent);
                    		break;
                    }
                    return true;
            }
		});
		
		ImageView _sendBtn = (ImageView) mContainer.findViewById(R.id.message_list_send_btn_icon);
		// An existing conversation sends to its stored numbers. A new one parses the recipients
		// box the same way resend does, and an empty box stops with a toast before the input is
		// cleared.
		_sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsNewConversation && mConversationInfo!= null){
					send(mConversationInfo.getRecipientNumbers(), mInputBox.getText().toString());
				} else {
					if (mRecipients.getText().length() == 0){
						Toast.makeText(mContext, R.string.no_receiver, Toast.LENGTH_LONG).show();
						return ;
					}
					String[] _recipients = mRecipients.getText().toString().replace(" ", "").split(",");
					String _numbers = "";
					for (int i=0;i<_recipients.length;i++){
						int idx1 = _recipients[i].indexOf("<");
						int idx2 = _recipients[i].indexOf(">");
						String _number = _recipients[i];
						if (idx1 >=0 && idx2>=0){
							_number = _recipients[i].substring(idx1+1,idx2);
						}
						if (_numbers.length()>0){
							_numbers += ",";
						}
						_numbers = _numbers + _number;
					}
					send(_numbers, mInputBox.getText().toString());
				}
				// The input is cleared even when send() returned early, for example when the text
				// was empty and no picture was attached.
				mInputBox.setText("");
				mInputBox.clearFocus();
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mAddContactSearchBox.getWindowToken(), 0);
			}
		});
		
		RelativeLayout _menuBtn = (RelativeLayout) findViewById(R.id.message_list_menu_btn);
		_menuBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The menu button toggles the overflow menu.
				if (mMenu.getVisibility() == View.VISIBLE){
					hideMenu();
				} else {
					showMenu();
				}
			}
		});
		mMenu = (RelativeLayout) findViewById(R.id.message_list_menu_container);
		mCallMenuItem = (TextView) findViewById(R.id.message_list_menu_item_call);
		
		mRemoveAdMenuItem = (TextView) findViewById(R.id.message_list_menu_item_remove_ad);
		// The full version hides the remove-ads item together with its separator.
		if (ChatHeadManager.isFreeVersion == false){
			//not display remove ads menu when buy full version
			mRemoveAdMenuItem.setVisibility(View.GONE);
			View _separator = findViewById(R.id.message_list_menu_item_remove_ad_separator);
			_separator.setVisibility(View.GONE);
		}
		
		mAddContactMenuItem = (TextView) findViewById(R.id.message_list_menu_item_add_contact);
		mDeleteMenuItem = (TextView) findViewById(R.id.message_list_menu_item_delete);
		mReviewMenuItem = (TextView) findViewById(R.id.message_list_menu_item_rate);
		
		mMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
			}
		});
		
		mCallMenuItem.setOnTouchListener(new OnTouchListener(){
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    	case MotionEvent.ACTION_DOWN:
                    		mCallMenuItem.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
                    		break;
                    	case MotionEvent.ACTION_CANCEL:
                    	case MotionEvent.ACTION_UP:
                    		if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()){
                    			hideMenu();
                    			// Calls only the first number of the conversation: "555,666" dials
                    			// "555". The menu button is shown only for existing conversations,
                    			// so mConversationInfo is set here.
                    			callTo(mConversationInfo.getRecipientNumbers().split(",")[0]);
                    		}
                    		mCallMenuItem.setBackgroundResource(R.color.transparent);
                    		break;
                    }
                    return true;
            }
		}); 
		
		mRemoveAdMenuItem.setOnTouchListener(new OnTouchListener(){
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    	case MotionEvent.ACTION_DOWN:
                    		mRemoveAdMenuItem.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
                    		break;
                    	case MotionEvent.ACTION_CANCEL:
                    	case MotionEvent.ACTION_UP:
                    		if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()){
                    			hideMenu();
                    			// Tries the store app's scheme first, then the web listing. Only
                    			// when neither can start does it show a toast; otherwise it asks
                    			// the owner to close.
                    			Intent intent = new Intent(Intent.ACTION_VIEW);
	            				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            				intent.setData(Uri.parse("market://details?id=com.apps.pvt.formalfloatsms"));
	            				if(startReviewAndRateActivity (intent) == false){
	    							intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.apps.pvt.formalfloatsms"));
	    							if(startReviewAndRateActivity (intent) == false){
	    								Toast.makeText(mContext, "Could not open Android market, please install the market app.",
	    										   Toast.LENGTH_SHORT).show();
	    							} else {
	    								if (mOnRequestChangeStateToClose != null){
	                            			mOnRequestChangeStateToClose.onRequestChangeStateToClose();
	                            		}
	    							}
	    						} else {
	    							if (mOnRequestChangeStateToClose != null){
                            			mOnRequestChangeStateToClose.onRequestChangeStateToClose();
                            		}
	    						}
                    		}
                    		mRemoveAdMenuItem.setBackgroundResource(R.color.transparent);
                    		break;
                    }
                    return true;
            }
		}); 
		
		mAddContactMenuItem.setOnTouchListener(new OnTouchListener(){
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    	case MotionEvent.ACTION_DOWN:
                    		mAddContactMenuItem.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
                    		break;
                    	case MotionEvent.ACTION_CANCEL:
                    	case MotionEvent.ACTION_UP:
                    		if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()){
                    			hideMenu();
                    			// Like the call item, this acts on the first recipient number
                    			// only.
                    			addToContact(mConversationInfo.getRecipientNumbers().split(",")[0]);
                    		}
                    		mAddContactMenuItem.setBackgroundResource(R.color.transparent);
                    		break;
                    }
                    return true;
            } 
		}); 
		
		mDeleteMenuItem.setOnTouchListener(new OnTouchListener(){
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    	case MotionEvent.ACTION_DOWN:
                    		mDeleteMenuItem.setBackgroundResource(R.drawable.long_press_menu_item_bottom_focus);
                    		break;
                    	case MotionEvent.ACTION_CANCEL:
                    	case MotionEvent.ACTION_UP:
                    		if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()){
                    			hideMenu();
                    			// This view deletes nothing itself. It only broadcasts the
                    			// conversation id on the local bus, and nothing happens for a view
                    			// without a conversation.
                    			if (mConversationInfo != null){
        	     		        	Intent _broadcastIntent = new Intent("delete-conversation-from-message-list-view");
        	     		        	_broadcastIntent.putExtra("conversation_id", mConversationInfo.getId());
        	     		         	LocalBroadcastManager.getInstance(mContext).sendBroadcast(_broadcastIntent);
        	     		        }
                    		}
                    		mDeleteMenuItem.setBackgroundResource(R.color.transparent);
                    		break;
                    }
                    return true;
            }
		}); 
		
		mReviewMenuItem.setOnTouchListener(new OnTouchListener(){
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    	case MotionEvent.ACTION_DOWN:
                    		mReviewMenuItem.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
                    		break;
                    	case MotionEvent.ACTION_CANCEL:
                    	case MotionEvent.ACTION_UP:
                    		if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()){
                    			hideMenu();
                            	// Initialize a new intent 
                            	Intent intent = new Intent(Intent.ACTION_VIEW);
	            				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            				// Same store-then-web fallback as the remove-ads item, but for
	            				// this app's own listing.
	            				intent.setData(Uri.parse("market://details?id=com.apps.pvt.floatsms"));
	            				if(startReviewAndRateActivity (intent) == false){
	    							intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.apps.pvt.floatsms"));
	    							if(startReviewAndRateActivity (intent) == false){
	    								Toast.makeText(mContext, "Could not open Android market, please install the market app.",
	    										   Toast.LENGTH_SHORT).show();
	    							} else {
	    								if (mOnRequestChangeStateToClose != null){
	                            			mOnRequestChangeStateToClose.onRequestChangeStateToClose();
	                            		}
	    							}
	    						} else {
	    							if (mOnRequestChangeStateToClose != null){
                            			mOnRequestChangeStateToClose.onRequestChangeStateToClose();
                            		}
	    						}
                    		}
                    		mReviewMenuItem.setBackgroundResource(R.color.transparent);
                    		break;
                    }
                    return true;
            } 
		});
		
		mSettingsMenuItem = (TextView) findViewById(R.id.message_list_menu_item_settings);
		// Conversations with more than one recipient hide the settings item and its separator.
		if (mConversationInfo != null && mConversationInfo.getRecipientCount() > 1){
			mSettingsMenuItem.setVisibility(View.GONE);
			View _lineSeparator = findViewById(R.id.message_list_menu_item_settings_separator);
			_lineSeparator.setVisibility(View.GONE);
		}
		mSettingContainer = (LinearLayout) findViewById(R.id.message_list_settings_container);
		mSettingsMenuItem.setOnTouchListener(new OnTouchListener(){
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    	case MotionEvent.ACTION_DOWN:
                    		mSettingsMenuItem.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
                    		break;
                    	case MotionEvent.ACTION_CANCEL:
                    	case MotionEvent.ACTION_UP:
                    		if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()){
                    			hideMenu();
                    			showSettings();
                    		}
                    		mSettingsMenuItem.setBackgroundResource(R.color.transparent);
                    		break;
                    }
                    return true;
            }
		});
		
		RelativeLayout _imageContainer = (RelativeLayout) findViewById(R.id.mms_picture_content_view);
		// Consumes every touch on the picture preview so taps do not reach the views beneath it.
		_imageContainer.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		ImageView _removeImageButton = (ImageView) findViewById(R.id.mms_remove_image);
		_removeImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting to the empty string is what makes send() treat the next message as
				// plain SMS.
				mSelectedImageURI = "";
				ImageView _imageView = (ImageView) findViewById(R.id.mms_picture_added);
				_imageView.setImageURI(Uri.parse(mSelectedImageURI));
				RelativeLayout _pictureContainer = (RelativeLayout) findViewById(R.id.mms_picture_content_view);
				_pictureContainer.setVisibility(View.GONE);
			}
		});
		
		String _adUnitId = "";
		// Claims the first ad unit id that no other open view is using and marks it used; close()
		// releases it. When every id is taken, _adUnitId stays empty and this view gets no ad, so
		// each id serves at most one live view.
		for (int i=0;i<ChatHeadManager.messageListAdUnitIds.size();i++){
			if (!ChatHeadManager.usedMessageListAdUnitIds.contains(ChatHeadManager.messageListAdUnitIds.get(i))){
				_adUnitId =  ChatHeadManager.messageListAdUnitIds.get(i);
				ChatHeadManager.usedMessageListAdUnitIds.add(_adUnitId);
				break;
			}
		}
		if (ChatHeadManager.isFreeVersion == true && !_adUnitId.equals("")){
			mAdView = new AdView(mContext);
		    mAdView.setAdSize(AdSize.BANNER);
		    mAdView.setAdUnitId(_adUnitId);
		    AdRequest adRequest = new AdRequest.Builder().build();
		    if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null){
		    	mAdView.loadAd(adRequest);
		    }
		    RelativeLayout _adContainer = (RelativeLayout) mContainer.findViewById(R.id.message_list_ad_container);
		    _adContainer.addView(mAdView);
		}
		
		// Four registrations of the same receiver; the single unregisterReceiver call in close()
		// removes all of them.
		LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, new IntentFilter("Setting-Font-Type-Changed"));
		LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, new IntentFilter("Setting-Theme-Color-Changed"));
		LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, new IntentFilter("orientation-change"));
		LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, new IntentFilter("Picked_Picture_MMS"));
		
		// Applies colors and typefaces once every view reference above has been assigned.
		updateTheme();
	}
	
	private void showSettings() {
		// Builds a new settings view for the conversation's numbers each time and hosts it in the
		// container until its back action calls hideSettings.
		mSettingView = new ConversationSettings(mContext, mConversationInfo.getRecipientNumbers());
		mSettingView.setOnBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSettings();
			}
		});
		mSettingContainer.addView(mSettingView);
		mSettingContainer.setVisibility(View.VISIBLE);
	}

	private void hideSettings() {
		// Removes the hosted settings view and drops the reference, so the next showSettings
		// starts fresh.
		mSettingContainer.removeView(mSettingView);
		mSettingView = null;
		mSettingContainer.setVisibility(View.GONE);
	}

	/**
	 * A non-negative global theme id wins. Otherwise the id is derived so a conversation keeps the
	 * same theme while the random number stays the same. Example: 5 themes, random number 7,
	 * conversation id 12 gives (12 + 7) % 5 = 4; a new conversation gives 7 % 5 = 2. That can
	 * differ once a thread exists, which is why send() calls updateTheme after switching.
	 */
	private int getThemeId(){
		int _themeId = ChatHeadManager.themeId;
		if (ChatHeadManager.themeId < 0){
			if (mConversationInfo != null){
				_themeId = (mConversationInfo.getId() + ChatHeadManager.randomNumber)%ChatHeadManager.themeCount;
			} else {
				_themeId = ChatHeadManager.randomNumber%ChatHeadManager.themeCount;
			}
		}
		return _themeId;
	}
	
	public void updateTheme(){
		int _themeId = getThemeId(); 
		// Sets the default avatar background used by the suggestion rows, so those lists must be
		// rebound to show it, as the broadcast receiver does.
		mMobilePhoneAdapter.defaultAvatarBackgroundResourceId = ChatHeadManager.themeColors.get(_themeId); 
		
		RelativeLayout _header = (RelativeLayout) findViewById(R.id.message_list_header);
		_header.setBackgroundResource(ChatHeadManager.headerBackgrounds.get(_themeId));
		mAddContactHeader.setBackgroundResource(ChatHeadManager.headerBackgrounds.get(_themeId));
		
		mAddContactSearchBox.setTypeface(ChatHeadManager.typeface);
		// Typefaces are compared by reference and set only when the view's current one is a
		// different object.
		if (mRecipients.getTypeface() != ChatHeadManager.typeface){
			mRecipients.setTypeface(ChatHeadManager.typeface);
		}
		if (mRemoveAdMenuItem.getTypeface() != ChatHeadManager.typeface){
			mRemoveAdMenuItem.setTypeface(ChatHeadManager.typeface);
		}
		if (mSettingsMenuItem.getTypeface() != ChatHeadManager.typeface){
			mSettingsMenuItem.setTypeface(ChatHeadManager.typeface);
		}
		if (mCallMenuItem.getTypeface() != ChatHeadManager.typeface){
			mCallMenuItem.setTypeface(ChatHeadManager.typeface);
		}
		if (mAddContactMenuItem.getTypeface() != ChatHeadManager.typeface){
			mAddContactMenuItem.setTypeface(ChatHeadManager.typeface);
		}
		if (mDeleteMenuItem.getTypeface() != ChatHeadManager.typeface){
			mDeleteMenuItem.setTypeface(ChatHeadManager.typeface);
		}
		if (mReviewMenuItem.getTypeface() != ChatHeadManager.typeface){
			mReviewMenuItem.setTypeface(ChatHeadManager.typeface);
		}
		TextView _longPressHeaderName = (TextView) findViewById(R.id.message_list_long_click_header_name);
		_longPressHeaderName.setTypeface(ChatHeadManager.typeface);
		// The long-press header and tel action title take the theme color, while the other items
		// only take the typeface.
		_longPressHeaderName.setTextColor(mContext.getResources().getColor(ChatHeadManager.themeColors.get(_themeId)));
		
		if (mResendButton.getTypeface() != ChatHeadManager.typeface){
			mResendButton.setTypeface(ChatHeadManager.typeface);
		}
		if (mDeleteButton.getTypeface() != ChatHeadManager.typeface){
			mDeleteButton.setTypeface(ChatHeadManager.typeface);
		}
		if (mCopyButton.getTypeface() != ChatHeadManager.typeface){
			mCopyButton.setTypeface(ChatHeadManager.typeface);
		}
		
		if (mTelActionTitle.getTypeface() != ChatHeadManager.typeface){
			mTelActionTitle.setTypeface(ChatHeadManager.typeface);
		}
		mTelActionTitle.setTextColor(mContext.getResources().getColor(ChatHeadManager.themeColors.get(_themeId)));
		if (mTelActionCall.getTypeface() != ChatHeadManager.typeface){
			mTelActionCall.setTypeface(ChatHeadManager.typeface);
		}
		if (mTelActionSendMessage.getTypeface() != ChatHeadManager.typeface){
			mTelActionSendMessage.setTypeface(ChatHeadManager.typeface);
		}
		if (mTelActionAddToContacts.getTypeface() != ChatHeadManager.typeface){
			mTelActionAddToContacts.setTypeface(ChatHeadManager.typeface);
		}
		
		EditText _inputBox = (EditText) findViewById(R.id.message_list_input_box);
		_inputBox.setTypeface(ChatHeadManager.typeface);
	}
	
	/**
	 * Shows the overflow menu; hideMenu hides it again.
	 */
	public void showMenu(){
		mMenu.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns false only when no activity handles the intent. Any other exception from
	 * startActivity passes through to the caller.
	 */
	private boolean startReviewAndRateActivity(Intent aIntent){
        try 
        {
                mContext.startActivity(aIntent);
                return true;
        } catch (ActivityNotFoundException e) 
        {
                return false;
        }
	 }
	
	private void callTo(String pNumber){
		// Unlike the tel action item, this asks the owner to close only when a dialer was found
		// and started.
		String _link = "tel:" + pNumber;
		Intent _intent = new Intent(android.content.Intent.ACTION_CALL,Uri.parse(_link));
		_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		List<ResolveInfo> activityList = mContext.getPackageManager().queryIntentActivities(_intent, 0);
		if (activityList.size()>0){
			mContext.startActivity(_intent);
			if (mOnRequestChangeStateToClose != null){
				mOnRequestChangeStateToClose.onRequestChangeStateToClose();
			}
		}
	}
	
	public void addToContact(String pNumber){
		// Opens a new-contact form prefilled with the number. The close request is sent whether or
		// not a handler was found.
		Intent intent = new Intent(Intent.ACTION_INSERT);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.setType(android.provider.ContactsContract.Contacts.CONTENT_TYPE);
    	intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, pNumber);
    	List<ResolveInfo> activityList = mContext.getPackageManager().queryIntentActivities(intent, 0);
		if (activityList.size()>0){
			mContext.startActivity(intent);
		}
		if (mOnRequestChangeStateToClose != null){
			mOnRequestChangeStateToClose.onRequestChangeStateToClose();
		}
	}
	
	private void hideMenu() {
		mMenu.setVisibility(View.GONE);
	}

	private void handleMessageListView(){
		// An existing conversation gets a MessageAdapter over its combined SMS/MMS thread URI. A
		// new one focuses the recipients box and hides the menu button. send() calls this again
		// after the first send turns a new conversation into an existing one.
		if (!mIsNewConversation){
			mMessageAdapter = new MessageAdapter(mContext, Uri.parse("content://mms-sms/conversations/" + mConversationInfo.getId()),
					new OnDraftMessageChangeListener() {
						@Override
						public void onDraftMessageChanged(Message mMessage) {
							// When the adapter reports a draft, its body moves into the input box
							// and the draft row is deleted, so the draft does not also appear in
							// the thread.
							EditText _inputBox = (EditText) findViewById(R.id.message_list_input_box);
							_inputBox.setText(mMessage.getBody());
							mContext.getContentResolver().delete(mMessage.getUri(), null, null);
						}
					});
			mMessageAdapter.setOnContentChanged(new OnContentChanged(){
			@Override
			public void onContentChanged() {
				if (mMessageListView != null && mMessageAdapter!= null){
				// Scrolls only when the user was looking at the end before the new row. With 11
				// rows after an insert, a last visible position of 9 scrolls to 10, while a user
				// scrolled further up is left where they are.
				if ((mMessageListView.getLastVisiblePosition() == mMessageAdapter.getCount() - 2)) {
						mMessageListView.smoothScrollToPosition(mMessageAdapter.getCount() - 1);
						}
					}
				}
		});
		mMessageAdapter.senderAvatarUri = mConversationInfo.getContactThumbnailUri();
		mMessageAdapter.conversationInfo = mConversationInfo;
		mMessageAdapter.updateTheme();
		mMessageListView.setAdapter(mMessageAdapter);
		// Stacking from the bottom opens the thread at its newest messages.
		mMessageListView.setStackFromBottom(true);
		
		mRecipients.setText(mConversationInfo.getRecipientNames());
		// The recipients of an existing conversation are shown as names and cannot be edited.
		mRecipients.setFocusable(false);
		
		mMessageAdapter.setOnLongClickListener(new OnLongClickListener(){
     		@Override
     		public boolean onLongClick(View v) {
     			mLongClickMenu.setVisibility(View.VISIBLE);
     			// The row view's id is used as the item position for the delete, copy and resend
     			// items.
     			mLongPressedPosition = v.getId();
     			Cursor _c = mMessageAdapter.getCursorByPosition(mLongPressedPosition);
     			Message _message = Message.getMessage(mContext, _c);
     			// Resend is offered only for rows whose type is failed.
     			if (_message.getType() == Telephony.Sms.MESSAGE_TYPE_FAILED){
     				mResendButton.setVisibility(View.VISIBLE);
     			} else {
     				mResendButton.setVisibility(View.GONE);
     			}
     			// Returning false leaves the long click unconsumed, so other handlers of the press
     			// still run.
     			return false;
     		}
     	});
		RelativeLayout _menuBtn = (RelativeLayout) findViewById(R.id.message_list_menu_btn);
		_menuBtn.setVisibility(View.VISIBLE);
		} else {
			mRecipients.requestFocusFromTouch();
			// Without a conversation the menu button is hidden, so call, add-contact, delete and
			// settings cannot run on a null conversation.
			RelativeLayout _menuBtn = (RelativeLayout) findViewById(R.id.message_list_menu_btn);
			_menuBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Closes the contact search overlay, detaches its adapter and hides the keyboard. The search
	 * box's text is kept until the overlay is opened again.
	 */
	private void addContactDone(){
		mAddContactHeader.setVisibility(View.GONE);
		mAddContactSearchListView.setVisibility(View.GONE);
		mAddContactSearchListView.setAdapter(null);
		mAddContactSearchBox.clearFocus();
		
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mAddContactSearchBox.getWindowToken(), 0);
	}
	
	@Override
	public void clearFocus(){
		if (mRecipients.hasFocus()){
			mRecipients.clearFocus();
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mRecipients.getWindowToken(), 0);
		}
		if (mInputBox.hasFocus()){
			mInputBox.clearFocus();
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mInputBox.getWindowToken(), 0);
		}
		if (mAddContactSearchBox.hasFocus()){
			mAddContactSearchBox.clearFocus();
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mAddContactSearchBox.getWindowToken(), 0);
		}
	}
	
	public void setAsCurrentMessageView(boolean pIsCurrent){
		mIsCurrentMessageView = pIsCurrent;
		if (mIsCurrentMessageView == true){
			((CustomLinkMovementMethod) CustomLinkMovementMethod.getInstance()).setLinkClickedListener(new OnLinkClickedListener() {
				@Override
				public void onLinkClicked(String url) {
					// Link clicks are ignored while the long-click menu is open, so a long press
					// on a linked message does not also follow the link.
					if (mLongClickMenu.getVisibility() == View.GONE){
						Intent _intent = null;
						mLinkClickedUrl = url;
						// "http" also matches https links, which open in a viewer and close the
						// panel. tel links open the in-panel action list without closing, mailto
						// opens a composer and closes, and any other scheme does nothing.
						if (url.startsWith("http")){
							_intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
							if (mOnRequestChangeStateToClose != null){
								mOnRequestChangeStateToClose.onRequestChangeStateToClose();
							}
						} else if (url.startsWith("tel")){
							String _number = url.replace("tel:", "");
							mTelActionTitle.setText(_number);
							mTelActionList.setVisibility(View.VISIBLE);
						} else if (url.startsWith("mailto")){
							_intent = new Intent(android.content.Intent.ACTION_SENDTO,Uri.parse(url));
							if (mOnRequestChangeStateToClose != null){
								mOnRequestChangeStateToClose.onRequestChangeStateToClose();
							}
						}
						
						if (_intent != null){
							_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							List<ResolveInfo> activityList = mContext.getPackageManager().queryIntentActivities(_intent, 0);
							if (activityList.size()>0){
								mContext.startActivity(_intent);
							}
						}
					}
				}
			});
		}
	}
	
	public void setOnRequestChangeStateToClose(OnRequestChangeStateToClose pListener){
		mOnRequestChangeStateToClose = pListener;
	}

	public void setPhoneNumber(String pPhoneNumber) {
		// An empty number leaves the fields untouched.
		if (pPhoneNumber.equals("")) return;
		
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(pPhoneNumber));
		Cursor _cursor = mContext.getContentResolver().query(uri, 
							new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, 
							null, null, null);
		String _name = pPhoneNumber;
		if (_cursor!=null && _cursor.getCount()>0){
			_cursor.moveToFirst();
			// A matching contact gives "Name<number>," in the same form the send paths parse, with
			// a trailing comma ready for the next recipient. Without a match only the bare number
			// is written. Example: "555" for Ann gives "Ann<555>,".
			_name = _cursor.getString(_cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)) + "<" + pPhoneNumber + ">,";
		}
		if (_cursor != null){
			_cursor.close();
		}
		mRecipients.setText(_name);
		// Moves the cursor to the end of the recipients and clears any text typed before.
		mRecipients.setSelection(_name.length());
		mInputBox.setText("");
	}
	
	/**
	 * Sends one message to a comma-separated recipient string. The order matters: the thread id is
	 * resolved first, then the row is written, then the conversation state is switched, and only
	 * then is the radio send started. An empty recipient string, or an empty message without a
	 * picture, returns without writing anything.
	 */
	private void send(String recipients, String message){
		// Spaces are stripped only from the array used for the thread lookup. The plain row and
		// the background sender are still given the original string.
		String[] _recipients = recipients.replace(" ", "").split(",");
		Log.d("test", "recipients =" + recipients);
		if (recipients.length() == 0)return;
		// A null or empty URI means no picture.
		boolean _withPicture = mSelectedImageURI != null && !mSelectedImageURI.equals("");
		if (message.length() == 0 && !_withPicture)return;
		
		// The set removes duplicates for the thread lookup only; "555,555" resolves as a single
		// recipient.
		Set<String> recipientSet = new HashSet<String>();
		for (int i=0;i<_recipients.length;i++){
			Log.d("test","i = " + i + ":" + _recipients[i]);
			recipientSet.add(_recipients[i]);
		}
        // Returns -1 when the reflective call fails, and that value is then written as the row's
        // thread id.
        long _threadId = getOrCreateThreadId(mContext, recipientSet);
        Log.d("test", "sending thread id =====" + _threadId);
        if (_withPicture){
        	// The MMS connection settings come from shared state in ChatHeadManager. This path
        	// writes no row itself, does not switch a new conversation, and sends no message-sent
        	// broadcast.
        	com.klinker.android.send_message.Settings sendSettings = new com.klinker.android.send_message.Settings();
        	sendSettings.setMmsc(ChatHeadManager.mmsSettings.getMmsc());
        	sendSettings.setProxy(ChatHeadManager.mmsSettings.getMmsProxy());
        	sendSettings.setPort(ChatHeadManager.mmsSettings.getMmsPort());
        	
        	Transaction transaction = new Transaction(mContext, sendSettings);
        	com.klinker.android.send_message.Message klinkerMessage = new com.klinker.android.send_message.Message(message, recipients);
        	klinkerMessage.setType(0);
        	// The picture is decoded from the path part of the stored URI.
        	klinkerMessage.setImage(BitmapFactory.decodeFile(Uri.parse(mSelectedImageURI).getPath()));
        	transaction.sendNewMessage(klinkerMessage, _threadId);
        	// The picture goes with this message only: it is removed as its remove button does,
        	// so the next message is plain SMS again.
        	findViewById(R.id.mms_remove_image).performClick();
        } else {
	        ContentResolver cr = mContext.getContentResolver();
	        ContentValues values = new ContentValues();
	        values.put("thread_id", _threadId);
	        // The row is inserted before sending so that its URI can travel in the sent and
	        // delivered intents built by SendMessageAsyncTask.
	        values.put(TYPE, Telephony.Sms.MESSAGE_TYPE_OUTBOX);
	        values.put(BODY, message);
	        values.put(READ, 1);
	        values.put(ADDRESS, recipients);
	        Uri _messageUri = cr.insert(URI_SENT, values);
	        
	        // The first plain send turns this into an existing-conversation view: it loads the
	        // conversation for the new thread, restyles, builds the message list and tells the
	        // owner about the new conversation.
	        if (mIsNewConversation){
	        	mIsNewConversation = false;
	        	mConversationInfo = ConversationAdapter.getConversationFromThreadId(mContext, _threadId, true);
	        	updateTheme();
	        	handleMessageListView();
	        	if (mOnUpdateConversationInfo != null){
	        		mOnUpdateConversationInfo.updateConversationInfo(mConversationInfo);
	        	}
	        }
	        
	        // Tells other parts of the app that a message went out, carrying the thread id when a
	        // conversation is known.
	        Intent _broadcastIntent = new Intent("message-sent");
	        if (mConversationInfo != null){
	        	_broadcastIntent.putExtra("thread_id", mConversationInfo.getId());
	        }
	        LocalBroadcastManager.getInstance(mContext).sendBroadcast(_broadcastIntent);
	       
	        // The task reads its parameters by index: body, recipients, then the row URI.
	        new SendMessageAsyncTask().execute(message,recipients,_messageUri.toString());
        }
	}
	
	public static long getOrCreateThreadId(
            Context context, Set<String> recipients) {
        Class[] paramTypes = {Context.class,Set.class};
        try {
            String className = "android.provider.Telephony";
            // Looks among Telephony's public nested classes for the one equal to
            // Telephony.Threads, then calls its static getOrCreateThreadId with the context and
            // the set.
            Class[] classes = Class.forName(className).getClasses();
            Class threadsClass=null;
            for (Class c : classes) {
                if (c.equals(Telephony.Threads.class)) {
                    threadsClass = c;
                }
            }
      
            // Telephony.Threads.getOrCreateThreadId is hidden, so it is called via reflection
            Method getOrCreateThreadId = threadsClass.getMethod( 
                "getOrCreateThreadId", 
                paramTypes); 
            getOrCreateThreadId.setAccessible(true);
            Object[] arglist = {context,recipients};
            Long threadId = (Long) getOrCreateThreadId.invoke(null, arglist);
            return threadId.longValue();
        } catch (NoSuchMethodException e) {
        	e.printStackTrace();
        } catch (ClassNotFoundException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
		}
        // Reached only after one of the four caught reflection exceptions; callers get -1 as the
        // thread id.
        return -1;
    }
	
	/**
	 * Splits the message into parts and hands them to the radio off the UI thread, one multipart
	 * send per recipient.
	 */
	private class SendMessageAsyncTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			SmsManager smsmgr = SmsManager.getDefault();
			String message = params[0];
			String[] _recipients = params[1].replace(" ", "").split(",");
			
			Uri _messageUri = Uri.parse(params[2]);
			ArrayList<String> messages = smsmgr.divideMessage(message);
			int c = messages.size();
		    // Every part gets a sent intent. Because each intent has the same action, row URI and
		    // receiver with request code 0, getBroadcast returns the same PendingIntent each time,
		    // so the list holds c references to one object.
		    ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(c);
		    ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>(c);
		    SharedPreferences prefs = mContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE);
		    // Delivery reports are off unless the preference is set, and they use the same
		    // URI-keyed intent scheme as the sent reports.
		    boolean _deliveryReport = prefs.getBoolean("com.apps.pvt.floatsms.deliver_report", false);
		    int i;
	    	for ( i =0;i < c;i++){
		    	Intent sent = new Intent(MESSAGE_SENT_ACTION,_messageUri , mContext, SmsReceiver.class);
		    	sentIntents.add(PendingIntent.getBroadcast(mContext,0, sent,0));
		    	if (_deliveryReport){
			    	Intent delivered= new Intent(MESSAGE_DELIVERED_ACTION,_messageUri,mContext,SmsReceiver.class);
			        deliveredIntents.add(PendingIntent.getBroadcast(mContext, 0, delivered, 0));
		    	}
		    }
		    // A null delivery list asks the radio for no delivery reports.
		    if (!_deliveryReport){
		    	deliveredIntents = null;
		    }
	    	try {
	    		for (i=0;i<_recipients.length;i++){
		    		// Each recipient is sent the same parts with the same intents, so every report
		    		// points at the one shared row.
		    		smsmgr.sendMultipartTextMessage(_recipients[i], null, messages, sentIntents, deliveredIntents);
		    	}
	    	} catch (Exception e){
				// If any send throws, every sent intent is fired anyway so SmsReceiver still hears
				// about the row.
				for (PendingIntent pi : sentIntents){
					if (pi != null){
						try{
							pi.send();
						} catch (PendingIntent.CanceledException e1){}
					}
				}
			}
			return null;
		}
		@Override
        protected void onPostExecute(String values) {
        }
	}
	
	public void close(){
		// Must be called when the view goes away, to unregister the receiver, release the ad unit
		// id for other views and destroy the ad.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
		if (mAdView != null){
	    	ChatHeadManager.usedMessageListAdUnitIds.remove(mAdView.getAdUnitId());
	    	mAdView.destroy();
	    }
		// The cursor is closed and the adapter dropped only when a cursor is present and still
		// open; otherwise mMessageAdapter stays set.
		if (mMessageAdapter != null && mMessageAdapter.getCursor() != null && mMessageAdapter.getCursor().isClosed() == false){
			mMessageAdapter.getCursor().close();
			mMessageAdapter.changeCursor(null);
			mMessageAdapter =null;
		}
	}
	
	/**
	 * Receives the conversation built by send() after the first plain send of a new conversation.
	 */
	public void setOnUpdateConversationInfo(OnUpdateConversationInfo pUpdateConversationInfo){
		mOnUpdateConversationInfo = pUpdateConversationInfo;
	}
	
	public void setMessageBody(String pMessageBody){
		// Fills the input box with the given body, replacing its current text.
		mInputBox.setText(pMessageBody);
	}
}
