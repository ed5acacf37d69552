/*
 * Turns pinch and double-tap gestures on a MutilMediaView into a scale matrix for drawing.
 * onTouchEvent feeds every event to both detectors. Their listeners share currentScale, keep it
 * between 1 and 5, and rebuild currentMatrix from BASE_MATRIX each time. getCurrentMatrix returns
 * that matrix only after a pinch or double tap has set isScale. A confirmed single tap is passed
 * back to the view's onSingleClick.
 */
package com.telrerex.view;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;

@SuppressLint("NewApi")
public class MutilMediaHelper
{
	private static final String TAG = "telrerex";
	
	/**
	 * Springs are static and shared, so each new helper takes the listeners of the one before off
	 * them and adds its own.
	 */
	private final static SpringSystem mSpringSystem = SpringSystem.create();
	private final static Spring mXSpring = mSpringSystem.createSpring();
	private final static Spring mYSpring = mSpringSystem.createSpring();
	
	private final ScaleGestureDetector mScaleGestureDetector;
	private final GestureDetector mGestureDetector;
	
	private final XSpringListener mXSpringListener;
	private final YSpringListener mYSpringListener;
	
	private final MutilMediaView mMutilMediaView;
	
	private final static Matrix DEFAULT_MATRIX = new Matrix();
	private final static Matrix BASE_MATRIX = new Matrix();
	private final Matrix currentMatrix;
	
	private boolean isScale = false;		// 判断是否已处于缩放状态
	private final float backgroundScale = 10.0f;
	private final float maxScale = 5f;      // 最大放大倍数
	private float currentScale = 1f;            // 当前的缩放比例  
    private final float minScale =1f;         // 最小缩放比例  
    /**
     * upMax tells whether repeated double taps are in their shrinking phase.
     */
    private boolean upMax = false;
	
	public MutilMediaHelper(MutilMediaView mutilMediaView)
	{
		mMutilMediaView = mutilMediaView;
		
		mXSpringListener = new XSpringListener();
		mYSpringListener = new YSpringListener();
		
		mXSpring.removeAllListeners().addListener(mXSpringListener);
		mYSpring.removeAllListeners().addListener(mYSpringListener);
		
		// --------- 初始化矩阵 ----------
		currentMatrix = new Matrix();
		
		mScaleGestureDetector =
				new ScaleGestureDetector(mutilMediaView.getContext(),
						new MediaViewScaleListner());
		
		mGestureDetector =
				new GestureDetector(mutilMediaView.getContext(),
						new MediaViewGestureListener());
		
		// BASE_MATRIX is never changed here, so this puts the shared static DEFAULT_MATRIX back to
		// identity; scaling it by 1 leaves it unchanged.
		DEFAULT_MATRIX.set(BASE_MATRIX);
		DEFAULT_MATRIX.postScale(1, 1);
	}
	
	/**
	 * 获取当前绘制需要的矩阵
	 */
	public Matrix getCurrentMatrix()
	{
		// Before the first pinch or double tap the identity matrix is used, whatever currentMatrix holds.
		return isScale ? currentMatrix : DEFAULT_MATRIX;
	}
	
	/**
	 * 手势事件分发
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		mScaleGestureDetector.onTouchEvent(event);
		
		mGestureDetector.onTouchEvent(event);
		
		return true;
	}
	
	public void reset()
	{
		// Only the matrix is cleared; currentScale and isScale stay, so identity is drawn until
		// the next gesture rebuilds the matrix.
		currentMatrix.reset();
	}
	
	
	/**
	 * 缩放状态下，用当前矩阵把aRectF映射为缩放后的区域并返回当前矩阵；否则返回默认矩阵
	 * 
	 * @param aRectF
	 */
	public Matrix getCurrentMatrix(RectF aRectF)
	{
		Matrix matrix;
		
		if (isScale)
		{
			// The caller's rectangle is overwritten in place with its scaled bounds.
			currentMatrix.mapRect(aRectF);
			matrix = currentMatrix;
		}
		else
		{
			// Mapping a rectangle onto itself gives the identity, so an unscaled view gets no
			// scale and no offset.
			DEFAULT_MATRIX.setRectToRect(aRectF, aRectF,
					Matrix.ScaleToFit.CENTER);
			matrix = DEFAULT_MATRIX;
		}
		
		
		return matrix;
	}
	
