/*
 * Lets the user tick contacts from TelrerexActivity.contactList, either to create a named group
 * or, when started with a JustSelectInvite extra, just to hand the chosen numbers on for an
 * invite. initContact filters and sorts the contacts by sort_key, and ListAdapter builds a
 * first-letter index that the side MyLetterListView and a floating overlay use for jumping. Each
 * row tap toggles both sharedUses and mChecked. The OK text posts a CreatGroupBean to
 * TelrerexActivity.m_msgHandle under JUST_INVITE_FRIEND_BEFORE or CREAT_GROUP_MANAGER. In the
 * create case a wait dialog stays up until notifyGroupInviteAllOK or notifyGroupInviteSomeOK
 * reaches mHandler.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerex.R;
import com.telrerex.bean.common.CreatGroupBean;
import com.telrerex.bean.common.ShareUser;
import com.telrerex.view.MyLetterListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class ChatGroupAddActivity extends BaseActivity {


	private static final String IconUrl = "IconUrl";
	private static final String SORT_KEY = "sort_key";
	private static final String iconBm = "iconBm";
	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private ListView listview;

	private MyLetterListView letterListView;
	private TextView overlay;

	private WindowManager windowManager;

	private String[] sections;


	private HashMap<String, Integer> alphaIndexer;
	private BaseAdapter adapter;
	/**
	 * Parallel to list by index: mChecked[i] is true while the number of list.get(i) is in
	 * sharedUses; it is allocated only when list is non-empty.
	 */
	protected boolean[] mChecked;


	public  List<ContentValues> list;
	/**
	 * Selected numbers in tap order, at most one entry per number, since a second tap on a row
	 * removes it.
	 */
	private final List<ShareUser> sharedUses = new ArrayList<ShareUser>(); 


	public static final int notifyCreatGroupOK = 22;
	public static final int notifyGroupInviteAllOK = 23;
	public static final int notifyGroupInviteSomeOK = 24;
	
	public static MyHandler mHandler;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_contact);

		initMenu();
		this.initContact();
		mHandler = new MyHandler();
		// The flag is read only when OK is tapped, so setting it after initMenu is enough.
		if(this.getIntent().hasExtra("JustSelectInvite")){
			justSelectInviteNotCreateNew = true;
		}
	}

	private void initMenu() {

		// 返回键
		final ImageView topleftimg = (ImageView) this.findViewById(R.id.topleftimg);
		topleftimg.setImageResource(R.drawable.back_pres);
		topleftimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		TextView toptxt = (TextView) this.findViewById(R.id.toptxt);
		toptxt.setText("选择联系人");
		TextView RightTxtOK=(TextView) this.findViewById(R.id.textViewOK);
		RightTxtOK.setVisibility(View.VISIBLE);

		RightTxtOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(sharedUses!=null  && sharedUses.size()<1){
					Toast.makeText(ChatGroupAddActivity.this.getApplicationContext(), "请选择至少一个好友成员..." , Toast.LENGTH_SHORT).show();
				}else{
					// Invite mode skips the name prompt and the wait dialog: the selection is
					// posted and RESULT_OK with requestselectFriendOK is returned at once, without
					// waiting for a reply.
					if(justSelectInviteNotCreateNew==true){
						CreatGroupBean aCreatGroupBean= new CreatGroupBean();
						aCreatGroupBean.setGroupShareUser(sharedUses);
						if(TelrerexActivity.m_msgHandle!=null)
						{
							TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.JUST_INVITE_FRIEND_BEFORE, aCreatGroupBean));
						}	

						Intent intent = new Intent();
						intent.putExtra("requestselectFriendOK", "selectFriendOK");
						setResult(RESULT_OK, intent);
						finish();    
					}else{
						final EditText et = new EditText(ChatGroupAddActivity.this);
						et.setHint("群名称");      			
						new AlertDialog.Builder(ChatGroupAddActivity.this).setTitle("创建群").setView(et)
						.setPositiveButton("创建", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The name is sent as typed, empty text included; showWait then
								// opens the dialog that MyHandler closes when the result arrives.
								String  groupName =et.getText().toString();
								
								CreatGroupBean aCreatGroupBean=new CreatGroupBean();
								aCreatGroupBean.setGroupName(groupName);
								aCreatGroupBean.setGroupShareUser(sharedUses);
								if(TelrerexActivity.m_msgHandle!=null)
								{
									TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.CREAT_GROUP_MANAGER, aCreatGroupBean));
								}
								showWait();
							}
						}).setNegativeButton("取消", null).show();
					}
				}
			}
		});
	}

	public void initContact(){
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		listview = (ListView) findViewById(R.id.list_view);
		List<ContentValues>  allList= TelrerexActivity.contactList;
		list = new ArrayList<ContentValues>();
		for(ContentValues cv : allList){
			// Rows whose sort_key is "-2" and rows with either of these two numbers are kept out
			// of the selectable list.
			if(!"-2".equals(cv.get("sort_key")) && !"100000".equals(cv.get("number")) && !"13800000001".equals(cv.get("number"))){
				list.add(cv);
			}
		}
		// Sorting must come before ListAdapter is built, because its letter index stores positions
		// in this order. String.compareTo puts uppercase before lowercase, so keys "b", "A", "B"
		// end up as "A", "B", "b".
		Collections.sort(list, new Comparator<ContentValues>() {
			@Override
			public int compare(ContentValues lhs, ContentValues rhs) {
				Object lfin = lhs.get(SORT_KEY);
				Object rlt = rhs.get(SORT_KEY);
				// Entries without a key come first, together.
				if(lfin!=null &&rlt!=null){
					return lfin.toString().compareTo(rlt.toString());
				}else{
					return lfin == rlt ? 0 : (lfin == null ? -1 : 1);
				}

			}
		});
		// With no selectable contacts, neither adapter nor mChecked is created, so alphaIndexer
		// and sections stay null and no row can be tapped.
		if(list!=null  && list.size()>0){

			mChecked = new boolean[list.size()];
			adapter = new ListAdapter(this,list);
			listview.setAdapter(adapter);
		}


		letterListView = (MyLetterListView) findViewById(R.id.my_list_view);
		letterListView
		.setOnTouchingLetterChangedListener(new LetterListViewListener());


		initOverlay();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0,
					View arg1, int pos, long arg3) {
				// The number is the identity of a selection, so tapping a ticked row removes it
				// and mChecked flips in step.
				String phone = list.get(pos).getAsString(NUMBER);
				ShareUser existUser = null;
				for(ShareUser user : sharedUses){
					if(user.getShareUser().equals(phone)){
						existUser = user;
						break;
					}
				}
				if(existUser == null){
					ShareUser u = new ShareUser();
					u.setShareUser(phone);
					sharedUses.add(u);
				}else{
					sharedUses.remove(existUser);
				}
				mChecked[pos] = !mChecked[pos];
				adapter.notifyDataSetChanged();
			}
		});
	}

	private class LetterListViewListener implements
	MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s, float y, float x) {
			// no index exists while the contact list is empty
			final Integer position = alphaIndexer != null ? alphaIndexer.get(s) : null;

			// Every position stored in alphaIndexer also has its letter in sections, so the
			// overlay text is never null here.
			if (position != null) {
				listview.setSelection(position);
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onTouchingLetterEnd() {
			overlay.setVisibility(View.GONE);
		}

	}

	private void initOverlay() {

		overlay = (TextView) LayoutInflater.from(this).inflate(
				R.layout.overlay, null);
		// A 120 by 120 pixel window at x 100, y 0; the not-touchable and not-focusable flags let
		// touches and focus pass to the screen below.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(120, 120,
				100, 0, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// The overlay is added straight to the window manager, outside the layout, so onDestroy
		// has to remove it.
		windowManager.addView(overlay, lp);
	}

	private class ListAdapter extends BaseAdapter {

		private final List<ContentValues> list;




		private final LayoutInflater inflater;

		public ListAdapter(Context context, List<ContentValues> list) {
			inflater = LayoutInflater.from(context);
			this.list = list;

			// Records the first position of each letter run; sections holds that letter at the
			// run's first position and null elsewhere. Keys "Amy", "Ann", "Bob" give A→0, B→2 and
			// sections {"A", null, "B"}.
			alphaIndexer = new HashMap<String, Integer>();
			sections = new String[list.size()];

			for (int i = 0; i < list.size(); i++) {
				// 当前汉语拼音首字母
				String currentStr = getAlpha(list.get(i).getAsString(SORT_KEY));
				// 上一个汉语拼音首字母，如果不存在为" "
				String previewStr = (i - 1) >= 0 ? getAlpha(list.get(i - 1).getAsString(SORT_KEY)) : " ";
				// getAlpha never returns " ", so row 0 always starts a run.
				if (!previewStr.equals(currentStr)) {
					String name = getAlpha(list.get(i).getAsString(SORT_KEY));
					alphaIndexer.put(name, i);
					sections[i] = name;
				}
			}

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_check, null);
				holder = new ViewHolder();
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.number = (TextView) convertView.findViewById(R.id.number);
				holder.contactImg = (ImageView) convertView.findViewById(R.id.imageView);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxShare);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ContentValues cv = list.get(position);
			holder.name.setText(cv.getAsString(NAME));
			holder.number.setText(cv.getAsString(NUMBER));

			// 当前汉语拼音首字母
			String currentStr = getAlpha(list.get(position).getAsString(SORT_KEY));
			// 上一个汉语拼音首字母，如果不存在为" "
			String previewStr = (position - 1) >= 0 ? getAlpha(list.get(position - 1).getAsString(SORT_KEY)) : " ";

			holder.checkBox.setTag(position);
			// Set on every bind because a recycled row keeps the checked state of the row it last
			// showed.
			holder.checkBox.setChecked(mChecked[position]);

			// The letter header appears only on the first row of a run, by the same comparison the
			// index uses.
			if (!previewStr.equals(currentStr)) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(currentStr);
			} else {
				holder.alpha.setVisibility(View.GONE);
			}
			// The cached bitmap at index iconBm in FamliyActivity.bmList is used only when IconUrl
			// is set and the index is in range with a non-null entry; otherwise a drawable is
			// chosen by sort_key.
			if(cv.getAsString(IconUrl)!=null && FamliyActivity.bmList !=null&&cv.getAsInteger(iconBm) !=null&&cv.getAsInteger(iconBm)< FamliyActivity.bmList.size() && FamliyActivity.bmList.get(cv.getAsInteger(iconBm))!=null){
				holder.contactImg.setImageBitmap(FamliyActivity.bmList.get(cv.getAsInteger(iconBm)));
			}else{
				if("-1".equals(cv.getAsString(SORT_KEY))){
					holder.contactImg.setImageResource(R.drawable.kiki_2x);
				}else if("-2".equals(cv.getAsString(SORT_KEY))){
					holder.contactImg.setImageResource(R.drawable.zhangjia_2x);
				}else{
					holder.contactImg.setImageResource(R.drawable.head60_2x);
				}
			}
			return convertView;
		}

		private class ViewHolder {
			TextView alpha;
			TextView name;
			TextView number;
			ImageView contactImg;
			CheckBox checkBox;
		}

	}


	/**
	 * Maps a sort key to its upper-cased first character when that is a Latin letter, and to "#"
	 * otherwise; " zoe" gives "Z", while null, blank and "9ab" all give "#".
	 */
	private String getAlpha(String str) {
		if (str == null) {
			return "#";
		}

		if (str.trim().length() == 0) {
			return "#";
		}

		char c = str.trim().substring(0, 1).charAt(0);
		// 正则表达式，判断首字母是否是英文字母
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(c + "").matches()) {
			return (c + "").toUpperCase();
		} else {
			return "#";
		}
	}

	@Override
	protected void onDestroy() {
		// windowManager is assigned in initContact, just before initOverlay adds the overlay, so a
		// non-null manager means the view was added.
		if (windowManager != null) {
			windowManager.removeView(overlay);
		}
		super.onDestroy();
	}

	private ProgressDialog m_TipsDialog=null;
	public void showWait()
	{

		if(m_TipsDialog==null)
		{
			m_TipsDialog = ProgressDialog.show(ChatGroupAddActivity.this, "", "正在请求设置,请耐心等待...", true);
			m_TipsDialog.setCancelable(true);
		}
	}
	public void showWaitOK()
	{
		if(m_TipsDialog!=null)
		{
			m_TipsDialog.dismiss();
			m_TipsDialog=null;
		}
	}

	public class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			// On full success, FamliyActivity's handler, if present, is sent notifyContactList and
			// this screen closes; partial success only closes the wait dialog and leaves the
			// selection open.
			if(msg.what==notifyGroupInviteAllOK)
			{
				Toast.makeText(ChatGroupAddActivity.this.getApplicationContext(), "成功创建了一个群..." , Toast.LENGTH_SHORT).show();
				showWaitOK();
				if(FamliyActivity.mHandler!=null)
				FamliyActivity.mHandler.sendEmptyMessage(FamliyActivity.notifyContactList);
				finish();
			}

			if(msg.what==notifyGroupInviteSomeOK)
			{
				Toast.makeText(ChatGroupAddActivity.this.getApplicationContext(), "并非所有好友添加成功，可到群设置里面手动添加..." , Toast.LENGTH_SHORT).show();
				showWaitOK();
			}


		}


	}
	/**
	 * True when onCreate found the JustSelectInvite extra; OK then hands back the selection
	 * instead of creating a group.
	 */
	boolean  justSelectInviteNotCreateNew=false;
}
