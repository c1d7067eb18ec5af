/*
 * A movement method for message text. A press on a link highlights it, and on lift a URL link's
 * address goes to one shared listener. Touches elsewhere clear the selection and go to the default
 * handling.
 */
package com.apps.pvt.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.apps.pvt.listener.OnLinkClickedListener;

/**
 * Tapping a link hands its URL to the listener instead of opening it. One instance is shared by
 * every message row; the current conversation view sets the listener.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod
{
	/**
	 * Created on the first getInstance call and kept for the whole process; its listener is
	 * whichever one was set last.
	 */
	private static CustomLinkMovementMethod sInstance;
	private OnLinkClickedListener mLinkClickedListener;

	/**
	 * Declared to return MovementMethod, so callers cast to CustomLinkMovementMethod to set the
	 * listener.
	 */
	public static MovementMethod getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new CustomLinkMovementMethod();
		}
		return sInstance;
	}

	public void setLinkClickedListener(OnLinkClickedListener pListener)
	{
		mLinkClickedListener = pListener;
	}

	/**
	 * A lift on a link gives its URL to the listener (a link that is not a URL runs its own
	 * click). Touches elsewhere go to LinkMovementMethod.
	 */
	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
	{
		int _action = event.getAction();
		if (_action == MotionEvent.ACTION_UP || _action == MotionEvent.ACTION_DOWN)
		{
			// Removes the padding and adds the scroll offset, so a touch on scrolled text maps to
			// the right character.
			int _x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int _y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout _layout = widget.getLayout();
			int _offset = _layout.getOffsetForHorizontal(_layout.getLineForVertical(_y), _x);
			// An empty-range query at the touched offset finds only the spans covering that
			// character, and the first of them is used.
			ClickableSpan[] _links = buffer.getSpans(_offset, _offset, ClickableSpan.class);
			if (_links.length > 0)
			{
				if (_action == MotionEvent.ACTION_DOWN)
				{
					Selection.setSelection(buffer, buffer.getSpanStart(_links[0]), buffer.getSpanEnd(_links[0]));
				}
				else if (_links[0] instanceof URLSpan)
				{
					Selection.removeSelection(buffer);
					// Without a listener, a URL tap is consumed and does nothing.
					if (mLinkClickedListener != null)
					{
						mLinkClickedListener.onLinkClicked(((URLSpan) _links[0]).getURL());
					}
				}
				else
				{
					_links[0].onClick(widget);
				}
				// Returning true consumes the event, so LinkMovementMethod never opens the link
				// itself.
				return true;
			}
			Selection.removeSelection(buffer);
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
