/*
 * Supplies a Gallery with one full-screen ImageView per drawable resource id in the given array;
 * getItem returns the resource id itself and getItemId the position.
 */
package com.telrerex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * 启动引导页：每页一张全屏图片。
 */
public class GalleryAdapter extends BaseAdapter {
	private final Context context;
	private final int[] drawables;

	public GalleryAdapter(Context context, int[] drawables) {
		this.context = context;
		this.drawables = drawables;
	}

	@Override
	public int getCount() {
		return drawables.length;
	}

	@Override
	public Object getItem(int position) {
		return drawables[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		// Only a freshly built view needs the FIT_XY scaling and match-parent Gallery layout; a
		// recycled one passed in as convertView already has them.
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Set for new and recycled views alike, so a reused view never keeps the previous page's
		// image.
		imageView.setImageResource(drawables[position]);
		return imageView;
	}
}
