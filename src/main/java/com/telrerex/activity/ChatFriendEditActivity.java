/*
 * Lets the user change a contact's display name, and wires an avatar area to a photo-crop flow.
 * onCreate builds the header bar, fills the name field from the phone_num and phone_name extras,
 * and hands mHandler to GetGalleryPhoto. That crop flow's results come back through
 * onActivityResult and then as messages on mHandler. Tapping the OK text posts a FriendInfo with
 * the new nickname to TelrerexActivity.m_msgHandle and opens a wait dialog. When
 * notifyChangeFriendNameOK later reaches mHandler, the dialog closes, RESULT_OK is returned with
 * an editFriendOK extra, and the screen finishes.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.bean.Customer;
import com.telrerex.bean.common.FriendInfo;
import com.telrerex.http.FuyaoTixingHttp;
import com.telrerex.util.GetGalleryPhoto;
import com.telrerex.util.Loggers;

/**
 * Screen for renaming a contact; the new name goes to TelrerexActivity's handler, and the result
 * arrives later as a message on this screen's handler.
 */
public class ChatFriendEditActivity extends BaseActivity {
	private FuyaoTixingHttp mHttp;
	private ProgressBar top_progressBar;
	private SharedPreferences cpPreferences;
	public static final int notifyAdapter = 21;
	public static final int notifyChangeFriendNameOK = 22;
	/**
	 * Public and static so code outside this activity can post notifyAdapter or
	 * notifyChangeFriendNameOK to it; initView replaces it on each creation, so it refers to the
	 * newest instance.
	 */
	public static MyHandler mHandler;
	RelativeLayout addAvatarLayout;
	EditText nameEditText;
	String phone_name;
	String  phone_num;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.chat_friend_edit);
		
		
		initMenu();
		initView();
		// Must run after initView: it passes mHandler to GetGalleryPhoto and sets a listener on
		// addAvatarLayout, and initView assigns both.
		initGalleryPhoto();
	}
	
	private void initMenu() {
		top_progressBar = (ProgressBar) this.findViewById(R.id.top_progressBar);
		cpPreferences = this.getSharedPreferences("telrerex", Context.MODE_PRIVATE);
		
		final ImageView  topleftimg = (ImageView) this.findViewById(R.id.topleftimg);
		 topleftimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				finish();
			}
		});
		
		TextView toptxt = (TextView) this.findViewById(R.id.toptxt);
		toptxt.setText("编辑信息");
		
		final ImageView toprightimg = (ImageView) this.findViewById(R.id.toprightimg);
		toprightimg.setVisibility(View.GONE);
		
		TextView rightOKtxt = (TextView) this.findViewById(R.id.textViewOK);
		rightOKtxt.setVisibility(View.VISIBLE);
		
		rightOKtxt.setOnClickListener(new View.OnClickListener()
		{
					public void onClick(View v) 
					{
						// The request, and with it the wait dialog, is only posted if the name
						// changed and is not empty.
						changeNameOk();
					}
				});
		
	}

	private void initView()
	{
		mHandler = new MyHandler();
		Intent   intent = getIntent();
		phone_num = intent.getStringExtra("phone_num");
		phone_name = intent.getStringExtra("phone_name");
		addAvatarLayout = (RelativeLayout) findViewById(R.id.addAvatarLayout);
		nameEditText = (EditText) findViewById(R.id.nameEditText);
		nameEditText.setText(phone_name);
	}
	
	private BitmapFactory.Options options;
	private GetGalleryPhoto getGalleryPhoto;
	
	private void initGalleryPhoto()   {
		options = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving the memory of a
		// decoded bitmap.
		options.inPreferredConfig = Bitmap.Config.RGB_565;    
		options.inPurgeable = true;
		options.inInputShareable = true;
		getGalleryPhoto = new GetGalleryPhoto(this,mHandler,Customer.avatarWidth, Customer.avatarHeight);
		addAvatarLayout.setOnClickListener(new View.OnClickListener()     {
			@Override
			public void onClick(View arg0)   {
				getGalleryPhoto.toCropPhoto(ChatFriendEditActivity.this);
			}	
		});
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded so GetGalleryPhoto can match its own request codes and
		// continue the crop.
		getGalleryPhoto.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initMore()
	{
		new AlertDialog.Builder(ChatFriendEditActivity.this).setTitle("该用户不存在").setMessage("无法找到该用户，请检查你填写的账号是否正确。").setPositiveButton("确定", null).show();
	}
	
	private ProgressDialog m_TipsDialog = null;

	public void showWait()
	{
		// The null check keeps repeated taps from stacking dialogs; showWaitOK clears the field so
		// the next request opens a fresh one.
		if(m_TipsDialog==null)
		{
		m_TipsDialog = ProgressDialog.show(ChatFriendEditActivity.this, "", "正在请求设置,请耐心等待...", true);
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
	public void changeNameOk()
	{
		// A null TelrerexActivity.contactList also suppresses the request, on top of the name
		// checks.
		if(TelrerexActivity.contactList!=null){
	   	if(!phone_name.equals(nameEditText.getText().toString()) && !"".equals(nameEditText.getText().toString())){
	   		String changeNameString = nameEditText.getText().toString();
	   		FriendInfo  aFriendInfo=new FriendInfo();
	   		aFriendInfo.setFriendID(phone_num);
	   		aFriendInfo.setFriendNickNameToChangeString(changeNameString);
			// What 97 of TelrerexActivity's handler means is defined there; the friend ID and new
			// nickname ride in obj.
			Message msg1=	TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.NOTIFY_FRIEND_NICK_NAME_CHANGE,0,0,aFriendInfo);
			TelrerexActivity.m_msgHandle.sendMessage(msg1);
			showWait();
	   	}
		}
	}
	
	public class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			// Crop completion is only logged with GetGalleryPhoto.fileName; this handler does not
			// show or store the picture.
			if(msg.what==GetGalleryPhoto.hanlder_msg_CropPhoto_done)  {
				Loggers.i("--------------", GetGalleryPhoto.fileName);
			}

			if(msg.what==notifyAdapter)
			{
				top_progressBar.setVisibility(View.GONE);
			}
 			if(msg.what==notifyChangeFriendNameOK)
			{
 				showWaitOK();
 				// The caller receives this extra in its onActivityResult together with RESULT_OK.
 				Intent intent = new Intent();
 				intent.putExtra("editFriendOK", "editFriendOK");
                setResult(RESULT_OK, intent);
 				finish();
			}
 			
				
		}


	}
	
}
