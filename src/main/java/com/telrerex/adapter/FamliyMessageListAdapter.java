/*
 * Shows Chat records as message rows with an avatar, a display name, a preview, a time and an
 * unread marker. Names and icon URLs come from the static FamliyActivity.contactlist, matched by
 * phone number. When a chat has not yet been through a download, getView starts a DownlodPicTask.
 * The task fetches the icon in the background, stores the bitmap on the Chat and marks the chat as
 * done. It then hands the same list back to notifyDataChanged, so the row is bound again with the
 * bitmap.
 */
package com.telrerex.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branerel.common.util.DateUtil;
import com.telrerex.R;
import com.telrerex.activity.FamliyActivity;
import com.telrerex.activity.TelrerexActivity;
import com.telrerex.bean.Chat;
import com.telrerex.http.ImageDownload;
import com.telrerex.util.Loggers;

import java.util.ArrayList;
import java.util.Date;

public class FamliyMessageListAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private ArrayList<Chat> mylist;

	private final Context context;

	private HolderView holderView;
	/**
	 * Holds the task started last. Each bind of a chat not yet marked as downloaded starts a new
	 * task.
	 */
	private DownlodPicTask downlodPicTask;
	/**
	 * Created lazily by whichever background task first needs it, then reused by later tasks.
	 */
	private ImageDownload imgdown;

	public FamliyMessageListAdapter(Context con, ArrayList<Chat> list) {
		this.mInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mylist = list;
		this.context = con;
	}

	public void notifyDataChanged(ArrayList<Chat> list) {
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
		Loggers.e("getview", "getView+FamliyMessageListAdapter++++++++++++++++++++++" + position);
		if (convertView == null) {
			holderView = new HolderView();
			convertView = mInflater.inflate(R.layout.famliy_message_listitem, parent, false);
			holderView.reciveNewImg = (ImageView) convertView.findViewById(R.id.reciveNewImg);
			holderView.tk_leftImg = (ImageView) convertView.findViewById(R.id.tk_leftImg);
			holderView.tk_NameTxt = (TextView) convertView.findViewById(R.id.tk_NameTxt);
			holderView.tk_contentTxt = (TextView) convertView.findViewById(R.id.tk_contentTxt);
			holderView.tk_dateTxt = (TextView) convertView.findViewById(R.id.tk_dateTxt);
			convertView.setTag(holderView);
		} else {
			holderView = (HolderView) convertView.getTag();
		}
		if (mylist != null && position < mylist.size()) {
			Chat ct = mylist.get(position);
			
			
			String PhoneNumberString = ct.getChatPhone();
			// This loop runs before the download check so that the task sees the icon URL. If
			// several contacts share the number, the last one whose sort key is not "-2" sets the
			// URL.
			for(ContentValues IContactsName : FamliyActivity.contactlist){
				if(IContactsName.getAsString("number").equals(PhoneNumberString)){
					if(!IContactsName.getAsString(TelrerexActivity.SORT_KEY).equals("-2")){
						ct.setChatIconUrl(IContactsName.getAsString("IconUrl"));
					}
				}
			}
			
			
			// The task sets this flag whether or not a URL existed, so a chat with no icon URL is
			// tried only once.
			if (!ct.isHas_downloadBm()) {
				downlodPicTask = new DownlodPicTask();
				downlodPicTask.execute(ct);
			}
			// Until a bitmap exists, a drawable stands in for it. A number containing "k" gets
			// kiki_2x. Any other number that is found in contactlist gets zhangjia_2x, and one
			// that is not found gets head60_2x.
			if (ct.getBm() == null) {
				boolean isGroup = false;
				 for(ContentValues IContactsName : FamliyActivity.contactlist){
					 if(IContactsName.getAsString(TelrerexActivity.NUMBER).equals(ct.getChatPhone())){
						 isGroup= true;
					 }
				 } 
				 if(isGroup){
					if(PhoneNumberString.contains("k")){
						holderView.tk_leftImg.setImageResource(R.drawable.kiki_2x);
					}
					else{
						holderView.tk_leftImg.setImageResource(R.drawable.zhangjia_2x);
					}
				 }
				 else{
					 if(PhoneNumberString.contains("k")){
							holderView.tk_leftImg.setImageResource(R.drawable.kiki_2x);
						}
						else{
							holderView.tk_leftImg.setImageResource(R.drawable.head60_2x);
						}
				 }
			} else {
				holderView.tk_leftImg.setImageBitmap(ct.getBm());
			}
			// The chat's own user name is set first. The loop below replaces it with the contact
			// name when a number matches, ignoring case, and the last match wins.
			holderView.tk_NameTxt.setText(ct.getChatUser());
			for (ContentValues IContactsName : FamliyActivity.contactlist) {
				if (IContactsName.getAsString("number").equalsIgnoreCase(ct.getChatPhone())) {
					holderView.tk_NameTxt.setText(IContactsName.getAsString("name"));
				}
			}
			// Type 1 shows the message text, while types 2 and 3 show fixed labels for voice and
			// picture messages. Any other type leaves the preview text from the row's previous
			// binding.
			if (ct.getType() == 1) {
				holderView.tk_contentTxt.setText(ct.getContent());
			} else if (ct.getType() == 2) {
				holderView.tk_contentTxt.setText("|语音留言|");
			} else if (ct.getType() == 3) {
				holderView.tk_contentTxt.setText("|图片|");
			}

			// An isRead of 0 shows the unread marker, and any other value hides it.
			if (ct.getIsRead() == 0) {
				holderView.reciveNewImg.setVisibility(View.VISIBLE);
			} else {
				holderView.reciveNewImg.setVisibility(View.GONE);
			}
			// getCreateDate is passed to Date as milliseconds since the epoch.
			holderView.tk_dateTxt.setText(DateUtil.formatDatetime(new Date(ct.getCreateDate())));
		}
		return convertView;
	}

	class HolderView {
		private ImageView reciveNewImg;
		private ImageView tk_leftImg;
		private TextView tk_NameTxt;
		private TextView tk_contentTxt;
		private TextView tk_dateTxt;
	}

	protected class DownlodPicTask extends AsyncTask<Object, Void, String> {
		Bitmap bitmap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... obj) {
			if (obj != null) {
				Chat ct = (Chat) obj[0];
				// A download happens only for a non-empty icon URL and only if the chat has no
				// bitmap yet.
				if (ct.getChatIconUrl() != null && !"".equals(ct.getChatIconUrl())) {
					if (imgdown == null) {
						imgdown = new ImageDownload();
					}
					if (ct.getBm() == null) {
						bitmap = imgdown.getBitMapFromUrl(ct.getChatIconUrl(), "");
						ct.setBm(bitmap);
					}
				}
				// The chat is marked in every case, so later binds of its row start no new task.
				ct.setHas_downloadBm(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the main thread. Passing the current list back makes getView bind the rows
			// again and pick up the stored bitmap.
			notifyDataChanged(mylist);
		}
	}

}
