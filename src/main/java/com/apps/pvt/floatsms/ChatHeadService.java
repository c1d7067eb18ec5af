/*
 * Hosts the chat heads in a started service. A ChatHeadManager is created lazily when an intent
 * carries init-chat-head-manager true, and is dropped again when the last head is removed.
 * onStartCommand dispatches on the intent action: it opens the content, opens a head by phone
 * number or thread id, or starts a new-message head from shared text. Any start without open_view
 * posts a minimum-priority foreground notification, and tapping it restarts the service with
 * open_view and init-chat-head-manager set. Orientation changes are forwarded to the manager and
 * also sent as a local broadcast.
 */
package com.apps.pvt.floatsms;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.apps.pvt.listener.OnChatHeadItemRemoveListener;

import java.io.File;
import java.util.ArrayList;

public class ChatHeadService extends Service
{
	private WindowManager mWindowManager;
	private ChatHeadManager mChatHeadManager;
	/**
	 * Seeded in onCreate and overwritten only when a configuration change carries a different
	 * orientation.
	 */
	public static int currentOrientation;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		currentOrientation = getResources().getConfiguration().orientation;
	}

	public void initChatHeadManager()
	{
		// Repeated calls keep the existing manager; a new one is built only after the previous one
		// was set to null.
		if (mChatHeadManager == null)
		{
			mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			mChatHeadManager = new ChatHeadManager(getApplicationContext(), mWindowManager,
												   (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
			mChatHeadManager.setOnChatHeadRemoveListener(new OnChatHeadItemRemoveListener()
			{
				@Override
				public void OnRemove(String pRemovedChatHeadName, int pRemainingCount)
				{
					// When the last head goes and the always_show_on_notification_area preference
					// is on (it defaults to true), only the manager is torn down and the service
					// keeps running. Otherwise the service stops itself and onDestroy cleans up.
					if (pRemainingCount == 0)
					{
						SharedPreferences _sharedPreferences =
							getApplicationContext()
								.getSharedPreferences("com.apps.pvt.floatsms", MODE_PRIVATE);
						if (_sharedPreferences.getBoolean("com.apps.pvt.floatsms.always_show_on_notification_area",
														  true))
						{
							if (mChatHeadManager != null) mChatHeadManager.removeAll();
							// While this is null, the actions guarded by a null check are skipped
							// until initChatHeadManager runs again.
							mChatHeadManager = null;
						}
						else
							stopSelf();
					}
				}
			});
		}
	}

	private void openAppContent()
	{
		// changeState is called only when the manager is not open; the container is shown in
		// either case.
		if (!mChatHeadManager.isOpen())
			mChatHeadManager.changeState();
		mChatHeadManager.showContainer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs before the action dispatch, so a notification tap can rebuild the manager before
		// its open_view flag is handled below.
		if (intent != null && intent.hasExtra("init-chat-head-manager"))
			if (intent.getBooleanExtra("init-chat-head-manager", true))
					initChatHeadManager();
		if (intent != null && intent.getAction() != null)
		{
			if (intent.getAction().equals(Intent.ACTION_MAIN) && mChatHeadManager != null)
			{				
				openAppContent();
			}
			else
				if (intent.getAction().equals(Intent.ACTION_SENDTO))
				{
					if (intent.hasExtra("phone-number") && mChatHeadManager != null)
					{
						mChatHeadManager.openChatHeadItemWithPhoneNumber(intent
																		 .getStringExtra("phone-number")
																		 .toString(), true);
						openAppContent();
					}
				}
				else
					if (intent.getAction().equals("FLOAT.SMS.ACTION_NEW_MESSAGE"))
					{
						mChatHeadManager.updateUnreadCount();
						int _threadId = intent.getIntExtra("thread_id", -1);
						if (_threadId >= 0)
						{
							// The second argument is true only while the manager is not open.
							mChatHeadManager.openChatHeadItemWithThreadId(_threadId, !mChatHeadManager.isOpen());
						}

					}
					else
						if (intent.getAction().equals("FLOAT.SMS.ACTION_NOTIFICATION_CLICKED"))
						{
							// When closed, the current position is reset to 0 before the content
							// is opened and the head for the notification's address is selected.
							if (!mChatHeadManager.isOpen())
								mChatHeadManager.setCurrentPosition(0);
							openAppContent();
							mChatHeadManager.openChatHeadItemWithPhoneNumber(intent
																			 .getStringExtra("address"), true);
						}
						else if (intent.getAction().equals("FLOAT.SMS.ACTION_NOTIFICATION_FAILED_CLICKED"))
						{
							if (!mChatHeadManager.isOpen())
								mChatHeadManager.setCurrentPosition(0);
							openAppContent();
							// Read as a long under "THREAD_ID", unlike the int "thread_id" above;
							// it is -1 when absent.
							long _threadId = intent.getLongExtra("THREAD_ID", -1);

							mChatHeadManager.openChatHeadItemWithThreadId(_threadId, true);

						}
						else
							if (intent.getAction().equals(Intent.ACTION_SEND))
							{
								Log.d("test",
									  "text = "
										  + intent.getStringExtra(Intent.EXTRA_TEXT));
								// Missing shared text becomes "", so the new-message head opens
								// with an empty body.
								String _messageBody = intent.getStringExtra(Intent.EXTRA_TEXT);
								if (_messageBody == null)
									_messageBody = "";
								mChatHeadManager.openNewMessageChatHead(_messageBody);
								openAppContent();
								if (intent.hasExtra(Intent.EXTRA_STREAM))
								{
									// A single shared stream is converted to a file path and
									// handed on through the local "Picked_Picture_MMS" broadcast.
									String _path = getRealPathFromURI(
															getBaseContext(),
															Uri.parse(intent.getExtras().get(Intent.EXTRA_STREAM).toString()));
									if (_path != "")
									{
										Intent _broadcastIntent = new Intent("Picked_Picture_MMS");
										_broadcastIntent.putExtra("picked_picture_path", _path);
										LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(_broadcastIntent);
									}
								}
							}
							else
								if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE))
								{
									Log.d("test",
										  "text = "
											  + intent.getStringExtra(Intent.EXTRA_TEXT));
									String _messageBody = intent.getStringExtra(Intent.EXTRA_TEXT);
									if (_messageBody == null)
										_messageBody = "";
									mChatHeadManager.openNewMessageChatHead(_messageBody);
									openAppContent();
									if (intent.hasExtra(Intent.EXTRA_STREAM))
									{
										// Multiple shared streams are only logged here.
										ArrayList<Uri> _stream =
											intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
										for (int i = 0; i < _stream.size(); i++)
											Log.d("test",
												  "stream[" + i + "] ="
													  + _stream.get(i));
									}
								}
		}

		// Only starts with open_view true skip the notification; every other start, including a
		// null intent, posts it.
		if (intent != null && intent.hasExtra("open_view") && intent.getBooleanExtra("open_view", false))
		{
			openAppContent();
			if (!mChatHeadManager.isOpen())
				mChatHeadManager.setCurrentPosition(0);
		}
		else
		{
			Intent notificationIntent = new Intent(this, ChatHeadService.class);
			notificationIntent.setAction("FLOAT.SMS.ACTION_START_FROM_NOTIFICATION");
			notificationIntent.putExtra("open_view", true);
			notificationIntent.putExtra("init-chat-head-manager", true);
			// Tapping the notification restarts this service with open_view and
			// init-chat-head-manager set, which leads into the branch above.
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
			@SuppressWarnings({"deprecation", "UnusedDeclaration"})
			Notification.Builder notifBuilder = new Notification.Builder(getApplicationContext())
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(getResources().getString(R.string.app_name))
				.setContentIntent(pendingIntent)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(getResources().getString(R.string.tap_to_open));
			// getNotification is used before Jelly Bean and build() from then on; minimum priority
			// is set only on versions that have the field.
			@SuppressWarnings("deprecation")
			Notification notif = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ? notifBuilder.getNotification() : notifBuilder
				.build();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				notif.priority = Notification.PRIORITY_MIN;
			startForeground(86, notif);
		}

		// START_STICKY asks the system to recreate the service after it is killed, and such a
		// restart may deliver a null intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// All heads are removed before the manager reference is dropped.
		if (mChatHeadManager != null)
			mChatHeadManager.removeAll();
		mChatHeadManager = null;
		super.onDestroy();
	}

	/**
	 * Only file: URIs (taken from their path) and content: URIs (looked up through the MediaStore
	 * DATA column of the first row) produce a path. Any other scheme returns the initial empty
	 * string.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri)
	{
		String _ret = "";
		if (contentUri.toString().indexOf("file:/") == 0)
		{
			File file = new File(contentUri.getPath());
			_ret = file.getAbsolutePath();
		}
		else
			if (contentUri.toString().indexOf("content:") == 0)
			{
				String[] proj = {MediaStore.Images.Media.DATA};

				Cursor cursor = context.getContentResolver().query(contentUri, proj, // Which columns
																								// to
																								// return
																   null, // WHERE clause; which rows to return (all rows)
																   null, // WHERE clause selection arguments (none)
																   null); // Order-by clause
				// A missing cursor, column or row leaves the path empty.
				if (cursor != null)
					try
					{
						int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						if (column_index >= 0 && cursor.moveToFirst())
							_ret = cursor.getString(column_index);
					}
					finally
					{
						cursor.close();
					}
			}
		return _ret;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d("test", "configuration changed");
		// Configuration changes arrive for other reasons too, so only an actual orientation change
		// is forwarded and broadcast.
		if (newConfig.orientation != currentOrientation)
		{
			currentOrientation = newConfig.orientation;

			if (mChatHeadManager != null) mChatHeadManager.orientationChange(newConfig.orientation);

			Intent _broadcastIntent = new Intent("orientation-change");
			_broadcastIntent.putExtra("orientation", currentOrientation);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(_broadcastIntent);
		}
		super.onConfigurationChanged(newConfig);
	}
}
