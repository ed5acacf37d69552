/*
 * Vertical index bar that draws # and A to Z in equal-height slots and maps a finger's y position
 * to one slot. onDraw paints the slot held in choose in blue and the rest in dark grey.
 * dispatchTouchEvent updates choose on down and move, tells the listener once per new slot, and on
 * up or cancel clears choose and signals the end. With no listener set, touches still move the
 * highlight and redraw.
 */
package com.telrerex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

//联系人列表右侧的字母索引条
public class MyLetterListView extends View
{
	public interface OnTouchingLetterChangedListener
	{
		public void onTouchingLetterChanged(String s, float y, float x);

		public void onTouchingLetterEnd();
	}

	// 与联系人排序用的首字母一致：#和A-Z
	private static final String[] letters = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/**
	 * Index of the highlighted letter, or -1 while the bar is not touched; comparing against it is
	 * what reports each slot only once per visit.
	 */
	private int choose = -1;
	private final Paint paint = new Paint();

	public MyLetterListView(Context context)
	{
		super(context);
	}

	public MyLetterListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MyLetterListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener)
	{
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int width = getWidth();
		// Each letter gets an equal share of the height; for example 540 px over 27 letters gives
		// 20 px per slot.
		float singleHeight = getHeight() / (float) letters.length;
		paint.setAntiAlias(true);
		// Text is sized to 80% of the smaller of slot height and bar width, so a letter fits both
		// ways.
		paint.setTextSize(Math.min(singleHeight * 0.8f, width * 0.8f));
		for (int i = 0; i < letters.length; i++)
		{
			paint.setColor(i == choose ? Color.BLUE : Color.DKGRAY);
			float xPos = width / 2f - paint.measureText(letters[i]) / 2f;
			// The baseline sits 80% of the way down its slot; with 20 px slots, letter index 2 (B)
			// is drawn at y 56.
			float yPos = singleHeight * i + singleHeight * 0.8f;
			canvas.drawText(letters[i], xPos, yPos, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		final float y = event.getY();
		// Slot index from the touch's share of the height: y 110 on a 540 px bar gives 5 (E);
		// indexes below 0 or from 27 upward are dropped by the range check below.
		int c = (int) (y / getHeight() * letters.length);
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Reports each letter once while the finger stays on it.
			if (c != choose && c >= 0 && c < letters.length)
			{
				choose = c;
				if (onTouchingLetterChangedListener != null)
				{
					onTouchingLetterChangedListener.onTouchingLetterChanged(letters[c], y, event.getX());
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			if (onTouchingLetterChangedListener != null)
			{
				onTouchingLetterChangedListener.onTouchingLetterEnd();
			}
			invalidate();
			break;
		}
		// Every touch is consumed, so the bar keeps getting the move and up events of a gesture
		// that started on it.
		return true;
	}
}
