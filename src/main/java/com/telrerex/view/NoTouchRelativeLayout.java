package com.telrerex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

//不接受触摸消息 
public class NoTouchRelativeLayout extends RelativeLayout
{

	public NoTouchRelativeLayout(Context context)
	{
		super(context);
	}
	
	public NoTouchRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public NoTouchRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Returning false tells the parent the event was not consumed, so touches pass to the
		// gallery behind.
		super.dispatchTouchEvent(event);
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Base handling still runs, but reporting false lets the event go on to the view behind.
		super.onTouchEvent(event);
		return false;
	}
}
