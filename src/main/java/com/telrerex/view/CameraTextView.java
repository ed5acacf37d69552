/*
 * Text view that draws its text turned 90° counter-clockwise, with its height forced to match its
 * width.
 */
package com.telrerex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class CameraTextView extends TextView
{
	public CameraTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public CameraTextView(Context context)
	{
		super(context);
	}
	
	// 重写draw方法，将文字逆时针旋转90度绘制
    @Override  
    public void draw(Canvas canvas) {  
        // Making the view square lets the rotated text fit inside its bounds.
        super.setHeight(getWidth());  
        canvas.rotate(-90);  
        // After the -90° rotation, content lies above the view; shifting it by -width in the
        // rotated frame maps x in [0,w] onto y in [0,w].
        canvas.translate(-getWidth(), 0);  
        super.draw(canvas);  
    }  
}
