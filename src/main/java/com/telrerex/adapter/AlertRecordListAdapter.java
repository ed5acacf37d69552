/*
 * Shows a list of alert records as rows with three text fields: a title chosen from the record's
 * numeric type, the record time, and its title text. The list is held by reference, and
 * notifyDataChanged swaps it and asks the list view to redraw. Rows reuse recycled views through a
 * holder stored in each view's tag.
 */
package com.telrerex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.bean.AlertRecorder;

import java.util.ArrayList;

/**
 * 预警记录的适配器
 * */
public class AlertRecordListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<AlertRecorder> mylist;
	/**
	 * Reused as scratch for the row being bound, so it holds only the holder of the last getView
	 * call.
	 */
	private HolderView holderView;
	private Context context;

	public AlertRecordListAdapter(Context context, ArrayList<AlertRecorder> mylist) {
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mylist = mylist;
		this.context = context;
	}

	/**
	 * Replaces the list reference instead of copying it, so later changes to the passed list also
	 * show after the next redraw.
	 */
	public void notifyDataChanged(ArrayList<AlertRecorder> mylist) {
		this.mylist = mylist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mylist != null ? mylist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the AlertRecorder, so callers must read mylist themselves.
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
			convertView = mInflater.inflate(R.layout.alert_record_listitem_layout, parent, false);
			holderView.m_titleTxt = (TextView) convertView.findViewById(R.id.tvTitle);
			holderView.m_titleTxtRight = (TextView) convertView.findViewById(R.id.tvTitleRight);
			holderView.m_subTxt = (TextView) convertView.findViewById(R.id.tvTitle_subscriptions);
			// The tag lets a recycled row skip inflation and findViewById.
			convertView.setTag(holderView);
		} else {
			holderView = (HolderView) convertView.getTag();
		}

		// Guards against a list that was replaced with a shorter one or null, leaving the row's
		// old text in place.
		if (mylist != null && position < mylist.size()) {
			AlertRecorder ar = mylist.get(position);
			holderView.m_titleTxtRight.setText(ar.getMsgTime());
			holderView.m_subTxt.setText(ar.getTitle());
			// A type string that is not a plain integer makes parseInt throw NumberFormatException
			// while the row is drawn.
			int MsgType = Integer.parseInt(ar.getMsgType());
			if (MsgType == 1101) {
				holderView.m_titleTxt.setText("有人提醒");
			} else if (MsgType == 1100) {
				holderView.m_titleTxt.setText("掉线提醒");
			} else if (MsgType == 1102) {
				holderView.m_titleTxt.setText("无人提醒");
			} else if (MsgType == 1103) {
				holderView.m_titleTxt.setText("温度报警");
			} else if (MsgType == 1104) {
				holderView.m_titleTxt.setText("湿度报警");
			} else if (MsgType == 1105) {
				holderView.m_titleTxt.setText("PM2.5报警");
			} else if (MsgType == 1107) {
				holderView.m_titleTxt.setText("SOS呼叫");
			} else {
				// Every code other than 1100 to 1105 and 1107 falls back to this default title.
				// That includes 1106.
				holderView.m_titleTxt.setText("未知报警");
			}
		}

		return convertView;
	}

	class HolderView {
		private TextView m_titleTxt;
		private TextView m_titleTxtRight;
		private TextView m_subTxt;
	}
}
