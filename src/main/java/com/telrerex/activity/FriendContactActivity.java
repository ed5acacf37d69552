/*
 * Lists the phone's address-book and SIM contacts that have a number, and opens a profile screen
 * for the tapped one. initView binds the adapter to mContactsName and starts GetContactTask. Its
 * background step calls getPhoneContacts and then getSIMContacts, and both append Contact objects
 * to that same list. onPostExecute then sends notifyContactAdapter to MyHandler, which hides the
 * progress bar and hands the list to the adapter. Item taps read the same list by position and
 * pass the number, plus fixed location and description texts, to FriendUserInfoActivity.
 */
package com.telrerex.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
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
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.adapter.FamliyContactListAdapter;
import com.telrerex.bean.Contact;
import com.telrerex.http.MedHttp;

import java.io.InputStream;
import java.util.ArrayList;

public class FriendContactActivity extends BaseActivity implements OnClickListener{
	private FamliyContactListAdapter cAdapter;
	private ListView contactListView;
	/**
	 * Only notifyContactAdapter is sent in this class, from GetContactTask.onPostExecute;
	 * notifyAdapter would only hide the progress bar.
	 */
	public final int notifyAdapter = 21;  //通知子线程数据改变
	public final int notifyContactAdapter = 22;//通知子线程 本地好友获取完毕
	public MyHandler mHandler;
	private MedHttp mHttp;
	/**
	 * One list is shared by the adapter, both loaders and the item listener, so list positions
	 * must match adapter rows.
	 */
	private ArrayList<Contact> mContactsName = new ArrayList<Contact>();
	private GetContactTask getContactTask;
	private SharedPreferences cpPreferences;
	private ProgressBar top_progressBar;
	
