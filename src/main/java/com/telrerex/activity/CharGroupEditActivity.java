/*
 * Group chat settings screen: it shows the group's members in a grid, and a manager can also
 * rename the group, invite or remove members and leave the group. onCreate reads the launching
 * intent in initMenu before building the views in initView. Group actions are not done here; they
 * are posted as messages to TelrerexActivity.m_msgHandle. Completion notices come back through the
 * static mHandler, which updates the grid and dismisses the shared wait dialog. Whether the name
 * changed is decided on exit and returned to the caller as the activity result.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.bean.Chat;
import com.telrerex.bean.common.CreatGroupBean;
import com.telrerex.db.TelrerexDB;
import com.telrerex.http.ImageDownload;
import com.telrerex.util.Loggers;
import com.telrerex.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

/*
 * 群聊设置
 * */
public class CharGroupEditActivity extends BaseActivity 
{

	private MyGridView gridView1;
	private Button m_delectButton; //删除自己并退出该群
	private EditText m_nameEditText; //修改名称
	private RelativeLayout m_clearGroupChatLayout; //清空聊天记录
	private LinearLayout ll_add_image;
	private gvadapter gva;
	/**
	 * Group member ids only, without the "-1" and "-2" tiles; ban and invite results edit this
	 * list and then rebuild li_ from it.
	 */
	private List<String> li;
	/**
	 * List shown by the grid: the members, then "-1" (add tile) and "-2" (minus tile) at the end
	 * when the user is a group manager.
	 */
	private List<String> li_;
	/**
	 * Member list for this group, taken from TelrerexActivity.m_GroupMap; stays null when the
	 * intent carries no group_id.
	 */
	private List<String> strfriendidlist;
	private String m_groupId;
	private String m_group_name;
	private boolean m_isGroupManager = false;
	/**
	 * Single wait dialog shared by the invite, ban and avatar-download flows; null means none is
	 * showing.
	 */
	private ProgressDialog m_TipsDialog = null;
	
	/**
	 *	群广播消息
	 * */
	public static final int notifyLeaveGroupOK = 22;
	public static final int notifyChangeGroupNameOK = 23;
	public static final int notifyBanFriendOK = 24;
	public static final int notifyJustInviteFriendAllOK = 25;
	public static final int notifyJustInviteOneFriendOK = 26;
	
	/**
	 * Static so that other components can post notify* codes here; it is replaced each time
	 * onCreate runs.
	 */
	public static MyHandler mHandler;
	
