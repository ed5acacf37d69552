/*
 * Shows one group chat: a background task loads the group's stored messages from TelrerexDB, the
 * user can send typed text, press-to-talk voice clips and camera or gallery pictures, and incoming
 * messages for the same group are appended. Every outgoing message passes through insertChat,
 * which stores it, adds it to the list and forwards it to TelrerexActivity.m_msgHandle. The static
 * MyHandler is the hub: list refreshes, group-manager status, deletions and received messages all
 * arrive on it as message codes. onCreate must call initMenu before initView, because initView
 * reads m_groupId and cpPreferences that initMenu sets, and initView before initGalleryPhoto,
 * which is handed mHandler.
 */
package com.telrerex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.telrerex.http.FuyaoTixingHttp;
import com.telrerex.http.SupperHttp;
import com.telrerex.util.GetGalleryPhoto;
import com.telrerex.util.Loggers;
import com.telrerex.view.AudioRecorder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("HandlerLeak")
public class ChatGroupActivity extends BaseActivity
{
	// 共享数据
	public static boolean isOnActivity=false;
	
	private GetGalleryPhoto getGalleryPhoto;
	private BitmapFactory.Options options;
	/**
	 * Message codes for this screen; of these four, MyHandler acts only on delete_record (clears
	 * the list) and is_group_manager (grants manager rights).
	 */
	public final static int delete_friend=34;
	public final static int me_info_setting=35;
	public final static int delete_record=36;
	public final static int is_group_manager=37;
	private ProgressBar top_progressBar;
	private ChatListAdapter mAdapter;
	/**
	 * Backs the adapter: GetListTask replaces it with a new list after loading, and insertChat and
	 * chat_recive_text append to it.
	 */
	ArrayList<Chat> mlist;
	private ListView mListView;
	private TextView toptxt;
	EditText messageEditText;
	Button toVoiceBtn;
	RelativeLayout voiceLayout;
	ImageView voiceImg,picImg;
	/**
	 * Filled row by row in the background, then copied into a fresh mlist once the cursor has been
	 * read.
	 */
	ArrayList<Chat> mlist_copy;
	/**
	 * chat_send_text is both posted to TelrerexActivity by insertChat and handled by MyHandler;
	 * chat_recive_text carries an incoming Chat to append.
	 */
	public final static int chat_send_text=32;
	public final static int chat_recive_text=33;
	/**
	 * Template for this group: its chatPhone and groupName hold the group id, so it serves as the
	 * query key in GetListTask and as the filter for incoming messages.
	 */
	Chat ctObj;
	TelrerexDB zxdb;
	File tempFile;
	File sdcardTempFile;
	String audioFilename;
	/**
	 * Static, so any class can read them; initView sets them from the display metrics.
	 */
	public static int screenW, screenH;
	ImageView recordingImg;
	TextView recordingTxt;
	/**
	 * Codes MyHandler posts to itself to refresh the list, switch the picture button to send mode,
	 * or hide the voice overlay after a delay.
	 */
	public final int notifyAdapter=21;
	public final int notifyAdapter_Bottom=22;
	public final int change_toSend=51;
	public final int hidden_sendVoiceLayout=52;
	/**
	 * Static so other components can post to the open chat; each new instance replaces it in
	 * initView.
	 */
	public static MyHandler mHandler;
	private SharedPreferences cpPreferences;
	private String m_groupId;
	private FuyaoTixingHttp mHttp;
	public Activity context;        
	/**
	 * The group_num extra; a MSG_DELETE carrying the same id closes this screen.
	 */
	public String number = "";    
	private ProgressDialog m_TipsDialog=null;
		
	/**
	 * Audio notification codes; this class only sends NOTIFY_AUDIO_TRACKERPALYER_DESTROY, from
	 * onPause.
	 */
	public static final int NOTIFY_AUDIO_RECORDER_START=60;
	public static final int NOTIFY_AUDIO_RECORDER_STOP=61;
	public static final int NOTIFY_AUDIO_TRACKERPALYER_START=62;
	public static final int NOTIFY_AUDIO_TRACKERPALYER_DESTROY=63;
	