	/**
	 * Column order here must match the index constants below (0 to 3); reordering either side
	 * makes getString and getLong read the wrong columns.
	 */
	private static final String[] PHONES_PROJECTION = new String[] {
		Phone.DISPLAY_NAME, Phone.NUMBER,Photo.PHOTO_ID,Phone.CONTACT_ID};
	
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;//索引值，名字在cursor中的索引值
	private static final int PHONES_NUMBER_INDEX = 1;//号码在cursor中的索引值
	private static final int PHONES_PHOTO_ID_INDEX = 2;//头像ID在cursor中的索引值
	private static final int PHONES_CONTACT_ID_INDEX = 3;//联系人的ID在cursor中的索引值

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_contact);
		initMenu();
		initView();
	}
	
	private void initMenu() {
		//返回按钮
		ImageView topleftimg = (ImageView)findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				finish();
			}	
		});
		//中间的文字
		TextView toptxt = (TextView)findViewById(R.id.toptxt);
		toptxt.setText("个人资料");
		//右边立即按钮
		ImageView toprightimg = (ImageView)findViewById(R.id.toprightimg);
		// The right icon is hidden, so its CaseAddActivity listener only fires if something makes
		// the icon visible again.
		toprightimg.setVisibility(View.GONE);
		toprightimg.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FriendContactActivity.this,CaseAddActivity.class);
				startActivity(intent);
			}	
		});
	}

	private void initView() {
		top_progressBar = (ProgressBar)findViewById(R.id.top_progressBar);
		cpPreferences = getSharedPreferences("telrerex", MODE_PRIVATE);
		mHttp = new MedHttp();
		cAdapter = new FamliyContactListAdapter(this,mContactsName);
		contactListView = (ListView)findViewById(R.id.contactListView);
		contactListView.setAdapter(cAdapter);
		
		mHandler = new MyHandler();
		getContactTask = new GetContactTask();
		getContactTask.execute();
		
		contactListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// pos indexes mContactsName directly, relying on the adapter showing rows in list
				// order.
				Contact cat = mContactsName.get(pos);
				Intent intent = new Intent(FriendContactActivity.this,FriendUserInfoActivity.class);
				intent.putExtra("phone_num", cat.getPhoneNumber());
				// Because a location extra is present, FriendUserInfoActivity (which checks
				// hasExtra("location")) shows the location and description rows and the add-friend
				// button.
				intent.putExtra("location", "广东深圳");
				intent.putExtra("description", "五毛和五毛是最幸福的，因为他们凑成了一块");
				startActivity(intent);
			}	
		});
	}


	@Override
	public void onClick(View view) {
		// The switch has only a default branch, so clicks routed here do nothing.
		int id = view.getId();
		switch (id) {
		default:
			break;
		}
	}
	
	/** 读取通讯录联系人 */
	private void getPhoneContacts(Context mContext) {
		ContentResolver resolver = mContext.getContentResolver();  
		// 获取手机联系人  
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,PHONES_PROJECTION, null, null, null);
		
		// A null cursor leaves the list unchanged, and the task still reports completion.
		if (phoneCursor != null) {
			// Each Phone row holds one number, so a contact with two numbers gives two Contact
			// entries; nothing removes duplicates.
			while (phoneCursor.moveToNext()) {			
				//得到手机号码  
				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);  
				//当手机号码为空的或者为空字段 跳过当前循环  
				if (TextUtils.isEmpty(phoneNumber))  
					continue;  
				    
				//得到联系人名称  
				String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);  
				    
				//得到联系人ID  
				Long contactid = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX);  
				    
				//得到联系人头像ID  
				Long photoid = phoneCursor.getLong(PHONES_PHOTO_ID_INDEX);  
				    
				//得到联系人头像Bitamp  
				Bitmap contactPhoto = null;  
				    
				//photoid 大于0 表示联系人有头像  
				if(photoid > 0 ) {  
				    // The photo is opened by contact id; photoid is only used to test presence,
				    // and a value of 0 skips the lookup and leaves contactPhoto null.
				    Uri uri =ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,contactid);  
				    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);  
				    contactPhoto = BitmapFactory.decodeStream(input);  
				}  
				    
				Contact cact = new Contact();
				cact.setContactName(contactName);
				cact.setPhoneNumber(phoneNumber);
				cact.setContactPhoto(contactPhoto);
				mContactsName.add(cact);  
			}
			phoneCursor.close();  
		}
	}
	
	/** 得到手机SIM卡联系人信息 **/  
	private void getSIMContacts(Context mContext) {
		ContentResolver resolver = mContext.getContentResolver();  
		// 获取Sims卡联系人  
		Uri uri = Uri.parse("content://icc/adn");  
		// The SIM query reuses the phone projection and index constants; only name and number are
		// read, so SIM entries carry no photo.
		Cursor phoneCursor = resolver.query(uri, PHONES_PROJECTION, null, null,null); 
		
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				//得到手机号码  
				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);  
				//当手机号码为空的或者为空字段 跳过当前循环  
				if (TextUtils.isEmpty(phoneNumber))  
					continue;  
				    
				//得到联系人名称  
				String contactName= phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);  
				Contact cact = new Contact();
				cact.setContactName(contactName);
				cact.setPhoneNumber(phoneNumber);
				// SIM entries are appended after the phone entries, and a number stored in both
				// places appears twice.
				mContactsName.add(cact);  
			}
			phoneCursor.close();  
		}
	}
	
	/**
	 * Runs the two loaders off the main thread and shows the top progress bar while they work.
	 */
	protected class GetContactTask extends AsyncTask<Object,Void,String>{
		
		protected void onPreExecute() {
			super.onPreExecute();			
			top_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... prevID) {
			// The phone book is read before the SIM, which fixes the order of rows in the list.
			getPhoneContacts(FriendContactActivity.this);
			getSIMContacts(FriendContactActivity.this);
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The refresh goes through MyHandler rather than being done here, so one handler path
			// hides the bar and updates the adapter.
			mHandler.sendEmptyMessage(notifyContactAdapter);	
		}
		
	}

	public class MyHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			
			if (msg.what == notifyAdapter) {
				top_progressBar.setVisibility(View.GONE);
			}
			if (msg.what == notifyContactAdapter) {
				top_progressBar.setVisibility(View.GONE);
				// notifyDataChanged receives the same list object the adapter was built with, now
				// filled.
				if(cAdapter!=null&&mContactsName!=null){
					cAdapter.notifyDataChanged(mContactsName);
				}
			}
		}
	}
}
