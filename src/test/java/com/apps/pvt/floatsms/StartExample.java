/*
 * Prints each visible view in the TYPE_PHONE overlay windows, indented by depth, once the service
 * has handled its first start. It then prints the title and text of the service's foreground
 * notification. Nothing is asserted, so the run fails only if a step throws.
 */
package com.apps.pvt.floatsms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.apps.pvt.DeviceStubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start, not a test: the phone's launcher starts LauncherActivity, the service intent that it
 * sends goes to ChatHeadService, and what the overlay window holds is printed.
 * Run it with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start()
	{
		DeviceStubs.install();
		Context _context = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(LauncherActivity.class,
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		Intent _serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		System.out.println("LauncherActivity started " + _serviceIntent);
		// startCommand(0, 1) passes flags 0 and start id 1, as for a first start. The idle() below
		// then runs the work it posted before the windows are read.
		ChatHeadService _service = Robolectric.buildService(ChatHeadService.class, _serviceIntent)
			.create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();

		WindowManager _windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
		// The shadow lists every view added to the window manager, but only TYPE_PHONE windows are
		// printed.
		for (View _view : ((ShadowWindowManagerImpl) Shadow.extract(_windowManager)).getViews())
			if (((WindowManager.LayoutParams) _view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE)
				print(_view, "");
		// This is null if the service never called startForeground, and the line below then throws
		// a NullPointerException.
		Notification _notification = shadowOf(_service).getLastForegroundNotification();
		System.out.println("Notification: " + _notification.extras.getString(Notification.EXTRA_TITLE)
			+ " / " + _notification.extras.getString(Notification.EXTRA_TEXT));
	}

	private static void print(View pView, String pIndent)
	{
		// An invisible or gone view is skipped along with its whole subtree.
		if (pView.getVisibility() != View.VISIBLE)
			return;
		// Ids of 0 or less (View.NO_ID is -1) have no resource name to look up.
		String _id = pView.getId() > 0 && pView.getResources() != null ? resourceName(pView) : "";
		String _text = pView instanceof TextView ? " \"" + ((TextView) pView).getText() + "\"" : "";
		System.out.println(pIndent + pView.getClass().getSimpleName() + _id + _text);
		if (pView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++)
				print(((ViewGroup) pView).getChildAt(i), pIndent + "  ");
	}

	private static String resourceName(View pView)
	{
		try
		{
			// Throws Resources.NotFoundException, a RuntimeException, for an id that is not a
			// resource, such as one from View.generateViewId().
			return " #" + pView.getResources().getResourceEntryName(pView.getId());
		}
		catch (RuntimeException e)
		{
			return "";
		}
	}
}
