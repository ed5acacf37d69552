/*
 * Shows a list of Contact objects as rows, each with a photo and a name. The caller replaces the
 * whole list through notifyDataChanged, which also tells the view to redraw. Rows are recycled,
 * and a HolderView kept as each row's tag saves looking up its child views again.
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
import com.telrerex.bean.Contact;
import com.telrerex.util.Loggers;

import java.util.ArrayList;

public class FamliyContactListAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private ArrayList<Contact> mylist;
	
	private final Context context;
	/**
	 * Holds whichever row was bound last. getView reassigns it on every call, so its value only
	 * matters within a single call.
	 */
	private HolderView holderView;

	public FamliyContactListAdapter(Context con, ArrayList<Contact> list) {
		this.mInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mylist = list;
		this.context = con;
	}

	public void notifyDataChanged(ArrayList<Contact> list) {
		this.mylist = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows instead of failing.
		return mylist != null ? mylist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Contact, so callers must index their own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Loggers.e("getview","getView+FamliyContactListAdapter++++++++++++++++++++++");
		if (convertView == null) {
			holderView = new HolderView();
			convertView = mInflater.inflate(R.layout.famliy_contact_listitem, parent, false);
			holderView.tk_leftImg = (ImageView) convertView.findViewById(R.id.tk_leftImg);
			holderView.tk_NameTxt = (TextView) convertView.findViewById(R.id.tk_NameTxt);
			convertView.setTag(holderView);
		} else {
			holderView = (HolderView) convertView.getTag();
		}
		// Skips binding when the position is past the end of a list that was swapped since the
		// count was read.
		if (mylist != null && position < mylist.size()) {
			Contact cact = mylist.get(position);
			// A contact with no photo gets the head60_2x drawable. A recycled row is reset either
			// way, so it never keeps the previous contact's picture.
			if (cact.getContactPhoto() == null) {
				holderView.tk_leftImg.setImageResource(R.drawable.head60_2x);
			} else {
				holderView.tk_leftImg.setImageBitmap(cact.getContactPhoto());
			}
			holderView.tk_NameTxt.setText(cact.getContactName());
		}
		return convertView;
	}
	class HolderView {
		private ImageView tk_leftImg;
		private TextView tk_NameTxt;
	}

}
