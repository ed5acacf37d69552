/*
 * Image view that still runs its normal touch handling but reports every event as unhandled, so a
 * gesture that begins on it falls through to the views behind it or its parent.
 */
package com.telrerex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

//不接受触摸消息 
public class NoTouchImageView extends ImageView
{

	public NoTouchImageView(Context context)
	{
		super(context);
	}
	
	public NoTouchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public NoTouchImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// The superclass still sees the event, but returning false on a down means this view gets
		// no later events of that gesture.
		super.dispatchTouchEvent(event);
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		return false;
	}
}