	public final static int MSG_DELETE=1000;
	/**
	 * Position where the talk button was pressed, compared on release to detect a slide-to-cancel.
	 */
	float m_voiceX,m_voiceY;
	private GetListTask getListTask;
	
	/**
	 * Starts false on every open and is set true only by an is_group_manager message; passed to
	 * the group edit screen.
	 */
	public boolean m_isGroupManager=false;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat);
		context=this;
		
		if(getIntent()!=null){
			number = getIntent().getStringExtra("group_num");
		}
		
		// initMenu reads the group id and preferences that initView then uses to build ctObj and
		// the adapter.
		initMenu();// menu
		initView();// 初始动作
		initGalleryPhoto(); 
		SetReloginFlag(true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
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
		// The title first shows the raw group_name, then is replaced by the name of any contact
		// whose number equals it; if several match, the last one in the list wins.
		if(getIntent().hasExtra("group_name"))
		{
			String group_name=getIntent().getStringExtra("group_name");
			toptxt.setText(group_name);
			for(ContentValues IContactsName:FamliyActivity.contactlist){
				if(IContactsName.getAsString(TelrerexActivity.NUMBER).equals(group_name)){
					toptxt.setText(IContactsName.getAsString(TelrerexActivity.NAME));
				}
			}
		}
		if(getIntent().hasExtra("group_num")){
			m_groupId=getIntent().getStringExtra("group_num");
			Loggers.e("group_num\t = ",m_groupId);
			
			// For a non-empty group id, the manager flag is reset and TelrerexActivity is asked
			// whether the user manages this group.
			if(m_groupId!=null&&!m_groupId.equals("")){
				
				// 默认为成员
				this.m_isGroupManager=false;
				
				if(TelrerexActivity.m_msgHandle != null){
					TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.ASK_IS_GROUP_MANAGER, m_groupId));
				}
			}
		}
		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setImageResource(R.drawable.man_2x);
		toprightimg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the group edit screen with request code 6; onActivityResult reads its
				// "request" extra.
				Intent intent=new Intent(ChatGroupActivity.this,CharGroupEditActivity.class);
				intent.putExtra("group_name", toptxt.getText().toString());
				intent.putExtra("group_id", m_groupId);
				
				// 传入是否是管理者
				intent.putExtra("group_isManager", m_isGroupManager);

				startActivityForResult(intent, 6);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Result from the edit screen: "quitOK" closes the chat, and "hasChangNme" with a non-null
		// newName updates the title.
		if(requestCode==6)
		{
			if(resultCode==RESULT_OK&&intent!=null)
			{
				if(intent.getStringExtra("request").equals("quitOK"))
				{
					Loggers.e("ChatGroupActivity","++++++++++quitOK++++++++++");
					finish();
				}
				if(intent.getStringExtra("request")!=null&&intent.getStringExtra("request").equals("hasChangNme"))
				{
					if(intent.getStringExtra("newName")!=null){
						toptxt.setText(intent.getStringExtra("newName"));
					}
				}
			}
		}
		// Request 100 is the gallery pick with crop started by initSendPic; the cropped image is
		// written to sdcardTempFile and sent as a type 3 chat.
		if (requestCode == 100)
		{
			// A cancelled pick leaves no picture to send; sdcardTempFile is only set by the
			// gallery branch of initSendPic.
			if (resultCode != RESULT_OK)
			{
				return;
			}
			Bitmap bmp = BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
			Chat chatText = new Chat();
			chatText.setType(3);
			chatText.setPicLocal(sdcardTempFile.getAbsolutePath());
			chatText.setBm(bmp);
			chatText.setContent(chatText.getPicLocal());
			insertChat(chatText);
		}
		else if (requestCode == 101)
		{
			// A cancelled shot leaves nothing to crop.
			if (resultCode != RESULT_OK)
			{
				return;
			}
			// Request 101 is the camera shot: the photo in tempFile goes on to cropping (request
			// 102), and a media scan broadcast makes the new file visible to the gallery.
			startPhotoZoom(Uri.fromFile(tempFile));
			Intent media = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri localUri = Uri.fromFile(tempFile);
			media.setData(localUri);
			sendBroadcast(media);
		}
		else if (requestCode == 102)
		{
			// Request 102 is the crop result, which was written back into tempFile.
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
		
		// Created before anything posts to it, including the GetListTask finish and
		// initGalleryPhoto.
		mHandler = new MyHandler();
		
		mlist = new ArrayList<Chat>();
		mListView=(ListView) findViewById(R.id.chatListView);
		// The adapter receives the logged-in phone and the IconUrl extra along with the shared
		// list object.
		mAdapter=new ChatListAdapter(this,mlist,cpPreferences.getString("landed_phone", ""),getIntent().getStringExtra("IconUrl"));
		mListView.setAdapter(mAdapter);
		
		ctObj=new Chat();

		// Marked read and owned by this group id, so GetListTask can query by it and later flag
		// the group's records as read.
		ctObj.setIsRead(1);
		ctObj.setChatUser(m_groupId);
		ctObj.setChatPhone(m_groupId);

		ctObj.setGroupName(m_groupId);

		ctObj.setChatIconUrl("-2");
		ctObj.setSendUser(cpPreferences.getString("landed_phone", ""));
		ctObj.setUserName(cpPreferences.getString("landed_phone", ""));

		Loggers.e("xm-------="+cpPreferences.getString("landed_phone", ""), getIntent().getStringExtra("phone_name")+"="+getIntent().getStringExtra("phone_num")+"="+getIntent().getStringExtra("IconUrl"));
		
		toVoiceBtn=(Button) findViewById(R.id.toVoiceBtn);
		messageEditText=(EditText) findViewById(R.id.messageEditText);
		messageEditText.clearFocus();
		voiceImg=(ImageView) findViewById(R.id.voiceImg);
		voiceImg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Switches between talk mode (hold-to-talk button shown, text box hidden) and
				// keyboard mode, swapping the icon to match.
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
				// picImg does two jobs chosen by its tag: "sendPic" opens the picture picker, any
				// other tag sends the typed text as a type 1 chat.
				if("sendPic".equals(picImg.getTag().toString()))
				{
					initSendPic();
				}
				else
				{
					Chat chatText=new Chat();
					chatText.setType(1);
					chatText.setContent(messageEditText.getText().toString().trim());
					insertChat(chatText);
				}
			}
		});
		recordingTxt=(TextView) findViewById(R.id.recordingTxt);
		recordingImg=(ImageView) findViewById(R.id.recordingImg);
		voiceLayout=(RelativeLayout) findViewById(R.id.voiceLayout);
		// A long press only shows the recording overlay; recording itself is driven by the touch
		// listener below.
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
		toVoiceBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
		toVoiceBtn.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Press starts a new recording named "zx" plus the current millisecond time, so
				// each clip gets its own file name.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					toVoiceBtn.setText("松开结束");
					audioFilename = "zx"+System.currentTimeMillis();
					AudioRecorder.getInstance().setAudioRecorder_FileName(audioFilename);
					AudioRecorder.getInstance().Set_recordMode(2);
					AudioRecorder.getInstance().StartRecord();
					m_voiceX=event.getX();
					m_voiceY=event.getY();
				}
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					Loggers.i("setOnTouchListener", "MotionEvent.ACTION_UP");
					event.getX();
					float moveY = event.getY();
					toVoiceBtn.setText("按住说话");
					AudioRecorder.getInstance().StopRecord();
					// Recording stops on every release; only a vertical move under 30 px sends it.
					// Example: pressed at y=200, released at y=215 gives 15, so a type 2 chat with
					// the file name is sent; released at y=150 gives 50, so the cancel prompt
					// shows and the overlay hides after 1000 ms.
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
						Toast.makeText(ChatGroupActivity.this, "松开手指，取消发送", Toast.LENGTH_SHORT).show();
					}
				}
				// Returning false leaves the event to the button, so its long-click listener still
				// fires.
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
				// Non-empty trimmed text turns picImg into the send button; clearing the text,
				// including the reset in insertChat, turns it back into the picture button.
				if(messageEditText.getText().toString().trim() != null && !"".equals(messageEditText.getText().toString().trim()))
				{
					ctObj.setType(1);
					mHandler.sendEmptyMessage(change_toSend);
				}
				else
				{
					picImg.setTag("sendPic");
					picImg.setImageResource(R.drawable.picpres);
				}
			}
		});

		getListTask = new GetListTask();

		getListTask.execute();
		
		
	}
	private void initSendPic() 
	{
		// Index 0 starts the camera, any other index opens the gallery.
		String[] items = { "拍照", "本地相册" };
		new AlertDialog.Builder(this).setTitle("图片")
				.setItems(items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int position)
					{
						if (position == 0)
						{
							// The camera writes straight into tempFile, which the crop step and
							// sentPicToNext later read.
							tempFile = new File(Customer.LOCAL_sound_PATH,getPhotoFileName());
							Intent cameraintent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
							startActivityForResult(cameraintent, 101);
						}
						else 
						{
							// The gallery intent asks for a square 360 by 360 crop saved to
							// sdcardTempFile, read back under request 100.
							sdcardTempFile = new File(Customer.LOCAL_sound_PATH,getPhotoFileName());
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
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
		// The quoted IMG is literal text, so names look like IMG_yyyyMMdd_HHmmss.jpg; two pictures
		// taken within the same second get the same name.
		SimpleDateFormat dateFormat=new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date)+".jpg";
	}
	private void startPhotoZoom(Uri uri)
	{
		// Crops the picture to a square 360 by 360 JPEG in place in tempFile and returns under
		// request 102.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 360);
		intent.putExtra("outputY", 360);
		intent.putExtra("jpeg-quality", 85);
		startActivityForResult(intent, 102);
	}

	private void sentPicToNext(Intent picdata)
	{
		// The image is read from tempFile rather than from the extras; the extras only have to be
		// present.
		Bundle bundle = picdata.getExtras();
		if (bundle != null)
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
	
	private void insertChat(Chat ctObj)
	{
		// The database helper is created lazily, shared with GetListTask.
		if(zxdb==null)zxdb = new TelrerexDB(ChatGroupActivity.this);
		long time=System.currentTimeMillis();
		
		ctObj.setCreateDate(time);
		ctObj.setChatUser(cpPreferences.getString("landed_phone", ""));
		ctObj.setChatPhone(m_groupId);
		ctObj.setGroupName(m_groupId);
		ctObj.setChatIconUrl("-2");
		ctObj.setSendUser(cpPreferences.getString("landed_phone", ""));
		ctObj.setUserName(cpPreferences.getString("landed_phone", ""));
		ctObj.setIsRead(1);
		
		zxdb.addChat(ctObj);
		// Clearing the text box fires the TextWatcher, which resets picImg to picture mode.
		messageEditText.setText("");
		mlist.add(ctObj);
		Loggers.e("chat group--insertChat-", ctObj.getContent()+"="+ctObj.getType());
		
		// The message goes to TelrerexActivity to be sent; the list refresh and scroll to the
		// bottom happen on mHandler.
		TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(chat_send_text, ctObj));
		
		mHandler.sendEmptyMessage(notifyAdapter_Bottom);
	}
	
	private void initGalleryPhoto()
	{
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving the memory of decoded
		// chat pictures.
		options = new BitmapFactory.Options();  
		options.inPreferredConfig = Bitmap.Config.RGB_565;  
		options.inPurgeable = true;  
		options.inInputShareable = true;	
		// GetGalleryPhoto reports through mHandler; its crop-done message is turned into a picture
		// chat in MyHandler.
		getGalleryPhoto=new GetGalleryPhoto(ChatGroupActivity.this,mHandler,0,0);
	}
	
	
	/**
	 * Loads the group's history off the UI thread: onPreExecute shows the spinner, doInBackground
	 * builds the list, and onPostExecute asks MyHandler to refresh and scroll to the end.
	 */
	protected class GetListTask  extends AsyncTask<Object, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			top_progressBar.setVisibility(View.VISIBLE);
			mlist_copy = new ArrayList<Chat>();
		}
		@Override
		protected String doInBackground(Object... prevID)
		{	
			if(zxdb==null)zxdb = new TelrerexDB(ChatGroupActivity.this);
			// Queries with the outer ctObj template, which carries the group id.
			Cursor c = zxdb.selectChatByChatUser(ctObj);//查询此群组的chat记录
			if(c!=null&&c.getCount()>0)
			{
				// The cursor starts before the first row, so moveToNext at the top of each pass
				// steps onto row ii.
				for (int ii=0; ii<c.getCount(); ii++)
				{ 
					c.moveToNext();
					Chat ctObj=new Chat();
					ctObj.setSendUser(c.getString(c.getColumnIndex("sendUser")));
					ctObj.setChatUser(c.getString(c.getColumnIndex("chatUser")));
					ctObj.setChatPhone(c.getString(c.getColumnIndex("chatPhone")));
					ctObj.setChatIconUrl(c.getString(c.getColumnIndex("chatIconUrl")));
					ctObj.setUserName(c.getString(c.getColumnIndex("userName")));
					ctObj.setType(c.getInt(c.getColumnIndex("type")));
					ctObj.setContent(c.getString(c.getColumnIndex("content")));
					ctObj.setCreateDate(c.getLong(c.getColumnIndex("createDate")));
					ctObj.setGroupName(c.getString(c.getColumnIndex("groupName")));
					
					// 参数一：传入相应的userId
					// 返回：相应的昵称和头像
					if(TelrerexActivity.m_xmppClient != null ){
						// Fixed 1026-byte buffers receive the nickname and icon; trim also strips
						// the unused zero bytes at the end once they become a String.
						byte[] nickName = new byte[1026];
						byte[] userIcon = new byte[1026];
						boolean ret = TelrerexActivity.m_xmppClient.GetFriendInfoByUserId(TelrerexActivity.m_xmppHandle, ctObj.getChatUser(), nickName,userIcon);
						if(ret) {
							ctObj.setNickName(new String(nickName).trim());
						}
					}

					mlist_copy.add(ctObj);
					if(SupperHttp.isDebug)
					 Loggers.e("zx----group chat -GetListTask--="+ctObj.getType(), 
							 " getChatUser"+ctObj.getChatUser()+
							" getChatUser="+ctObj.getChatUser()+
							" setChatPhone="+ctObj.getChatPhone()+
							" getContent="+ctObj.getContent());
				}
				// mlist is replaced only when rows were found; with none, the existing list stays
				// as it is.
				mlist = new ArrayList<Chat>();
				mlist.addAll(mlist_copy);
			}
			if(c!=null)c.close();
			
			// Refers to the field ctObj, since the loop variable of the same name is out of scope
			// here, so the whole group is marked read.
			zxdb.updateChat_IsRead(ctObj);
			return null;
		}
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			mHandler.sendEmptyMessage(notifyAdapter_Bottom);
		}
	}
    @Override
	protected void onPause() {
		super.onPause();
		
		// Tells TelrerexActivity to stop and release voice playback whenever the screen leaves the
		// foreground.
		TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(NOTIFY_AUDIO_TRACKERPALYER_DESTROY, null));
	}
    
    @Override
	protected void onStart() {
		super.onStart();
		
		// isOnActivity is true only between onStart and onStop, while the chat screen is visible.
		isOnActivity=true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		isOnActivity=false;
	}

    public class MyHandler extends Handler {
        public MyHandler() {
        }

        @Override
		public void handleMessage(Message msg) {

        	// Closes the chat only when the deleted id matches this screen's group_num.
        	if(msg.what==MSG_DELETE){    
        	     String id=(String)msg.obj;    
        	     if(number.equals(id)){    
        	      context.finish();    
        	     }
        	}
        	
			// The cropped gallery picture is decoded with the RGB_565 options and sent as a type 3
			// chat whose content is its local path.
			if(msg.what==GetGalleryPhoto.hanlder_msg_CropPhoto_done)
			{
				Loggers.e("--------------", GetGalleryPhoto.fileName);
				Chat chatText=new Chat();
				chatText.setType(3);
				chatText.setPicLocal(getGalleryPhoto.getFilePath(GetGalleryPhoto.fileName));
				
				chatText.setBm(BitmapFactory.decodeFile(chatText.getPicLocal(),options));
				chatText.setContent(chatText.getPicLocal());
				
				insertChat(chatText);
			}
			
			// Hides the spinner, pushes the current mlist to the adapter and scrolls to the newest
			// message.
			if(msg.what==notifyAdapter_Bottom)
			{
				top_progressBar.setVisibility(View.GONE);
				if(mAdapter!=null)mAdapter.notifyDataChanged(mlist);
				if(mlist.size()>0)
				mListView.setSelection(mlist.size() - 1);
				if(mAdapter.getCount()>0)
				mListView.setSelection(mAdapter.getCount());
			}
			if(msg.what==notifyAdapter)
			{
				top_progressBar.setVisibility(View.GONE);
				if(mAdapter!=null)mAdapter.notifyDataChanged(mlist);
				if(mAdapter.getCount()>0)
				mListView.setSelection(mAdapter.getCount());
			}
			if(msg.what==change_toSend)
			{
				picImg.setTag("sendText");
				picImg.setImageResource(R.drawable.send_pres);
			}
			// A sent message whose upload state is -1 gets its record updated in the database, and
			// FamliyActivity is told to refresh its message list.
			if(msg.what==chat_send_text)
			{
				Chat ct=(Chat) msg.obj;
				Loggers.e("group  chat_send_text-------="+mlist.indexOf(ct), "isUpload="+ct.getIsUpload());
				if(ct.getIsUpload()==-1)zxdb.updateChat_upload(ct);
				FamliyActivity.mHandler.sendEmptyMessage(FamliyActivity.notifyMessageList);
			}
			if(msg.what==chat_recive_text)
			{
				Chat ct=(Chat) msg.obj;
				Loggers.e("chat group   chat_recive_text-------=", 
						" isUpload="+ct.getIsUpload()+
						" getGroupName="+ct.getGroupName()+
						" getSendUser="+ct.getSendUser()+
						" getChatPhone="+ct.getChatPhone()+
						" getChatUser="+ct.getChatUser()+
						" getUserName="+ct.getUserName()+
						"getContent="+ct.getContent());
				// Only messages whose groupName equals this group's id are shown; others are
				// ignored here.
				if(ct.getGroupName().equals(ctObj.getChatPhone()))
				{
					mlist.add(ct);
					mHandler.sendEmptyMessage(notifyAdapter);
				}
			}
			if(msg.what==hidden_sendVoiceLayout)
			{
				voiceLayout.setVisibility(View.GONE);
			}
			// A successful login closes the tips dialog if one is showing.
			if(msg.what==TelrerexActivity.NOTIFY_LOGIN_SUCCESS)
			{
					if(m_TipsDialog!=null){
						m_TipsDialog.dismiss();
						m_TipsDialog=null;
					}
			}
			// Clears the shown messages after the group's records are deleted and refreshes the
			// adapter.
			if(msg.what==delete_record){
				mlist.clear();
				mHandler.sendEmptyMessage(notifyAdapter);
			}
			if(msg.what==is_group_manager){
				m_isGroupManager=true;
			}
		 }
    }
}
