/*
 * Binds a list of Device objects to list rows, reusing each inflated row through a holder stored
 * as the row's tag. The list is held by reference and can be swapped with notifyDataChanged, which
 * redraws the rows. getCount treats a null list as empty. Each row shows the device name and its
 * bitmap, or the launcher icon when the device has no bitmap.
 */
package com.telrerex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.bean.Device;

import java.util.ArrayList;

public class MyDeviceListAdapter extends BaseAdapter  {

	private LayoutInflater mInflater;
	private ArrayList<Device> mylist=null;
	private Context context;
	/**
	 * Overwritten on every getView call, so only the holder tagged on a given row reliably belongs
	 * to that row.
	 */
	private  HolderView holderView;

	
	public MyDeviceListAdapter(Context context,ArrayList<Device> mylist) {
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mylist = mylist;
		this.context = context;
		
	}

	public void notifyDataChanged(ArrayList<Device> mylist) {
		this.mylist = mylist;
		 notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return (mylist != null)?mylist.size():0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the Device, so callers must index the list
		// themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			holderView = new HolderView();
			// Passing parent with attachToRoot false gives the row the parent's layout params
			// without adding it to the parent twice.
			convertView = mInflater.inflate(R.layout.my_device_listitem, parent,false);
			holderView.tk_leftImg = (ImageView) convertView.findViewById(R.id.tk_leftImg);
			holderView.medNextImg = (ImageView) convertView.findViewById(R.id.medNextImg);
			holderView.tk_NameTxt =(TextView) convertView.findViewById(R.id.tk_NameTxt);
			convertView.setTag(holderView);
			
		}else{
			holderView = (HolderView) convertView.getTag();
		}
		// If the list is null or the position is past its end, a recycled row keeps the name and
		// image it last showed.
		if (mylist != null  && position < mylist.size()) {
			Device tm=mylist.get(position);
			holderView.tk_NameTxt.setText(tm.getDeviceName());
			
			if (tm.getBm() ==null) {
				holderView.tk_leftImg.setImageResource(R.drawable.ic_launcher);
			}else {
				holderView.tk_leftImg.setImageBitmap(tm.getBm());
			}
		}
		
		return convertView;
	}

	class HolderView {
		private ImageView tk_leftImg;
		ImageView medNextImg;
		private TextView tk_NameTxt;
	}

	
	
}
