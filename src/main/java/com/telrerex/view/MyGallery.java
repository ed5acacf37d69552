/*
 * A Gallery that turns every fling into a single step to the neighbouring item by replaying a left
 * or right arrow key press.
 */
package com.telrerex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

//一次只滑动一页的Gallery
public class MyGallery extends Gallery
{

	public MyGallery(Context context)
	{
		super(context);
	}

	public MyGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MyGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// A fling moves to the neighbouring page only, as the arrow keys do.
		if (velocityX > 0)
		{
			// Positive velocityX is a swipe to the right, which shows the previous item; zero or
			// negative moves to the next.
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		}
		else
		{
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}
		// Returning true marks the fling as handled, so Gallery's own momentum scroll never runs.
		return true;
	}
}
