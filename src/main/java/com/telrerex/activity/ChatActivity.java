/*
 * Shows and sends one-to-one chat messages with the number passed as phone_num. GetListTask loads
 * the history from TelrerexDB. Each new text, voice clip or picture is built as a Chat, filled in
 * by insertChat, stored, added to mlist and handed to TelrerexActivity.m_msgHandle for delivery.
 * Every UI update goes through the static mHandler, which other screens also use to push received
 * messages, deletions, shake events and login results. A picture is sent through a chain of
 * activity results: 101 camera then 102 crop, or 100 gallery pick with crop.
 */
package com.telrerex.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerex.R;
import com.telrerex.adapter.ChatListAdapter;
import com.telrerex.bean.Chat;
import com.telrerex.bean.Customer;
import com.telrerex.db.TelrerexDB;
import com.telrerex.util.Loggers;
import com.telrerex.view.AudioRecorder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 单人聊天界面（群聊见ChatGroupActivity）：文字、语音、图片，
 * 发送经TelrerexActivity.m_msgHandle的消息32，收到的消息由TelrerexActivity以33送到mHandler。
 */
@SuppressLint("HandlerLeak")
public class ChatActivity extends BaseActivity
{
	// 共享数据
	public static boolean isOnActivity=false;
	/**
	 * Filled from display metrics in initView; static, so other classes can read them.
	 */
	public static int screenW, screenH;
	/**
	 * Replaced on each initView, so senders elsewhere reach the most recently created chat screen.
	 */
	public static MyHandler mHandler;

	public final static int chat_send_text=32;
	public final static int chat_recive_text=33;
	// 摇动手机（TelrerexActivity的加速度监听）
	public final static int shake_phone=36;
	// 收到文件后TelrerexActivity发出
	public final static int notify_file_recive=37;
	/**
	 * Its obj is the deleted number, compared against this conversation.
	 */
	public final static int MSG_DELETE=1000;
	public static final int NOTIFY_AUDIO_TRACKERPALYER_DESTROY=63;

	/**
	 * notifyAdapter refreshes the list in place; notifyAdapter_Bottom also scrolls to the last
	 * message.
	 */
	public final int notifyAdapter=21;
	public final int notifyAdapter_Bottom=22;
	public final int change_toSend=51;
	public final int hidden_sendVoiceLayout=52;