	/**
	 * Set by changeNameOk when a rename request was sent; the two exit paths read it to decide
	 * whether to return the new name, and onStart clears it.
	 */
	private boolean m_hasChangNme = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_group_edit);
		// initMenu must run before initView because it loads m_groupId, strfriendidlist,
		// m_isGroupManager and m_group_name from the intent; in the other order the grid would be
		// empty and the name field always read-only.
		initMenu();
		initView();
		mHandler = new MyHandler();
	}
	
	private void initView()
	{
		m_nameEditText = (EditText)findViewById(R.id.nameEditText);
		if(m_group_name!=null)
		{
			m_nameEditText.setText(m_group_name);
		}
		// Non-managers get a field that can't be focused or typed into, so their text always
		// equals m_group_name and changeNameOk sends nothing.
		if(!m_isGroupManager)
		{
			m_nameEditText.setKeyListener(null);
			m_nameEditText.setFocusable(false);
		}
		
		ll_add_image = (LinearLayout) findViewById(R.id.ll_add_image);
		gridView1 = (MyGridView) findViewById(R.id.gridView1);
		li = new ArrayList<String>();
		li_ = new ArrayList<String>();
		
		if(strfriendidlist!=null)
		{
			for (int i = 0; i < strfriendidlist.size(); i++) 
			{
				li.add(strfriendidlist.get(i));
			}
			li_.addAll(li);
		}
		if(m_isGroupManager)
		{
			li_.add("-1");
			li_.add("-2");
		}
		// The adapter keeps a reference to li_ itself, so the handler can clear and refill li_ and
		// then call notifyDataSetChanged to redraw.
		gva = new gvadapter(this, li_);
		gridView1.setAdapter(gva);
		gridView1.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		m_delectButton = (Button) findViewById(R.id.delectBtn);
		m_delectButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				new AlertDialog.Builder(CharGroupEditActivity.this)
				.setTitle("确认").setMessage("确定删除并退出该群吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog,int which) 
					{
						// Leaving is only requested here; the local cleanup and finish happen when
						// notifyLeaveGroupOK arrives in MyHandler.
						if(( TelrerexActivity.m_msgHandle != null)&&(m_groupId!= null))
						{
							TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.LEAVE_GROUP,m_groupId));
						}
					}
				}).setNegativeButton("否", null).show();
			}
		});
		
		m_clearGroupChatLayout = (RelativeLayout)findViewById(R.id.clearGroupChatLayout);
		m_clearGroupChatLayout.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				new AlertDialog.Builder(CharGroupEditActivity.this)
				.setTitle("确认").setMessage("确定清空聊天记录吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog,int which) 
					{
						if(ChatGroupActivity.mHandler!=null)
						{
							// Asks the open chat screen to clear its shown records, then
							// delectChat removes the stored chat and its recent-conversation
							// entry.
							ChatGroupActivity.mHandler.sendEmptyMessage(ChatGroupActivity.delete_record);
						}
						
						 Chat chatText = new Chat();
						 delectChat(chatText);
					}
				}).setNegativeButton("否", null).show();
			}
		});
	}
	
	
	private SharedPreferences cpPreferences;
	private void initMenu()
	{
		cpPreferences = getSharedPreferences("telrerex",MODE_PRIVATE);
		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// This top-left button follows the same steps as the back key in onKeyDown: send
				// any rename, return the new name if one was sent, then finish.
				changeNameOk();
				if(m_hasChangNme)
				{
					Intent i = new Intent();
					i.putExtra("request","hasChangNme");
					i.putExtra("newName", m_nameEditText.getText().toString());
					setResult(RESULT_OK,i);
				}
				CharGroupEditActivity.this.finish();
			}
		});
		
		ImageView topright = (ImageView) findViewById(R.id.toprightimg);
		topright.setVisibility(View.GONE);
		
		if(getIntent().hasExtra("group_id"))
		{
			m_groupId = getIntent().getStringExtra("group_id");
			strfriendidlist = TelrerexActivity.m_GroupMap.get(m_groupId);
			Loggers.e("CharGroupEditActivity", "m_groupId = "+m_groupId+" Values = "+strfriendidlist+"\n");
		}
		
		if(getIntent().hasExtra("group_isManager"))
		{
			m_isGroupManager = getIntent().getBooleanExtra("group_isManager",false);
			Loggers.e("CharGroupEditActivity", "m_isGroupManager = "+m_isGroupManager+"\n");
		}
		
		TextView toptxt = (TextView) findViewById(R.id.toptxt);
		if(getIntent().hasExtra("group_name"))
		{
			m_group_name = getIntent().getStringExtra("group_name");
			toptxt.setText(m_group_name);
			if(strfriendidlist!=null)
			{
				// The title shows the member count, e.g. a group named "Team" with three ids
				// becomes "Team(3)".
				toptxt.setText(m_group_name+"("+strfriendidlist.size()+")");
			}
			
		}
	}
	
	
	/**
	 * Fills the Chat with the group id and the logged-in phone so deleteChat can find this group's
	 * records. It then drops every entry for this group from FamliyActivity.mChatlist.
	 */
	public void delectChat(Chat ctObj) {
		if (zxdb == null) {
			zxdb = new TelrerexDB(CharGroupEditActivity.this);
		}
		// The list is changed while it is walked; after a removal, len and i both step back so the
		// element that moved into slot i is checked next. For entries [g, g, x] with group g, both
		// g entries are removed and x stays.
		long time = System.currentTimeMillis();
		ctObj.setCreateDate(time);
		ctObj.setChatPhone(m_groupId);
		ctObj.setSendUser(cpPreferences.getString("landed_phone", ""));
		ctObj.setUserName(cpPreferences.getString("landed_phone", ""));
		ctObj.setIsRead(1);
		
		zxdb.deleteChat(ctObj);//删除数据库中的聊天记录
		
		/**
		 * 删除通知最近绘话
		 */
		int len = FamliyActivity.mChatlist.size();
		for (int i = 0; i < len; i++) {
			if (FamliyActivity.mChatlist.get(i).getChatPhone()
					.equals(m_groupId)) {
				FamliyActivity.mChatlist.remove(i);
				len--;
				i--;
			}
		}

	}
	
	public void showWait()
	{
		// Returns without action while a dialog is already showing, so overlapping requests share
		// one dialog.
		if(m_TipsDialog==null)
		{
			m_TipsDialog = ProgressDialog.show(CharGroupEditActivity.this, "", "正在请求设置,请耐心等待...", true);
			m_TipsDialog.setCancelable(true);
		}
	}
	
	public void showWaitOK()
	{
		if(m_TipsDialog!=null)
		{
			m_TipsDialog.dismiss();
			// Clearing the field lets the next showWait create a fresh dialog.
			m_TipsDialog = null;
		}
	}
	
	/**
	 * A rename is sent only when all four checks pass: the user is a manager, the contact list is
	 * loaded, the text differs from the original name, and the text is not empty. For example,
	 * clearing the field or typing back the old name sends nothing and leaves m_hasChangNme false.
	 */
	public void changeNameOk()
	{
		if(m_isGroupManager)
		{
			if(TelrerexActivity.contactList != null)
			{
				if(!m_nameEditText.getText().toString().equals(m_group_name))
				{
					if(!"".equals(m_nameEditText.getText().toString()))
					{
						CreatGroupBean aCreatGroupBean = new CreatGroupBean();
						aCreatGroupBean.setGroupID(m_groupId);
						aCreatGroupBean.setGroupChangeName(m_nameEditText.getText().toString());
						Message msg1 = TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.NOTIFY_GROUP_NAME_CHANGE, 0, 0,aCreatGroupBean);
						TelrerexActivity.m_msgHandle.sendMessage(msg1);
						m_hasChangNme = true;
					}
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Each key event returns true, so only the back key has an effect here.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			changeNameOk();
			if(m_hasChangNme)
			{
				Intent i = new Intent();
				i.putExtra("request","hasChangNme");
				i.putExtra("newName", m_nameEditText.getText().toString());
				setResult(RESULT_OK,i);
			}
			this.finish();
		}
		return true;
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 16 is the one used by the add tile in gvadapter when it opens
		// ChatGroupAddActivity.
		if(requestCode == 16)
		{
			if(resultCode==RESULT_OK && data!=null )
			{
				String justSelectInvite = data.getStringExtra("requestselectFriendOK");
				if(justSelectInvite.equals("selectFriendOK"))
				{
					Loggers.e("ChatGroupEditActivity", "++++++++++selectFriendOK++++++++++");
					if(( TelrerexActivity.m_msgHandle != null)&&(m_groupId!=null)&&(!"".equals(m_groupId)))
					{
						Message msg1 = TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.JUST_INVITE_FRIEND_AFTER, 0, 0,m_groupId);
						TelrerexActivity.m_msgHandle.sendMessage(msg1);
						// This dialog stays open until MyHandler gets notifyJustInviteFriendAllOK;
						// members are added one by one through notifyJustInviteOneFriendOK.
						showWait();
					}
				}
			}
		}
	}
	
	
	private ImageDownload imgdown;
	private DownlodPicTask downlodPicTask;
	Bitmap meHeadBm;
	@Override
	protected void onStart() 
	{
		super.onStart();
		if(cpPreferences!=null)
		{
			//我的账号
			if(cpPreferences.getString("landed_phone", "")!=null)
			{
				if(TelrerexActivity.m_meInfo!=null)
				{
					String picUrl = TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.IconUrl);
					if(picUrl!=null&&!picUrl.equals(""))
					{
						// Loads the user's own avatar into meHeadBm in the background; getView
						// draws it on the user's own tile once it is set.
						downlodPicTask = new DownlodPicTask();
						downlodPicTask.execute(picUrl);
						showWait();
					}
				}
			}
		}
		// Each return to the screen starts with no pending rename, so an earlier rename is not
		// reported again.
		m_hasChangNme = false;
	}
	
	
	protected class DownlodPicTask extends AsyncTask<Object, Void, String> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... obj) 
		{
			if (obj != null) 
			{
				String imgURL = (String) obj[0];
				if ((imgURL != null) && (!"".equals(imgURL))) 
				{
					if (null == imgdown) 
					{
						imgdown = new ImageDownload();
					}
					// Runs on the worker thread; the result goes into the meHeadBm field, not into
					// the task's return value, which is always null.
					meHeadBm = imgdown.getBitMapFromUrl(imgURL, "");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			showWaitOK();
		}
		
	}
	
	/**
	 * Runs on the thread that created it in onCreate. It handles leave, ban and invite completions
	 * by updating li and li_ and then redrawing the grid.
	 */
	public class MyHandler extends Handler 
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			if(msg.what == notifyLeaveGroupOK)
			{
				Chat chatText = new Chat();
				// Removes the local chat data first; the caller then gets "quitOK" in the result
				// and this screen closes.
				delectChat(chatText);//删除自己保存的聊天记录
				
				Intent i = new Intent();
				i.putExtra("request","quitOK");
				setResult(RESULT_OK,i);
				CharGroupEditActivity.this.finish();
			}
			int what = msg.what;
			if(msg.what == notifyBanFriendOK)
			{
				showWaitOK();
				// m_banFriendID is the id saved when the ban was confirmed; it is cleared here so
				// a second notice changes nothing.
				if(m_banFriendID!=null)
				{
					li.remove(m_banFriendID);
					li_.clear();
					li_.addAll(li);
					// The plus and minus tiles are added again here without checking
					// m_isGroupManager; only managers get the remove button that starts a ban.
					li_.add("-1");
					li_.add("-2");
					gva.notifyDataSetChanged();
					m_banFriendID = null;
				}
			}
			if(msg.what == notifyJustInviteFriendAllOK)
			{
				showWaitOK();
			}
			if(msg.what == notifyJustInviteOneFriendOK)
			{
				String friendID = (String)msg.obj;
				if(friendID!=null)
				{
					// The contains check skips a member who is already listed, so a repeated
					// notice adds no duplicate tile.
					if(!li.contains(friendID))
					{
						li.add(friendID);
						li_.clear();
						li_.addAll(li);
						if(m_isGroupManager)
						{
							li_.add("-1");
							li_.add("-2");
						}
						gva.notifyDataSetChanged();
					}
				}
			}
			
		}
	}
	
	/**
	 * Builds one grid tile per entry of li_: the "-1" and "-2" entries become the add and minus
	 * tiles for managers, and every other entry is a member shown with an avatar and a name.
	 */
	class gvadapter extends BaseAdapter {

		private final Context context;
		private final List<String> liadapter;

		public gvadapter(Context context, List<String> list) {
			this.context = context;
			this.liadapter = list;
		}

		@Override
		public int getCount() {
			return liadapter.size();
		}

		@Override
		public Object getItem(int position) {
			return liadapter.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Loggers.e("getView", "++++++++++++++++++++++++++++" + position);
			
			// A new view is inflated for every position and convertView is never reused, so each
			// call sets every image and listener from scratch.
			View view = LayoutInflater.from(context).inflate(R.layout.gv_item,null);

			final ImageButton iv = (ImageButton) view.findViewById(R.id.imageView1);
			iv.setBackgroundResource(R.drawable.ic_launcher);
			final String idString= liadapter.get(position);
			if(idString!=null&&idString.equals("-1")&&m_isGroupManager)
			{
				iv.setBackgroundResource(0);
				final ImageButton ib = (ImageButton) view.findViewById(R.id.imageButton1);
				iv.setImageResource(R.drawable.addfriend);
				iv.setOnClickListener(new View.OnClickListener() //添加朋友
				{
					@Override
					public void onClick(View v) 
					{
						Intent intent = new Intent(CharGroupEditActivity.this,ChatGroupAddActivity.class);
						intent.putExtra("JustSelectInvite", "JustSelectInvite");
						startActivityForResult(intent,16);
					}
				});
				ib.setVisibility(View.GONE);
			}
			else if(idString!=null&&idString.equals("-2")&&m_isGroupManager)
			{
				final ImageButton ib = (ImageButton) view.findViewById(R.id.imageButton1);
				iv.setBackgroundResource(0);
				iv.setImageResource(R.drawable.jianhaofriend);
				iv.setOnClickListener(new View.OnClickListener() //减号：切换删除模式
				{
					@Override
					public void onClick(View v) 
					{

						// This flips the delete mode and redraws the grid, so each member tile
						// shows or hides its remove button.
						if (m_deleteMode)
						{
							m_deleteMode = false;
						} 
						else 
						{
							m_deleteMode = true;
						}
						Loggers.e("ChatListAdapter", "m_deleteMode = "+m_deleteMode);
						gva.notifyDataSetChanged();
					}
				});
				ib.setVisibility(View.GONE);
			}
			else
			{
				if((idString==null)||(!cpPreferences.getString("landed_phone", "").equals(idString)))
				{
					if(idString.contains("k"))
					{
						iv.setBackgroundResource(0);
						iv.setImageResource(R.drawable.kiki_2x);
					}
					else
					{
						iv.setBackgroundResource(0);
						iv.setImageResource(R.drawable.head60_2x);
					}
				}
				// FamliyActivity.contactlist entries are matched by "number". A "sort_key" of "-1"
				// gets the kiki image; otherwise "iconBm" is an index into FamliyActivity.bmList.
				for (ContentValues IContactsName : FamliyActivity.contactlist) 
				{
					if((idString!=null)&&(IContactsName.getAsString("number").equals(idString)))
					{
						Loggers.e("ChatListAdapter", "Chat iCHAT:FamliyActivity.mChatlist*********IContactsName.getAsString(number)="+IContactsName.getAsString("number")+"\nidString="+idString);
						
						if(IContactsName.getAsString("sort_key").equals("-1"))
						{
							iv.setBackgroundResource(0);
							iv.setImageResource(R.drawable.kiki_2x);
							continue;
						}
						else if (IContactsName.getAsInteger("iconBm") != null) 
						{
							iv.setBackgroundResource(0);
							Bitmap ChatUserAvatar = FamliyActivity.bmList.get(IContactsName.getAsInteger("iconBm"));
							iv.setImageBitmap(ChatUserAvatar);
						}
						else
						{
							iv.setBackgroundResource(0);
						}
					}
				}
				// mDeleteMode
				final ImageButton ib = (ImageButton) view.findViewById(R.id.imageButton1);
				// The remove button shows only when all three hold: delete mode is on, the user is
				// a manager, and the tile is not the user's own.
				if (m_deleteMode)
				{
					ib.setVisibility(View.VISIBLE);
				} 
				else 
				{
					ib.setVisibility(View.GONE);
				}
				
				if(!m_isGroupManager)
				{
					ib.setVisibility(View.GONE);
				}
				if(cpPreferences.getString("landed_phone", "").equals(idString))
				{
					ib.setVisibility(View.GONE);
				}
				
				ib.setOnClickListener(new View.OnClickListener() {//删除好友
							@Override
							public void onClick(View v) 
							{
								new AlertDialog.Builder(CharGroupEditActivity.this)
								.setTitle("确认").setMessage("确定需要删除该好友吗？")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog,int which) 
									{
										if(( TelrerexActivity.m_msgHandle != null)&&(m_groupId!= null)&&(!"".equals(m_groupId)))
										{
											CreatGroupBean aCreatGroupBean = new CreatGroupBean();
											aCreatGroupBean.setGroupID(m_groupId);
											aCreatGroupBean.setBanFriendID(idString);
											// Saved so that MyHandler knows which member to drop
											// when notifyBanFriendOK arrives.
											m_banFriendID = idString;
											Message msg1 = TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.NOTIFY_GROUP_BAN_FRIEND, 0, 0,aCreatGroupBean);
											TelrerexActivity.m_msgHandle.sendMessage(msg1);
											showWait();
										}
									}
								}).setNegativeButton("否", null).show();
							}
						});
			}

			TextView textView1 = (TextView) view.findViewById(R.id.textView1);
			if(idString.equals("-1")||idString.equals("-2"))//最后两个是“+ -”
			{
				textView1.setText("");
			}
			else
			{
				if(cpPreferences.getString("landed_phone", "").equals(idString))
				{
					textView1.setText("自己");
					// The user's own tile shows "自己" unless m_meInfo holds a non-empty name, and
					// it uses the downloaded avatar only when a name is present.
					if(TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.NAME)!=null&&!TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.NAME).equals(""))
					{
						textView1.setText(TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.NAME));
						if(meHeadBm!=null)
						{
							iv.setBackgroundResource(0);
							iv.setImageBitmap(meHeadBm);
						}
					}
					else
					{
						textView1.setText("自己");
					}
				}
				else 
				{
					if(idString!=null)
					{
						textView1.setText(idString);
						// On each contact whose number doesn't match, an id containing "k" is
						// labelled with its last six characters, e.g. "k12345678" becomes
						// "345678". A later match replaces this with the contact's name and
						// returns at once.
						for (int i = 0;i < TelrerexActivity.contactList.size(); i++) 
						{
							ContentValues cv = TelrerexActivity.contactList.get(i);
							if(idString.equals(cv.getAsString(TelrerexActivity.NUMBER)))
							{
								textView1.setText(cv.getAsString(TelrerexActivity.NAME));
								return view;
							}
							if(idString.contains("k"))
							{
								textView1.setText(idString.subSequence(idString.length()-6,idString.length()));
							}
						}
					}
				}
			}
			return view;
		}
	}
	
	TelrerexDB zxdb;
	/**
	 * Toggled by the minus tile; read by getView for every member tile.
	 */
	protected boolean m_deleteMode;
	protected String m_banFriendID;
}
