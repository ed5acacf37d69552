/*
 * Shows a list of Cases as rows with a name and a creation date. It uses the same holder-reuse
 * pattern and list-swapping refresh as the alert record adapter.
 */
package com.telrerex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.bean.Cases;

import java.util.ArrayList;

public class CaseListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Cases> mylist;
	private HolderView holderView;
	private Context context;

	public CaseListAdapter(Context context, ArrayList<Cases> mylist) {
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mylist = mylist;
		this.context = context;

	}

	/**
	 * Keeps a reference to the caller's list and triggers a redraw.
	 */
	public void notifyDataChanged(ArrayList<Cases> mylist) {
		this.mylist = mylist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mylist != null ? mylist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the Cases object.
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
			convertView = mInflater.inflate(R.layout.case_listitem, parent, false);
			holderView.tk_contentTxt = (TextView) convertView.findViewById(R.id.tk_contentTxt);
			holderView.tk_dateTxt = (TextView) convertView.findViewById(R.id.tk_dateTxt);

			convertView.setTag(holderView);

		} else {
			holderView = (HolderView) convertView.getTag();
		}
		// Skips binding when the position is past the end of the current list, so a recycled row
		// keeps its previous text.
		if (mylist != null && position < mylist.size()) {
			Cases cases = mylist.get(position);
			holderView.tk_contentTxt.setText(cases.getName());
			// Four spaces and ">" are added after the date, so the row's date field ends with a
			// visible arrow.
			holderView.tk_dateTxt.setText(cases.getCreated() + "    >");
		}
		return convertView;
	}

	class HolderView {
		private TextView tk_contentTxt;
		private TextView tk_dateTxt;
	}
}
