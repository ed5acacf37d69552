/*
 * Shows Med entries as rows with an image, a name, a dose and an expiry, and sets three markers on
 * each row from static state on MedListActivity. longClickId picks the row that shows its delete
 * button. caseAdd switches between a browse mode, which shows a next arrow, and a selection mode.
 * In selection mode, takeMedAdd chooses single selection by selelctId or multiple selection by
 * each Med's isSelect flag.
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
import com.telrerex.activity.MedListActivity;
import com.telrerex.bean.Med;

import java.util.ArrayList;

public class MedListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Med> mylist;

	private Context context;
	private HolderView holderView;

	public MedListAdapter(Context con, ArrayList<Med> list) {
		this.mInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mylist = list;
		this.context = con;
	}

	public void notifyDataChanged(ArrayList<Med> list) {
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
			convertView = mInflater.inflate(R.layout.med_listitem, parent, false);
			holderView.tk_leftImg = (ImageView) convertView.findViewById(R.id.tk_leftImg);
			holderView.deleteBtn = (TextView) convertView.findViewById(R.id.deleteBtn);
			holderView.medNextImg = (ImageView) convertView.findViewById(R.id.medNextImg);
			holderView.medOptionImg = (ImageView) convertView.findViewById(R.id.medOptionImg);
			holderView.tk_NameTxt = (TextView) convertView.findViewById(R.id.tk_NameTxt);
			holderView.tk_contentTxt = (TextView) convertView.findViewById(R.id.tk_contentTxt);
			holderView.tk_dateTxt = (TextView) convertView.findViewById(R.id.tk_dateTxt);
			
			convertView.setTag(holderView);
		} else {
			holderView = (HolderView) convertView.getTag();
		}
		if (mylist != null && position < mylist.size()) {
			Med tm = mylist.get(position);
			holderView.tk_NameTxt.setText(tm.getName());
			holderView.tk_contentTxt.setText(tm.getDose());
			// The expiry date is prefixed with a fixed caption.
			holderView.tk_dateTxt.setText("过期时间："+tm.getValidate());
			// Passing a null bitmap clears the image, so a recycled row does not keep an earlier
			// picture.
			holderView.tk_leftImg.setImageBitmap(tm.getBm());
			// Only a med whose id equals longClickId shows the delete button. All other rows hide
			// it, which also resets recycled rows.
			if(MedListActivity.longClickId==tm.getMedId()){
				holderView.deleteBtn.setVisibility(View.VISIBLE);
			}
			else{
				holderView.deleteBtn.setVisibility(View.GONE);
			}
			// Every branch sets the visibility of both markers, so a recycled row never keeps its
			// previous item's state.
			if(MedListActivity.caseAdd){
				holderView.medNextImg.setVisibility(View.GONE);
				
				if(MedListActivity.takeMedAdd){
					// Single-choice mode marks only the med whose id equals selelctId.
					if(MedListActivity.selelctId==tm.getMedId()){
						holderView.medOptionImg.setVisibility(View.VISIBLE);
					}
					else{
						holderView.medOptionImg.setVisibility(View.GONE);
					}
				}
				else{
					// Multi-choice mode marks each med by its own isSelect flag.
					if(tm.isSelect()){
						holderView.medOptionImg.setVisibility(View.VISIBLE);
					}
					else{
						holderView.medOptionImg.setVisibility(View.GONE);
					}
				}
			}
			else{
				holderView.medOptionImg.setVisibility(View.GONE);
				holderView.medNextImg.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	class HolderView {
		private ImageView tk_leftImg;
		TextView deleteBtn;
		ImageView medNextImg;
		ImageView medOptionImg;
		private TextView tk_NameTxt;
		private TextView tk_contentTxt;
		private TextView tk_dateTxt;
	}
}
