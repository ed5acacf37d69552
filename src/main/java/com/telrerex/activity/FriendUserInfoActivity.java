/*
 * Shows one phone number's profile and lets the user invite it or add it as a friend, by
 * exchanging Message objects with TelrerexActivity's static handler. onResume sends a vcard
 * request for the number each time the screen resumes. When a notifyVcardGet message reaches the
 * static mHandler, its four-line text is parsed into name, picture URL, declaration and region,
 * and the URL is passed to DownlodPicTask for the avatar. The send button rejects the user's own
 * number and numbers already in TelrerexActivity.contactList, then posts an add-friend message and
 * shows a dialog that notifyAddFriendOk closes.
 */
package com.telrerex.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerex.R;
import com.telrerex.http.FuyaoTixingHttp;
import com.telrerex.http.ImageDownload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class FriendUserInfoActivity extends BaseActivity {

	private SharedPreferences cpPreferences;
	private ProgressBar top_progressBar;
	private DownlodPicTask downlodPicTask;
	
	TextView userNameTxt;
	TextView userLocation_strTxt;
	TextView userDesc_StrTxt;
	TextView userphone_numTxt;
	
	ImageView userAvatarImg;
	
	String m_nameString;
	String m_bmpUrlString;
	String m_xuanyanString;
	String m_diquString;
	
	/**
	 * Public and static so other classes can send these codes to mHandler.
	 */
	public static final int notifyVcardGet = 22;
	
	public static final int notifyAddFriendOk = 23;
	
	private ProgressDialog m_TipsDialog = null;
	
	private FuyaoTixingHttp mHttp;
	/**
	 * Nothing in this class sends this code; when it arrives, the handler only hides the progress
	 * bar.
	 */
	public final int notifyAdapter = 21; // 通知子线程数据改变

	/**
	 * Static, so outside code reaches the most recently created screen; each initView replaces it.
	 */
	public static MyHandler mHandler;
	private ImageDownload imgdown;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_userinfo);
		// initView runs before initMenu, so cpPreferences and top_progressBar are still null
		// during initView; the send listener reads cpPreferences only on a click, after both have
		// run.
		initView();			
		initMenu();
	}

	private void initMenu() {
		top_progressBar = (ProgressBar)findViewById(R.id.top_progressBar);
		cpPreferences = getSharedPreferences("telrerex", MODE_PRIVATE);
		// 返回按钮
		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// 中间的文字
		TextView toptxt = (TextView) findViewById(R.id.toptxt);
		toptxt.setText("个人资料");

		// 右边图标
		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setVisibility(View.GONE);
	}

	private void initView() {
		mHandler = new MyHandler();

		userNameTxt = (TextView) findViewById(R.id.userNameTxt);
		userAvatarImg = (ImageView) findViewById(R.id.userAvatarImg);
		RelativeLayout locationLayout = (RelativeLayout) findViewById(R.id.locationLayout);
		userLocation_strTxt = (TextView) findViewById(R.id.userLocation_strTxt);
		RelativeLayout userDescLayout = (RelativeLayout) findViewById(R.id.userDescLayout);
		userDesc_StrTxt = (TextView) findViewById(R.id.userDesc_StrTxt);
		Button toSendBtn = (Button) findViewById(R.id.toSendBtn);
		toSendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg ;
				// With no phone_num extra, the button does nothing.
				if(getIntent().getStringExtra("phone_num")==null){
					return;
				}
				// The check compares against the stored landed_phone value, which is "" when no
				// value is stored.
				if(getIntent().getStringExtra("phone_num").
						equals(cpPreferences.getString("landed_phone", ""))){
					Toast.makeText(getApplicationContext(), "不能添加自己为好友...", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				//判断是否已经在好友列表中
				Boolean hasthisID = false;
				// Linear scan over TelrerexActivity.contactList; every entry must carry a NUMBER
				// value or the equals call throws.
				int len = TelrerexActivity.contactList.size();
				// The loop does not break, but one match is enough to set the flag.
				for(int i=0;i<len;i++){
					if(TelrerexActivity.contactList.get(i).getAsString(TelrerexActivity.NUMBER).equals(getIntent().getStringExtra("phone_num"))){
						hasthisID = true;
					}
				}
				if(hasthisID){
					Toast.makeText(getApplicationContext(), "好友列表已经包含有该号码了", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				// Message 27 carries the phone number to TelrerexActivity's handler; the dialog
				// shown next is dismissed when notifyAddFriendOk arrives.
				msg = TelrerexActivity.m_msgHandle.obtainMessage(
						TelrerexActivity.NOTIFY_ADD_FRIEND, 0, 0,getIntent().getStringExtra("phone_num"));
				TelrerexActivity.m_msgHandle.sendMessage(msg);
				m_TipsDialog = ProgressDialog.show(FriendUserInfoActivity.this, "",
						"正在发送邀请...", true);
				// Cancelable, so Back closes the dialog without waiting for notifyAddFriendOk.
				m_TipsDialog.setCancelable(true);	
			}
		});
		TextView noJoinDescTxt = (TextView) findViewById(R.id.noJoinDescTxt);
		String phone_num = getIntent().getStringExtra("phone_num");
		
		userphone_numTxt = (TextView) findViewById(R.id.userphone_numTxt);
		userphone_numTxt.setText(phone_num);
		// The location extra picks the mode: profile rows and "add friend" when present, otherwise
		// an invite prompt with those rows hidden.
		if(getIntent().hasExtra("location")){
			String location = getIntent().getStringExtra("location");
			String description = getIntent().getStringExtra("description");
			locationLayout.setVisibility(View.VISIBLE);
			userDescLayout.setVisibility(View.VISIBLE);
			noJoinDescTxt.setVisibility(View.GONE);
			userLocation_strTxt.setText(location);
			userDesc_StrTxt.setText(description);
			toSendBtn.setText("添加为好友");
			
		}else{
			locationLayout.setVisibility(View.GONE);
			userDescLayout.setVisibility(View.GONE);
			noJoinDescTxt.setVisibility(View.VISIBLE);
			toSendBtn.setText("发送邀请");
		}
	}

	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == notifyAdapter) {
				top_progressBar.setVisibility(View.GONE);				
			}
			if (msg.what == notifyVcardGet) {
				// msg.obj must be an XmppClient.QXmppMsg, or the cast throws ClassCastException.
				XmppClient.QXmppMsg qMsg = (XmppClient.QXmppMsg)msg.obj;
				String infoString = qMsg.m_content;
				StringBuffer oneContactBufferInfo = new StringBuffer(infoString);
				StringReader sr = new StringReader(infoString);
				
				BufferedReader   br   =   new   BufferedReader(sr);  

				try {
					// Lines are read in a fixed order: name, image URL, declaration, region. If
					// the text has fewer lines, the missing fields are null, and a null URL is
					// skipped by DownlodPicTask.
					m_nameString = br.readLine();	
					m_bmpUrlString = br.readLine();
					m_xuanyanString = br.readLine();
					m_diquString = br.readLine();
					userNameTxt.setText(m_nameString);
					userDesc_StrTxt.setText(m_xuanyanString);
					userLocation_strTxt.setText(m_diquString);
					downlodPicTask = new DownlodPicTask();
					// Each vcard reply starts a new download; an earlier task is not cancelled.
					downlodPicTask.execute(m_bmpUrlString);
					
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if(msg.what==notifyAddFriendOk)
			{
				// Nulling the field means a repeated notifyAddFriendOk does nothing.
				if(m_TipsDialog!=null){
					m_TipsDialog.dismiss();
					m_TipsDialog = null;
				}
			}
		}
	}
	
	protected class DownlodPicTask extends AsyncTask<Object, Void, String> {

		/**
		 * Written in doInBackground and read in onPostExecute; it stays null when no URL was given
		 * or the download produced nothing.
		 */
		Bitmap meHeadBm;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();	

		}

		public DownlodPicTask() {
		}

		@Override
		protected String doInBackground(Object... obj) {
			if(obj!=null){
				String imgURL = (String)obj[0];
				// A null or empty URL skips the download, so the current avatar is kept.
				if(imgURL!=null&&!"".equals(imgURL)){
					// One ImageDownload is created lazily and shared by every later task of this
					// activity.
					if(imgdown==null){
						imgdown=new ImageDownload();
					}
					meHeadBm = imgdown.getBitMapFromUrl(imgURL, "");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(meHeadBm!=null){
				userAvatarImg.setImageBitmap(meHeadBm);
			}
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Flags TelrerexActivity that a vcard is wanted, then message 28 asks for the vcard of this
		// number on every resume.
		TelrerexActivity.m_askForVcard = true;
		if(getIntent().getStringExtra("phone_num")!=null){
			Message msg1 = TelrerexActivity.m_msgHandle.obtainMessage(
					TelrerexActivity.NOTIFY_FETCH_VCARD_REQUEST, 0, 0,getIntent().getStringExtra("phone_num"));
			TelrerexActivity.m_msgHandle.sendMessage(msg1);
		}	
	}
}
