package com.telrerex.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class TelrerexViewPager extends ViewPager
{
	/**
	 * Changes a page's look while it scrolls; position is the page's offset from the current page
	 * in page widths (0 centred, -1 and 1 the neighbours).
	 */
	public interface PageTransformer
	{
		public void transformPage(View page, float position);
	}

	/**
	 * Constructor for views created in code.
	 */
	public TelrerexViewPager(Context context)
	{
		super(context);
	}

	/**
	 * Constructor used when the pager is inflated from layout XML.
	 */
	public TelrerexViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
