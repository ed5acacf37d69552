/*
 * Pairs a picture string with an optional decoded Bitmap.
 */
package com.telrerex.bean;

import android.graphics.Bitmap;

public class Pics {
	private String pic;
	/**
	 * transient keeps the bitmap out of any serializer that honours the modifier, so only pic is
	 * written.
	 */
	private transient Bitmap bm;

	public Bitmap getBm() {
		return bm;
	}

	public void setBm(Bitmap bm) {
		this.bm = bm;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}
	
	
}