	private ProgressBar top_progressBar;
	private ChatListAdapter mAdapter;
	/**
	 * mlist is the displayed list and is replaced when history finishes loading. mlist_copy is
	 * filled on the background thread so the displayed list is not touched off the UI thread.
	 */
	ArrayList<Chat> mlist;
	ArrayList<Chat> mlist_copy;
	private ListView mListView;
	private TextView toptxt;
	EditText messageEditText;
	Button toVoiceBtn;
	RelativeLayout voiceLayout;
	ImageView voiceImg,picImg;
	ImageView recordingImg;
	TextView recordingTxt;
	/**
	 * Query template for this conversation; insertChat also copies its icon URL.
	 */
	Chat ctObj;
	TelrerexDB zxdb;
	/**
	 * tempFile is the camera output and also the crop output; sdcardTempFile receives the gallery
	 * crop.
	 */
	File tempFile;
	File sdcardTempFile;
	/**
	 * Name given to the recorder on touch-down and sent as the voice message content.
	 */
	String audioFilename;
	/**
	 * Touch-down point, used to tell a release from an upward cancel swipe.
	 */
	float m_voiceX,m_voiceY;
	private SharedPreferences cpPreferences;
	/**
	 * Null whenever no wait dialog is showing.
	 */
	private ProgressDialog m_TipsDialog=null;
	private GetListTask getListTask;
	// 对方的号码
	public String number = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat);

		number = getIntent().getStringExtra("phone_num");
		// Without a number there is no conversation to show.
		if(number==null){
			finish();
			return;
		}

		initMenu();
		initView();
		// Turns off BaseActivity's relogin request, because this class's onResume sends its own
		// request and shows its own dialog.
		SetReloginFlag(true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// 主界面已注销时请它重新登陆，等待框在消息25时关闭
		if(TelrerexActivity.m_bLoginOut && TelrerexActivity.m_msgHandle!=null)
		{
			// Sends "0" instead of the "1" BaseActivity sends, so this screen shows the wait
			// dialog itself and closes it on NOTIFY_LOGIN_SUCCESS.
			TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.NOTIFY_CHECK_LOGIN, "0"));
			// Repeated resumes while logged out reuse the one open dialog.
			if(m_TipsDialog==null)
			{
				m_TipsDialog = ProgressDialog.show(this, "", "马上就好...", true);
				m_TipsDialog.setCancelable(true);
			}
		}
	}

	private void initMenu()
	{
		top_progressBar = (ProgressBar) findViewById(R.id.top_progressBar);
		cpPreferences = getSharedPreferences("telrerex", MODE_PRIVATE);
		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		toptxt=(TextView) findViewById(R.id.toptxt);
		// The intent's phone_name is only a first title; setContactName may replace it.
		toptxt.setText(getIntent().getStringExtra("phone_name"));
		setContactName();
		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setImageResource(R.drawable.man_2x);
		toprightimg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent=new Intent(ChatActivity.this,ChatFriendEditActivity.class);
				intent.putExtra("phone_num", number);
				intent.putExtra("phone_name", toptxt.getText().toString());
				// 请求码6：改名成功(editFriendOK)后刷新标题
				startActivityForResult(intent, 6);
			}
		});
	}

	/**
	 * 标题用联系人列表里该号码的名字
	 */
	private void setContactName()
	{
		// Every entry is checked, so the last matching contact with a non-null name sets the
		// title.
		for(ContentValues IContactsName:FamliyActivity.contactlist){
			if(number.equals(IContactsName.getAsString(TelrerexActivity.NUMBER))
					&& IContactsName.getAsString(TelrerexActivity.NAME)!=null){
				toptxt.setText(IContactsName.getAsString(TelrerexActivity.NAME));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode==6)
		{
			// Only a result carrying editFriendOK refreshes the title; cancelling the edit screen
			// changes nothing.
			if(resultCode==RESULT_OK&&intent!=null&&"editFriendOK".equals(intent.getStringExtra("editFriendOK")))
			{
				setContactName();
			}
		}
		// 100: 相册选图并裁剪到sdcardTempFile；101: 拍照后裁剪；102: 裁剪结果写回tempFile
		if (requestCode == 100)
		{
			// The gallery result uses the file chosen in initSendPic; the image is decoded from it
			// and sent as a type 3 message with its path as content.
			if(resultCode==RESULT_OK&&sdcardTempFile!=null)
			{
				Bitmap bmp = BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
				Chat chatText = new Chat();
				chatText.setType(3);
				chatText.setPicLocal(sdcardTempFile.getAbsolutePath());
				chatText.setBm(bmp);
				chatText.setContent(chatText.getPicLocal());
				insertChat(chatText);
			}
		}
		else if (requestCode == 101)
		{
			if(resultCode==RESULT_OK)
			{
				// The camera photo is cropped into the same tempFile, and the media scan broadcast
				// makes the photo visible to gallery apps.
				startPhotoZoom(Uri.fromFile(tempFile));
				Intent media = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				media.setData(Uri.fromFile(tempFile));
				sendBroadcast(media);
			}
		}
		else if (requestCode == 102)
		{
			// The intent is null when the crop screen returns nothing, and then no message is
			// sent.
			if (intent != null)
			{
				sentPicToNext(intent);
			}
		}
	}

	private void initView()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;
		screenH = dm.heightPixels;

		// Created before GetListTask starts and before any listener can post to it.
		mHandler = new MyHandler();

		mlist = new ArrayList<Chat>();
		mListView=(ListView) findViewById(R.id.chatListView);
		// The adapter gets the logged-in phone and the partner's icon URL along with the shared
		// list.
		mAdapter=new ChatListAdapter(this,mlist,cpPreferences.getString("landed_phone", ""),getIntent().getStringExtra("IconUrl"));
		mListView.setAdapter(mAdapter);

		// 查询条件：对方号码，本人为发送者
		ctObj=new Chat();
		// Loading the history marks it read through this object, so it carries the partner's
		// number and the own phone as sender.
		ctObj.setIsRead(1);
		ctObj.setChatUser(number);
		ctObj.setChatPhone(number);
		ctObj.setChatIconUrl(getIntent().getStringExtra("IconUrl"));
		ctObj.setSendUser(cpPreferences.getString("landed_phone", ""));
		ctObj.setUserName(cpPreferences.getString("landed_phone", ""));

		toVoiceBtn=(Button) findViewById(R.id.toVoiceBtn);
		messageEditText=(EditText) findViewById(R.id.messageEditText);
		messageEditText.clearFocus();
		voiceImg=(ImageView) findViewById(R.id.voiceImg);
		voiceImg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Switches between voice mode (the hold-to-talk button) and keyboard mode (the
				// text box), swapping the icon to match.
				if(toVoiceBtn.getVisibility()==View.VISIBLE)
				{
					toVoiceBtn.setVisibility(View.GONE);
					messageEditText.setVisibility(View.VISIBLE);
					voiceImg.setImageResource(R.drawable.yuyinc_2x);
				}
				else
				{
					toVoiceBtn.setVisibility(View.VISIBLE);
					toVoiceBtn.setText("按住说话");
					messageEditText.setVisibility(View.GONE);
					voiceImg.setImageResource(R.drawable.keyboard_pres);
				}
			}
		});
		picImg=(ImageView) findViewById(R.id.picImg);
		picImg.setTag("sendPic");
		picImg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// "sendPic": 选图片；否则发送输入的文字
				if("sendPic".equals(picImg.getTag().toString()))
				{
					initSendPic();
				}
				else
				{
					Chat chatText=new Chat();
					chatText.setType(1);
					// Trimmed text is sent; the button is in send mode only after the trimmed text
					// became non-empty.
					chatText.setContent(messageEditText.getText().toString().trim());
					insertChat(chatText);
				}
			}
		});
		recordingTxt=(TextView) findViewById(R.id.recordingTxt);
		recordingImg=(ImageView) findViewById(R.id.recordingImg);
		voiceLayout=(RelativeLayout) findViewById(R.id.voiceLayout);
		// Long press only shows the recording overlay; recording itself starts on ACTION_DOWN in
		// the touch listener.
		toVoiceBtn.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				voiceLayout.setVisibility(View.VISIBLE);
				recordingTxt.setText("手指向上滑，取消发送");
				recordingImg.setImageResource(R.drawable.mic_2x);
				return true;
			}
		});
		toVoiceBtn.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					toVoiceBtn.setText("松开结束");
					// The name combines "zx" with the current milliseconds, so each press records
					// to a new file.
					audioFilename = "zx"+System.currentTimeMillis();
					AudioRecorder.getInstance().setAudioRecorder_FileName(audioFilename);
					AudioRecorder.getInstance().Set_recordMode(2);
					AudioRecorder.getInstance().StartRecord();
					m_voiceX=event.getX();
					m_voiceY=event.getY();
				}
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					float moveY = event.getY();
					toVoiceBtn.setText("按住说话");
					AudioRecorder.getInstance().StopRecord();
					// 上下滑动不超过30像素才发送
					if(Math.abs(moveY-m_voiceY)<30){
						toVoiceBtn.setVisibility(View.GONE);
						messageEditText.setVisibility(View.VISIBLE);
						voiceImg.setImageResource(R.drawable.yuyinc_2x);
						voiceLayout.setVisibility(View.GONE);

						Chat chatText=new Chat();
						chatText.setType(2);
						chatText.setContent(audioFilename);
						insertChat(chatText);
					}else{
						mHandler.sendEmptyMessageDelayed(hidden_sendVoiceLayout, 1000);
						voiceLayout.setVisibility(View.VISIBLE);
						recordingTxt.setText("松开手指，取消发送");
						recordingImg.setImageResource(R.drawable.chanchu_2x);
						Toast.makeText(ChatActivity.this, "松开手指，取消发送", Toast.LENGTH_SHORT).show();
					}
				}
				// Returning false leaves the event to the button, so its long-click detection
				// still runs.
				return false;
			}
		});
		messageEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void afterTextChanged(Editable s)
			{
				// 有文字时图片按钮变为发送按钮
				if(!"".equals(messageEditText.getText().toString().trim()))
				{
					// Goes through the handler to set send mode; clearing the text restores
					// picture mode directly below.
					mHandler.sendEmptyMessage(change_toSend);
				}
				else
				{
					picImg.setTag("sendPic");
					picImg.setImageResource(R.drawable.picpres);
				}
			}
		});

		// History loads in the background while the empty list is already on screen.
		getListTask = new GetListTask();
		getListTask.execute();
	}

	private void initSendPic()
	{
		String[] items = { "拍照", "本地相册" };
		new AlertDialog.Builder(this).setTitle("图片")
				.setItems(items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int position)
					{
						if (position == 0)
						{
							// The camera writes its full photo to tempFile; result 101 then starts
							// the crop.
							tempFile = new File(Customer.LOCAL_sound_PATH,getPhotoFileName());
							Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
							startActivityForResult(cameraintent, 101);
						}
						else
						{
							sdcardTempFile = new File(Customer.LOCAL_sound_PATH,getPhotoFileName());
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							// The gallery pick asks for a 1:1 crop of 360x360 written to
							// sdcardTempFile.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdcardTempFile));
							intent.putExtra("crop", "true");
							intent.putExtra("aspectX", 1);
							intent.putExtra("aspectY", 1);
							intent.putExtra("outputX", 360);
							intent.putExtra("outputY", 360);
							intent.putExtra("jpeg-quality", 85);
							startActivityForResult(intent, 100);
						}
					}
		}).setPositiveButton("取消", null).show();
	}

	private String getPhotoFileName()
	{
		Date date=new Date(System.currentTimeMillis());
		// Gives names like IMG_yyyyMMdd_HHmmss.jpg, which are unique only to the second.
		SimpleDateFormat dateFormat=new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date)+".jpg";
	}

	private void startPhotoZoom(Uri uri)
	{
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// The cropped image overwrites tempFile, which sentPicToNext then decodes.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 360);
		intent.putExtra("outputY", 360);
		intent.putExtra("jpeg-quality", 85);
		startActivityForResult(intent, 102);
	}

	private void sentPicToNext(Intent picdata)
	{
		// Proceeds only when the crop result has extras; the bitmap itself is read from tempFile.
		if (picdata.getExtras() != null)
		{
			Bitmap bmp = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
			Chat chatText=new Chat();
			chatText.setType(3);
			chatText.setPicLocal(tempFile.getAbsolutePath());
			chatText.setBm(bmp);
			chatText.setContent(chatText.getPicLocal());
			insertChat(chatText);
		}
	}

	/**
	 * 保存并发送一条消息：本人为发送者，对方号码为chatPhone（无groupName，TelrerexActivity据此单发）。
	 */
	private void insertChat(Chat chat)
	{
		// The database helper is created on first use, here or in GetListTask.
		if(zxdb==null)zxdb = new TelrerexDB(ChatActivity.this);

		// Callers set only type and content; sender, recipient, time and read state are filled in
		// here.
		chat.setCreateDate(System.currentTimeMillis());
		chat.setChatUser(number);
		chat.setChatPhone(number);
		chat.setChatIconUrl(ctObj.getChatIconUrl());
		chat.setSendUser(cpPreferences.getString("landed_phone", ""));
		chat.setUserName(cpPreferences.getString("landed_phone", ""));
		chat.setIsRead(1);

		zxdb.addChat(chat);
		// Clearing the box fires afterTextChanged, which returns the button to picture mode.
		messageEditText.setText("");
		mlist.add(chat);
		Loggers.e("chat--insertChat-", chat.getContent()+"="+chat.getType());

		// With no main-screen handler the message is stored and shown locally but not passed on.
		if(TelrerexActivity.m_msgHandle!=null){
			TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(chat_send_text, chat));
		}

		mHandler.sendEmptyMessage(notifyAdapter_Bottom);
	}

	protected class GetListTask extends AsyncTask<Object, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			top_progressBar.setVisibility(View.VISIBLE);
			// A fresh list on each run keeps rows from an earlier load out of the new one.
			mlist_copy = new ArrayList<Chat>();
		}
		@Override
		protected String doInBackground(Object... prevID)
		{
			if(zxdb==null)zxdb = new TelrerexDB(ChatActivity.this);
			Cursor c = zxdb.selectChatByChatUser(ctObj);//查询与此人的chat记录
			if(c!=null)
			{
				while (c.moveToNext())
				{
					Chat ct=new Chat();
					// Columns are looked up by name on each row.
					ct.setSendUser(c.getString(c.getColumnIndex("sendUser")));
					ct.setChatUser(c.getString(c.getColumnIndex("chatUser")));
					ct.setChatPhone(c.getString(c.getColumnIndex("chatPhone")));
					ct.setChatIconUrl(c.getString(c.getColumnIndex("chatIconUrl")));
					ct.setUserName(c.getString(c.getColumnIndex("userName")));
					ct.setType(c.getInt(c.getColumnIndex("type")));
					ct.setContent(c.getString(c.getColumnIndex("content")));
					ct.setCreateDate(c.getLong(c.getColumnIndex("createDate")));
					mlist_copy.add(ct);
				}
				c.close();
			}
			// 进入界面即标记为已读
			zxdb.updateChat_IsRead(ctObj);
			return null;
		}
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// A new list object replaces the old one, and notifyDataChanged hands it to the
			// adapter.
			mlist = new ArrayList<Chat>();
			mlist.addAll(mlist_copy);
			mHandler.sendEmptyMessage(notifyAdapter_Bottom);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 离开界面时停止播放语音
		if(TelrerexActivity.m_msgHandle!=null){
			// Asks the main screen to stop voice playback when this screen is left.
			TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(NOTIFY_AUDIO_TRACKERPALYER_DESTROY, null));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// True only between onStart and onStop, so a shake clears the list only while the chat is
		// visible.
		isOnActivity=true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isOnActivity=false;
	}

	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// 会话或好友被删除：删除的是当前聊天对象则关闭界面
			if(msg.what==MSG_DELETE){
				// Compares the deleted number carried in obj with this conversation's number.
				if(number.equals(msg.obj)){
					finish();
				}
			}
			if(msg.what==notifyAdapter_Bottom)
			{
				top_progressBar.setVisibility(View.GONE);
				// The current mlist is passed each time because loading history replaces the list
				// object.
				mAdapter.notifyDataChanged(mlist);
				if(mAdapter.getCount()>0)
					mListView.setSelection(mAdapter.getCount()-1);
			}
			if(msg.what==notifyAdapter||msg.what==notify_file_recive)
			{
				top_progressBar.setVisibility(View.GONE);
				mAdapter.notifyDataChanged(mlist);
			}
			if(msg.what==change_toSend)
			{
				picImg.setTag("sendText");
				picImg.setImageResource(R.drawable.send_pres);
			}
			if(msg.what==chat_send_text)
			{
				// 发送结果（isUpload）已由TelrerexActivity写入数据库，这里刷新显示
				mAdapter.notifyDataChanged(mlist);
				// Also asks FamliyActivity to refresh its message list, if that screen's handler
				// exists.
				if(FamliyActivity.mHandler!=null)FamliyActivity.mHandler.sendEmptyMessage(FamliyActivity.notifyMessageList);
			}
			if(msg.what==chat_recive_text)
			{
				Chat ct=(Chat) msg.obj;
				// 只显示与当前聊天对象的消息
				if(ct.getGroupName()==null&&number.equals(ct.getChatPhone()))
				{
					mlist.add(ct);
					mHandler.sendEmptyMessage(notifyAdapter_Bottom);
				}
			}
			if(msg.what==shake_phone)
			{
				// 摇一摇清屏：只清空显示，记录仍在数据库
				if(isOnActivity){
					// Only the displayed list is cleared; the stored history stays in the
					// database.
					mlist.clear();
					mHandler.sendEmptyMessage(notifyAdapter);
				}
			}
			if(msg.what==hidden_sendVoiceLayout)
			{
				voiceLayout.setVisibility(View.GONE);
			}
			if(msg.what==TelrerexActivity.NOTIFY_LOGIN_SUCCESS)
			{
				// Closes the wait dialog from onResume and clears the field so the next relogin
				// can show a new one.
				if(m_TipsDialog!=null){
					m_TipsDialog.dismiss();
					m_TipsDialog=null;
				}
			}
		}
	}
}
