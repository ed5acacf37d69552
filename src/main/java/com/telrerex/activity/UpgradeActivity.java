/*
 * About screen. It shows the installed version in the title, checks the server for a newer build,
 * offers a feedback panel and a link to the app's store page, and closes when a
 * Customer.finishLanding broadcast arrives. The check button runs YanZhengTask. The task shows a
 * spinner, calls CustomerHttp.checkVersion off the main thread and posts the result to the static
 * mHandler as upgrade_have. The handler either passes the update package to UpgradeHandler or
 * reports that the version is current. It also handles the feedback confirmation (cacelDialog) and
 * downloadUrl, which opens a URL in a viewer. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerex.R;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Customer;
import com.telrerex.http.CustomerHttp;
import com.telrerex.service.UpgradeHandler;

public class UpgradeActivity extends BaseActivity implements OnClickListener,OnTouchListener {
	private MyBroadcast myBroadcast;
	RelativeLayout adviceLayout;
	private CustomerHttp mHttp;
	private ProgressBar top_progressBar;
	private YanZhengTask yanzhengTask;
	/**
	 * Static, so outside code can post downloadUrl to it. initView reassigns it, so it refers to
	 * the instance created most recently.
	 */
	public static MyHandler mHandler;
	/**
	 * upgrade_have and cacelDialog are message codes used only inside this class, while
	 * downloadUrl is public so that other classes can send it.
	 */
	private final int upgrade_have=11,cacelDialog=12;private ProgressDialog mDialog;
	public final static int downloadUrl=0x0000D;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upgrade);
		
		initMenu();
		initView();
		registerReceiver();
	}
	
	private void initMenu() {
		top_progressBar = (ProgressBar) findViewById(R.id.top_progressBar);
		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				UpgradeActivity.this.finish();
			}
		});
		TextView toptxt = (TextView) findViewById(R.id.toptxt);
		try {
			// Flag 0 asks only for basic package info. If versionName is empty, the title keeps
			// its layout text and swVersion is not changed.
			PackageInfo pi = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			String version = pi.versionName;
			if( !TextUtils.isEmpty(version)){
				toptxt.setText("关于竹信("+version+")");
				// The installed version is written to the shared static CustomerHttp.swVersion,
				// where other code reading that field will see it.
				CustomerHttp.swVersion=version;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package lookup fails, the title shows whatever swVersion already holds.
			toptxt.setText("关于竹信("+CustomerHttp.swVersion+")");
		}
		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setVisibility(View.GONE);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterReceiver();
	}
	public void registerReceiver(){
		myBroadcast=new MyBroadcast();
        IntentFilter filter=new IntentFilter();
        filter.addAction(Customer.finishLanding);
        this.registerReceiver(myBroadcast,filter);
	}
	public void unRegisterReceiver(){
		// The null check together with resetting the field makes a second call do nothing;
		// unregistering the same receiver twice would throw IllegalArgumentException.
		if( myBroadcast != null){
			this.unregisterReceiver(myBroadcast);
			myBroadcast=null;
		}
	}
	private void initView() {
		mHttp=new CustomerHttp();
		mHandler=new MyHandler();
		Button checkBtn = (Button) findViewById(R.id.checkBtn);
		checkBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A running check is cancelled before a new one starts. A cancelled AsyncTask gets
				// onCancelled instead of onPostExecute, so its result is never posted.
				if (yanzhengTask != null) {
					yanzhengTask.cancel(true);
					yanzhengTask = null;
				}
	
				yanzhengTask = new YanZhengTask();
				yanzhengTask.execute();
			}
		});
		adviceLayout = (RelativeLayout) findViewById(R.id.adviceLayout);
		Button toAdviceBtn = (Button) findViewById(R.id.toAdviceBtn);
		toAdviceBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				adviceLayout.setVisibility(View.VISIBLE);
			}
		});
		Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				adviceLayout.setVisibility(View.GONE);
			}
		});
		Button doneBtn = (Button) findViewById(R.id.doneBtn);
		doneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				adviceLayout.setVisibility(View.GONE);
				// Hides the panel and, 20 ms later, has the handler close the spinner and show the
				// thank-you dialog.
				mHandler.sendEmptyMessageDelayed(cacelDialog, 20);
			}
		});
		Button toLandingBtn = (Button) findViewById(R.id.toLandingBtn);
        toLandingBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The market: scheme opens the store app's details page for this app's own package
				// name.
				Uri uri = Uri.parse("market://details?id="+getApplicationContext().getPackageName());  
				Intent intent=new Intent(Intent.ACTION_VIEW,uri);
				// The activity is started from the application context rather than an activity, so
				// FLAG_ACTIVITY_NEW_TASK is required.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				try {
					getApplicationContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no market app to open the page in
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		boolean isOK = false;
		if (keyCoder == KeyEvent.KEYCODE_BACK) {
			// Back closes the feedback panel first if it is open, and only otherwise finishes the
			// screen.
			if (adviceLayout.getVisibility() == View.VISIBLE) {
				adviceLayout.setVisibility(View.GONE);
			} else {
				finish();
			}
			isOK = true;
		}
		return isOK;
	}
	
	protected class YanZhengTask extends AsyncTask<Integer, Void, String> {
		/**
		 * Written on the worker thread in doInBackground and read in onPostExecute on the main
		 * thread; AsyncTask makes the write visible there.
		 */
		CodeMsg  cm;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createDialog(0);
		}
	
		@Override
		protected String doInBackground(Integer... arg0) {
	      // A null result here is reported by the handler as a network failure.
	      cm = mHttp.checkVersion();
	      return null;
		}
	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mHandler.sendMessage(mHandler.obtainMessage(upgrade_have,cm));
			// The handler also calls cancelDialog; a repeated call only closes a dialog that is
			// already closed.
			cancelDialog();
		}
	}

	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == upgrade_have) {
				cancelDialog();
				// A null obj means no reply came back, and a toast asks the user to check the
				// network.
				if(msg.obj==null){
					Toast.makeText(UpgradeActivity.this, "失败了，请检查下网络是否连接!", Toast.LENGTH_SHORT).show();
				}else{
					CodeMsg cm=(CodeMsg)msg.obj;
					// The value 1 sends the update package to UpgradeHandler as message 1 right
					// away. Any other value shows the "already latest" dialog, with havaNew set to
					// false.
					if(cm.getNeedUpdate()==1){//需要升级
						UpgradeHandler upgradeHandler = new UpgradeHandler(UpgradeActivity.this);
						upgradeHandler.sendMessage(upgradeHandler.obtainMessage(1,
								cm.getUpdatepackage()));
					}else{
						initUpgrade(false,cm);
					}
				}
			} else if(msg.what == cacelDialog) {
				cancelDialog();
				new AlertDialog.Builder(UpgradeActivity.this).setTitle("提交成功")
						.setMessage("感谢你的宝贵意见与支持")
						.setPositiveButton("确定", null).show();
			} else if(msg.what == downloadUrl) {
				// The sender must put a String in obj; any other type throws ClassCastException
				// here.
				String url=(String)msg.obj;
				Intent intent = new Intent();      
		        intent.setAction(Intent.ACTION_VIEW);    
		        Uri content_url = Uri.parse(url);   
		        intent.setData(content_url);  
		        startActivity(intent);
			}
		}
	}
	
	/**
	 * When havaNew is true, the dialog shows cm's notes and its confirm button forwards the
	 * package to UpgradeHandler. When it is false, the dialog only gives information and cm is
	 * never read.
	 */
	private void initUpgrade(final boolean havaNew,final CodeMsg cm) {
		String str="当前版本已经是最新版本了~";
		if(havaNew){
			str="已经找到最新版本了，来更新吧\n"+cm.getNotes();
		}
		new AlertDialog.Builder(UpgradeActivity.this).setTitle("更新")
				.setMessage(str).setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if(havaNew){
							UpgradeHandler upgradeHandler = new UpgradeHandler(UpgradeActivity.this);
							upgradeHandler.sendMessage(upgradeHandler.obtainMessage(1,
									cm.getUpdatepackage()));
						}
					}
				}).show();
	}
	
	

	private void createDialog(int type) {
		// A single ProgressDialog is created once and reused; its message is set again on every
		// call.
		if (mDialog == null) {
			mDialog = new ProgressDialog(this);
		}
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The version check passes 0; any other type selects the second message.
		if(type==0){
			mDialog.setMessage("马上就好了~");
		}else{
			mDialog.setMessage("欢迎加入亲信家庭");
		}
		mDialog.setIndeterminate(false);
		mDialog.show();
	}

	private void cancelDialog() {
		// Does nothing if no dialog has been created yet.
		if (mDialog != null) {
			mDialog.cancel();
			mDialog.dismiss();
		}
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return false;
	}

	@Override
	public void onClick(View arg0) {
	}

	class MyBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if (action != null) {
				// Only the finishLanding action closes the screen; intents with any other action,
				// or none, are ignored.
				if (action.equals(Customer.finishLanding)) {
					UpgradeActivity.this.finish();
				}
			}
		}
	}
}
