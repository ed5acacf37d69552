/*
 * Shows its image clipped to a circle by clipping the canvas to a circular path just before
 * ImageView draws, then restoring the canvas.
 */
package com.telrerex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

//圆形头像
public class CustomImageView extends ImageView
{
	private final Path clipPath = new Path();

	public CustomImageView(Context context)
	{
		super(context);
	}

	public CustomImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Draws the image inside the largest circle centred in the view.
		float w = getWidth(), h = getHeight();
		// The path is rebuilt on every draw so a size change takes effect, while reusing one Path
		// avoids allocating during drawing.
		clipPath.reset();
		clipPath.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CW);
		// save and restore keep the clip from affecting whatever is drawn on this canvas
		// afterwards.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
