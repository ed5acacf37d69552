/*
 * Shows TakeMeds reminders as rows with the medicine name, its date range, its take times and a
 * warning checkbox. Tapping the checkbox flips warnStatus on that row's TakeMeds and redraws the
 * checkbox. It then posts the changed object to the handler of the FuyaoTixingActivity, which must
 * be the adapter's context.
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
import com.telrerex.activity.FuyaoTixingActivity;
import com.telrerex.bean.TakeMeds;
import com.telrerex.bean.TakeTimes;

import java.util.ArrayList;

public class FuyaoTixingAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<TakeMeds> mylist;

	private Context context;
	/**
	 * Holds whichever row was bound last. The click listener uses the clicked view rather than
	 * this field.
	 */
	private HolderView holderView;

	public FuyaoTixingAdapter(Context con, ArrayList<TakeMeds> list) {
		this.mInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mylist = list;
		this.context = con;
	}

	public void notifyDataChanged(ArrayList<TakeMeds> list) {
		this.mylist = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mylist != null ? mylist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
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
			convertView = mInflater.inflate(R.layout.takemeds_listitem, parent, false);
			holderView.tk_leftImg = (ImageView) convertView.findViewById(R.id.tk_leftImg);
			holderView.warnStatusCheckBox = (ImageView) convertView.findViewById(R.id.warnStatusCheckBox);
			holderView.tk_NameTxt = (TextView) convertView.findViewById(R.id.tk_NameTxt);
			holderView.tk_contentTxt = (TextView) convertView.findViewById(R.id.tk_contentTxt);
			holderView.tk_dateTxt = (TextView) convertView.findViewById(R.id.tk_dateTxt);
			convertView.setTag(holderView);
		} else {
			holderView = (HolderView) convertView.getTag();
		}
		if (mylist != null && position < mylist.size()) {
			// Declared final so that the click listener below captures this row's own object.
			final TakeMeds tm = mylist.get(position);
			holderView.tk_NameTxt.setText(tm.getMedName());
			// The begin and end dates are joined by a tilde with no spaces.
			holderView.tk_contentTxt.setText(tm.getBeginDate() + "~" + tm.getEndDate());
			// A warnStatus of 0 draws the checked image and any other value the unchecked one,
			// matching the toggle in the click listener.
			if (tm.getWarnStatus() == 0) {
				holderView.warnStatusCheckBox.setImageResource(R.drawable.btn_check_on_holo_light);
			} else {
				holderView.warnStatusCheckBox.setImageResource(R.drawable.btn_check_off_holo_light);
			}
			// Take times are joined with " / ", for example "08:00 / 12:00 / 18:00". An empty or
			// null list shows no times.
			if (tm.getTtList() != null && tm.getTtList().size() > 0) {
				String ttStr = "";
				for (int i = 0; i < tm.getTtList().size(); i++) {
					TakeTimes tt = tm.getTtList().get(i);
					// The last time gets no separator, so three times produce exactly two " / "
					// separators.
					if (i + 1 == tm.getTtList().size()) {
						ttStr += tt.getTakeTime();
					} else {
						ttStr += tt.getTakeTime() + " / ";
					}
				}
				holderView.tk_dateTxt.setText(ttStr);
			} else {
				// Cleared so that a recycled row does not keep the previous item's times.
				holderView.tk_dateTxt.setText("");
			}

			// A new listener is set on every bind, replacing the one left by the row's previous
			// item.
			holderView.warnStatusCheckBox.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// update the clicked row's checkbox, not the last bound holder
					ImageView checkBox = (ImageView) v;
					// 0 becomes 1, and any other value becomes 0. For example, a stored 2 turns
					// into 0 and the checkbox is drawn as checked.
					if (tm.getWarnStatus() == 0) {
						tm.setWarnStatus(1);
						checkBox.setImageResource(R.drawable.btn_check_off_holo_light);
					} else {
						tm.setWarnStatus(0);
						checkBox.setImageResource(R.drawable.btn_check_on_holo_light);
					}
					// The context must be a FuyaoTixingActivity or this cast throws. Message warnStatus
					// carries the changed TakeMeds as obj.
					FuyaoTixingActivity fa = (FuyaoTixingActivity) context;
					// The message carries the same TakeMeds instance that the list holds, already
					// changed.
					fa.mHandler.sendMessage(fa.mHandler.obtainMessage(fa.warnStatus, tm));
				}
			});
		}
		return convertView;
	}

	class HolderView {
		private ImageView tk_leftImg;
		private ImageView warnStatusCheckBox;
		private TextView tk_NameTxt;
		private TextView tk_contentTxt;
		private TextView tk_dateTxt;
	}

}
