/*
 * Draws an anti-aliased filled circle centred in the view, with a diameter equal to its shorter
 * side. setFillColor changes the paint and invalidates the view, so the next draw uses the new
 * colour.
 */
package com.apps.pvt.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle in the colour given to setFillColor, drawn behind an avatar.
 */
public class FSCircularView extends View
{
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FSCircularView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setFillColor(int pColor)
	{
		mPaint.setColor(pColor);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mPaint);
	}
}
