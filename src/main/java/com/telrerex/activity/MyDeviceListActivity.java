/*
 * Shows the user's devices as a list and opens a device's settings screen when one is tapped.
 * onCreate fills mList from TelrerexActivity.contactList, and each onResume starts GetListTask,
 * which fetches devices through DeviceHttp on a background thread, rebuilds mList on the UI thread
 * and then starts DownlodPicTask to load device pictures. Background work never touches the views:
 * it posts codes to MyHandler, which copies mList into mAdaperList, the list given to the adapter.
 * A tap stores the matching contact number in static m_dianjiID before opening
 * MyDeviceSettingActivity.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.adapter.MyDeviceListAdapter;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Device;
import com.telrerex.bean.Med;
import com.telrerex.http.DeviceHttp;
import com.telrerex.http.ImageDownload;

import java.util.ArrayList;

public class MyDeviceListActivity extends BaseActivity {
	/**
	 * Codes 19 and 21 both copy mList into mAdaperList and hide the progress bar; code 20 takes
	 * msg.obj as a new name and starts a fresh GetListTask.
	 */
	public static final int notifyAdapterMlistChange = 19;
	public static final int notifyAdapter_change = 20;
	public static final int notifyAdapter = 21;
	/**
	 * Public and static, and reassigned by each initView, so code in any class posts to the most
	 * recently created instance.
	 */
	public static MyHandler mHandler; 
	private ProgressBar top_progressBar;
	// 导航变量
	private SharedPreferences cpPreferences;

	public static int selelctId = -1;// 哪一个条目被选中
	//编辑设备头像的电机ID
	public static String m_dianjiID;
	//长按提示
	public static int  longClickId=0;
	//设备列表
	private ListView mListView;
	/**
	 * Given to the adapter once in initView; MyHandler refills this same object with clear and
	 * addAll rather than replacing it, so the adapter and onItemClick keep reading one list.
	 */
	private final ArrayList<Device> mAdaperList = new ArrayList<Device>();
	private MyDeviceListAdapter mAdapter;
	/**
	 * GetListTask swaps in a new object on each load, so a running DownlodPicTask keeps working
	 * over the devices of the previous load.
	 */
	private ArrayList<Device> mList;
	public DeleteMedTask deleteMedTask;
	//  网络连接类
	private DeviceHttp mHttp;
	private GetListTask getListTask;
	//下载图片异步任务
	private DownlodPicTask downlodPicTask;
	/**
	 * Created in GetListTask.onPreExecute, filled by DeviceHttp.getDevice on the background
	 * thread, and read back in onPostExecute.
	 */
	private ArrayList<Device> mList_copy;
	private ProgressDialog mDialog;
	private ImageDownload imgdown;
	//修改提示
	private ProgressDialog m_TipsDialog=null;
	//保存电机NewName
	private String  m_dianjiNewName;
	public ArrayList<ContentValues> m_contactList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_device_list);
		// initMenu comes first because the notifyAdapterMlistChange that initView posts uses
		// top_progressBar, which initMenu looks up.
		this.initMenu();
		initView();
		SetReloginFlag(true);
	}

	protected void onResume() {
		super.onResume();
		// When logged out, asks TelrerexActivity to check the login and shows a cancelable wait
		// dialog; MyHandler dismisses it on NOTIFY_LOGIN_SUCCESS.
		if(TelrerexActivity.m_bLoginOut)
		{
			TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.NOTIFY_CHECK_LOGIN, "0"));
			m_TipsDialog= ProgressDialog.show(this, "", "马上就好...", true); 
			m_TipsDialog.setCancelable(true);
		}
		// An AsyncTask instance runs only once, so a new one is made on every resume; the old one
		// is cancelled first and then gets onCancelled instead of onPostExecute, so its result
		// never replaces mList.
		if (getListTask != null) {
			getListTask.cancel(true);
			getListTask = null;
		}
		getListTask = new GetListTask();
		getListTask.execute();
		
	}
	private void initMenu() {
		top_progressBar = (ProgressBar) findViewById(R.id.top_progressBar);
		cpPreferences = getSharedPreferences("telrerex", MODE_PRIVATE);

		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView toptxt = (TextView) findViewById(R.id.toptxt);
		toptxt.setText("选择设备");
		//控制添加设备按钮
		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setVisibility(View.GONE);
	}

	
	private void createDialog(int type) {
		if (mDialog == null) {
			mDialog = new ProgressDialog(this);
		}
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Type 0 shows one message and any other value shows the other; the dialog is created once
		// and reused.
		if (type == 0) {
			mDialog.setMessage("马上就好了~");
		} else {
			mDialog.setMessage("欢迎加入亲信家庭");
		}
		mDialog.setIndeterminate(false);
		mDialog.show();
	}

	private void cancelDialog() {
		if (mDialog != null) {
			mDialog.cancel();
			mDialog.dismiss();
		}
	}

	private void initView() {
		mHttp=new DeviceHttp();
		mList = new ArrayList<Device>();
		if (TelrerexActivity.contactList != null) {
			for (int i = 0; i < TelrerexActivity.contactList.size(); i++) {
				ContentValues cv = TelrerexActivity.contactList.get(i);
				// This first list, shown until GetListTask finishes, keeps only rows with SORT_KEY
				// "-1" and ower "1" and sets their id; GetListTask later keeps every SORT_KEY "-1"
				// row, name only.
				if (cv.getAsString(TelrerexActivity.SORT_KEY).equals("-1") && cv.getAsString("ower").equals("1")) {
					Device dvc = new Device();
					dvc.setDeviceName(cv.getAsString(TelrerexActivity.NAME));
					dvc.setDeviceId(cv.getAsString(TelrerexActivity.NUMBER));
					mList.add(dvc);
				}
			}
		}
		mListView = (ListView) findViewById(R.id.deviceListView);	
		mAdapter = new MyDeviceListAdapter(this,mAdaperList);
		mListView.setAdapter(mAdapter);
		mHandler = new MyHandler();
		// Posted rather than run inline, so the copy into mAdaperList happens in MyHandler after
		// onCreate returns.
		mHandler.sendEmptyMessage(notifyAdapterMlistChange);	
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                Device dev = mAdaperList.get(position);
                // The device is matched to a contact by display name, and the first match wins:
                // rows named A with numbers 1 and 2 give m_dianjiID 1. With no match, m_dianjiID
                // keeps its previous value.
                for (int i = 0; i < TelrerexActivity.contactList.size(); i++) {
					ContentValues cv = TelrerexActivity.contactList.get(i);
					if (dev.getDeviceName().equals(cv.getAsString(TelrerexActivity.NAME))) {
						m_dianjiID=cv.getAsString(TelrerexActivity.NUMBER);
						break;
					}
				}
                Intent setMedStatus = new Intent(MyDeviceListActivity.this,MyDeviceSettingActivity.class);
                setMedStatus.putExtra("DeviceName", dev.getDeviceName());
                MyDeviceListActivity.this.startActivity(setMedStatus);           
                
			}		
		});
		
	}
	/**
	 * 删除药品
	 */
	private void initDelete(final Med md){
        new AlertDialog.Builder(this)
        .setTitle("删除")
        .setMessage("确定要删除吗？")

        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		@Override
        public void onClick(DialogInterface dialog, int which) {
			mList.remove(md);
			if (deleteMedTask != null) {
				deleteMedTask.cancel(true);
				deleteMedTask = null;
			}
			deleteMedTask = new DeleteMedTask();
			deleteMedTask.execute(md);
		}
        })
        .setNegativeButton("取消", null).show();
	}
	/**
	 * Created in initView during onCreate, so it runs on the main thread; background tasks post
	 * here instead of touching views.
	 */
	public  class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			if (msg.what == notifyAdapter) {
				top_progressBar.setVisibility(View.GONE);
                if(mAdapter!=null&&mList!=null){
                	mAdaperList.clear();
            		mAdaperList.addAll(mList);
            		mAdapter.notifyDataSetChanged();               
                }
			}
			if(msg.what == TelrerexActivity.NOTIFY_LOGIN_SUCCESS)
			{
				if (m_TipsDialog != null) {
					m_TipsDialog.dismiss();
					m_TipsDialog = null;
				}
				
			}
            if (msg.what == notifyAdapter_change) {
                // msg.obj must be a String or the cast throws.
                m_dianjiNewName=(String)msg.obj;
           		getListTask = new GetListTask();
				getListTask.execute();
  			}
            if (msg.what == notifyAdapterMlistChange) {
            	if(mAdapter!=null&&mList!=null){
                	mAdaperList.clear();
            		mAdaperList.addAll(mList);
            		mAdapter.notifyDataSetChanged();              
                }
				top_progressBar.setVisibility(View.GONE);
			}

		}
	}
	public final int deleteSuccess = 31;
	public final int deleteFail = 32;
	protected class DeleteMedTask extends AsyncTask<Object, Void, String> {
		CodeMsg cm;

		protected void onPreExecute() {
			super.onPreExecute();
			top_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... prevID) {
			return null;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			/**
			 * 处理返回结果
			 */
			if (cm == null) {
				mHandler.sendEmptyMessage(deleteFail);
			} else if (cm.getStatus() == 0) {
				mHandler.sendEmptyMessage(deleteSuccess);
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(deleteFail,cm));			  
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();	
	}
	protected class DownlodPicTask extends AsyncTask<Object, Void, String> {
		Bitmap bitmap;
		/** Copied on the UI thread when the task is made, so a reload cannot change it mid-loop. */
		private final ArrayList<Device> list = new ArrayList<Device>(mList);

		protected void onPreExecute() {
			super.onPreExecute();
				
		}

		@Override
		protected String doInBackground(Object... prevID) {
			// This runs on a background thread over its own copy of mList, setting bitmaps on its
			// Device objects, until cancelled. Each download posts notifyAdapter so the list
			// redraws one image at a time.
			if(list.size()>0){
				for(int i=0;i<list.size()&&!isCancelled();i++){
					Device dvc=list.get(i);
					// Devices with a null or empty picture URL are skipped and post nothing.
					if(dvc.getDevicePic()!=null&&!"".equals(dvc.getDevicePic())){
						// Created lazily and stored on the activity, so later picture tasks reuse
						// the same downloader.
						if(imgdown==null){
							imgdown=new ImageDownload();
						}
						bitmap=imgdown.getBitMapFromUrl(dvc.getDevicePic(), "");
						// The copy holds the same Device objects as mList, so the bitmap set here
						// shows once MyHandler copies mList into mAdaperList again.
						dvc.setBm(bitmap);
					    mHandler.sendEmptyMessage(notifyAdapter);
					}				
				}
				return null;
			}
			return null;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	protected class GetListTask extends AsyncTask<Object, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mList_copy = new ArrayList<Device>();
			top_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... prevID) {

			mHttp.getDevice(mList_copy);
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			/**
			 * 处理返回结果
			 */
			if (mList != null) {
				mList.clear();
				mList = null;
			}
			mList = new ArrayList<Device>();
			mList.addAll(mList_copy);
			
			if (TelrerexActivity.contactList!= null) {
				for (int i = 0; i < TelrerexActivity.contactList.size(); i++) {
					ContentValues cv = TelrerexActivity.contactList.get(i);
					// Contact rows with SORT_KEY "-1" are appended after the fetched devices and
					// carry only a name.
					if (cv.getAsString(TelrerexActivity.SORT_KEY).equals("-1")) {
						Device dvc = new Device();
						dvc.setDeviceName(cv.getAsString(TelrerexActivity.NAME));          
						mList.add(dvc);
					}
				}
			}else {
				// With no contact list the activity finishes, but the notify and picture download
				// below still run.
				finish();
			}
			
			mHandler.sendEmptyMessage(notifyAdapterMlistChange);
			// The previous picture task stops at its next isCancelled check; its loop covers the
			// devices of the list just replaced.
			if(downlodPicTask!=null){
				downlodPicTask.cancel(true);
				downlodPicTask=null;
			}
			downlodPicTask=new DownlodPicTask();
			downlodPicTask.execute();		
		}
	}
}