	private class MediaViewScaleListner implements
			ScaleGestureDetector.OnScaleGestureListener
	{
		
		private float lastSpan = 0;
		
		/**
		 * 缩放中，按跨度变化调整缩放比例，限制在最小与最大倍数之间
		 */
	
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			float before = detector.getPreviousSpan();
			float current = detector.getCurrentSpan();
			
			// Because onScale returns false, the detector keeps its starting span, so this is the
			// change since the pinch began. The step applied below is this minus lastSpan.
			// Example: 1.05 then 1.08 gives steps 0.05 and then 0.03.
			float scaleFactor = detector.getScaleFactor() - 1F;
			
			if (current - before >= 0)
			{
				// Both branches apply the same step; the direction decides only which bound is
				// clamped.
				currentScale = currentScale + (scaleFactor - lastSpan);
				if (currentScale > maxScale)
				{
					currentScale = maxScale;  
				}
			}
			else
			{
				currentScale = currentScale - (lastSpan - scaleFactor);
				if (currentScale < minScale) 
				{
					currentScale = minScale;
				}
				
			}
			
			currentMatrix.set(BASE_MATRIX);
			
			// The matrix is rebuilt from the base each event, so scaling does not compound, and it
			// is centred on the pinch focus.
			currentMatrix.postScale(currentScale, currentScale,
					detector.getFocusX(), detector.getFocusY());
			
			lastSpan = scaleFactor;
			Log.d(TAG, "MediaViewScaleListner onScale:" + scaleFactor
					+ "　before：" + before + " current:" + current
					+ " \n current - before :" + (current - before));
			return false;
		}
		
		/**
		 * 缩放开始，进入缩放状态
		 * 
		 * @return true表示继续缩放
		 */
	
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			// isScale is never cleared again in this class.
			isScale = true;
			return true;
		}
		
		/**
		 * 缩放结束，重置上次的跨度
		 */
	
		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			// The next pinch starts its steps from zero.
			lastSpan = 0;
			
		}
	}
	
	private class MediaViewGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY)
		{
			// A scroll leaves the matrix unchanged.
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
		
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// Confirmed only when no second tap follows, so a double tap is not also a click.
			mMutilMediaView.onSingleClick();
			return false;
		}
		
		
		 
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			// Repeated double taps step 1→2→3→4→5 and then 5→4→3→2→1, flipping direction at each
			// bound. A fractional scale left by a pinch, such as 2.5, steps 3.5, 4.5, then clamps
			// to 5.
			if(!upMax || currentScale == 1)
			{  
				currentScale = currentScale + 1;  
                if(currentScale >= maxScale)
                {  
                	currentScale = maxScale;  
                    upMax = true;  
                }else  
                {  
                    upMax = false;  
                }  
            }else  
            {  
            
            if(upMax || currentScale == maxScale)
            {  
                currentScale = currentScale - 1;  
                if(currentScale <= minScale)
                {  
                	currentScale = minScale;  
                    upMax = false;  
                }else  
                {  
                    upMax = true;  
                }  
            }
            }
			// 按当前比例重设矩阵
			Log.d(TAG, "MediaViewGestureListener onDoubleTap currentScale:" + currentScale);
			isScale = true;
			currentMatrix.set(BASE_MATRIX);
			// Unlike a pinch, this scales about the origin, not the tap point.
			currentMatrix.postScale(currentScale, currentScale);
			
			return super.onDoubleTap(e);
		}
	}
	
	private class XSpringListener extends SimpleSpringListener
	{
		@Override
		public void onSpringUpdate(Spring spring)
		{
			super.onSpringUpdate(spring);
			
			float currentX = (float) spring.getCurrentValue();
		}
		
	}
	
	private class YSpringListener extends SimpleSpringListener
	{
		@Override
		public void onSpringUpdate(Spring spring)
		{
			super.onSpringUpdate(spring);
			
			float currentY = (float) spring.getCurrentValue();
		}
	}
}
