/*
 * Lists Voices items. The row whose id equals vcSelectId is in edit state, with its edit and
 * delete buttons shown and the bean's edit flag set to 1, while every other row gets 0. A second
 * step, driven by the static VoiceListActivity.voiceChoose, switches to choose mode, where the
 * left image is hidden and a check image appears only on the voice whose id matches
 * FuyaoTixingAddActivity.vc. notifyDataChanged replaces the list and the selected id together
 * before redrawing.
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
import com.telrerex.activity.FuyaoTixingAddActivity;
import com.telrerex.activity.VoiceListActivity;
import com.telrerex.bean.Voices;

import java.util.ArrayList;

public class VoiceListAdapter extends BaseAdapter  {

	private LayoutInflater mInflater;
	private ArrayList<Voices> mylist=null;
	private Context context;
	private  HolderView holderView;
	/**
	 * Stays 0 until notifyDataChanged is called, so before then any voice whose id is 0 is drawn
	 * in edit state.
	 */
	int vcSelectId;
	
	public VoiceListAdapter(Context context,ArrayList<Voices> mylist) {
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mylist = mylist;
		this.context = context;
		
	}

	public void notifyDataChanged(ArrayList<Voices> mylist,int vcid) {
		this.mylist = mylist;
		this.vcSelectId = vcid;
		 notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return (mylist != null)?mylist.size():0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the Voices item.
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
			convertView = mInflater.inflate(R.layout.voice_listitem, parent,false);
			holderView.tk_leftImg = (ImageView) convertView.findViewById(R.id.tk_leftImg);
			holderView.voiceOptionImg = (ImageView) convertView.findViewById(R.id.voiceOptionImg);
			holderView.tk_NameTxt =(TextView) convertView.findViewById(R.id.tk_NameTxt);
			holderView.editBtn =(TextView) convertView.findViewById(R.id.editBtn);
			holderView.deleteBtn =(TextView) convertView.findViewById(R.id.deleteBtn);
			convertView.setTag(holderView);
			
		}else{
			holderView = (HolderView) convertView.getTag();
		}
		if (mylist != null  && position < mylist.size()) {
			Voices vc=mylist.get(position);
			holderView.tk_NameTxt.setText(vc.getName());
			
			if (vcSelectId != vc.getId()) {
				holderView.editBtn.setVisibility(View.GONE);
				holderView.deleteBtn.setVisibility(View.GONE);
				holderView.tk_leftImg.setVisibility(View.VISIBLE);
				// getView writes the edit flag back into the bean. As a result, an item's flag
				// reflects the last time its row was drawn, and items never drawn keep their
				// previous value.
				vc.setEdit(0);
			}else{
				holderView.editBtn.setVisibility(View.VISIBLE);
				holderView.deleteBtn.setVisibility(View.VISIBLE);
				holderView.tk_leftImg.setVisibility(View.GONE);
				vc.setEdit(1);
			}
			// This step runs after the edit step and overrides its tk_leftImg setting. In choose
			// mode the left image is always hidden. Otherwise it is always shown, even on the
			// selected row where the edit step had hidden it.
			if (VoiceListActivity.voiceChoose) {
				holderView.tk_leftImg.setVisibility(View.GONE);
				// In choose mode, if FuyaoTixingAddActivity.vc is null, no row shows the check
				// image.
				if(FuyaoTixingAddActivity.vc != null && FuyaoTixingAddActivity.vc.getId() == vc.getId()){
					holderView.voiceOptionImg.setVisibility(View.VISIBLE);
				}else{
					holderView.voiceOptionImg.setVisibility(View.GONE);
				}
			}else{
				holderView.tk_leftImg.setVisibility(View.VISIBLE);
				holderView.voiceOptionImg.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	class HolderView {
		private ImageView tk_leftImg;
		private ImageView voiceOptionImg;
		private TextView tk_NameTxt;
		TextView editBtn;
		TextView deleteBtn;
	}

	
}
