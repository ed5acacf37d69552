/*
 * Runs the connect step of adding a device: a button press starts AddTask, which shows a spinner
 * through the handler and, once its background step returns, chooses the outcome from the parity
 * of the current time. A success closes the spinner after 1 s and opens ShebeiAddDoneActivity with
 * the userpwd extra. A failure closes it after 2 s and shows a failure dialog. Every UI change
 * goes through MyHandler messages, which onDestroy clears.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrerex.R;

public class ShebeiAdd_ap2Activity extends BaseActivity{
	/**
	 * Read from the starting intent's userpwd extra and passed on as the barcode extra;
	 * ShebeiAdd_apActivity starts this screen with no extras, so from there it is null.
	 */
	String userpwd;
	private AddTask addTask;
	
	public MyHandler mHandler;
	
	/**
	 * Message codes for MyHandler; each one is posted by AddTask.
	 */
	private final int showDialog = 11;
	private final int cancelDialog = 12;
	private final int addSuccess = 13;
	
	private ProgressDialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shebei_add_ap2);
		
		initView();
		initMenu();
	}
	private void initMenu(){
		ImageView topleftimg = (ImageView)findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShebeiAdd_ap2Activity.this.finish();
			}
		});
		TextView toptxt=(TextView)findViewById(R.id.toptxt);
		toptxt.setText("添加设备");
		
		ImageView toprightimg=(ImageView)findViewById(R.id.toprightimg);
		toprightimg.setVisibility(View.GONE);
	}
	private void createDialog(){
		// Created once and reused, so repeated presses show the same spinner.
		if(mDialog==null){
			mDialog = new ProgressDialog(this);
		}
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设置进度条的形式为圆形转动的进度条
		mDialog.setMessage("请稍后...");
        mDialog.setIndeterminate(false);
        mDialog.show();
	}
	private void cancelDialog(){
		if(mDialog!=null){
			mDialog.cancel(); 
			mDialog.dismiss();
		}
	}
	private void initMore(){
		new AlertDialog.Builder(ShebeiAdd_ap2Activity.this)
		.setTitle("连接失败 ")
		.setMessage("可能是设备ID和SN序列号有误。")
		.setNegativeButton("确定", null)
		.show();
	}
	private void initView(){
		mHandler = new MyHandler();
		
		userpwd = getIntent().getStringExtra("userpwd");
		Button toNextBtn = (Button)findViewById(R.id.toNextBtn);
		toNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A press while a task is still running cancels it, so its onPostExecute does not
				// run; a result it has already posted to mHandler still arrives.
				if (addTask != null) {
					addTask.cancel(true);
					addTask = null;
				}
				addTask = new AddTask();
				addTask.execute();
			}
		});
	}
	
	protected class AddTask extends AsyncTask<Integer, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.sendEmptyMessage(showDialog);
		}
		@Override
		protected String doInBackground(Integer... arg0) {
		
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			//按当前时间的奇偶决定结果
			if(System.currentTimeMillis()%2==0){
				//失败
				mHandler.sendEmptyMessageDelayed(cancelDialog, 2000);
			}else{
				//成功
				mHandler.sendEmptyMessageDelayed(addSuccess, 1000);
			}
		}
	}
	
	public class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==showDialog){
				createDialog();
			}
			if(msg.what==cancelDialog){
				cancelDialog();
				initMore();
			}
			
			if(msg.what==addSuccess){
				cancelDialog();
				Intent intent = new Intent(ShebeiAdd_ap2Activity.this,ShebeiAddDoneActivity.class);
				// Passes userpwd under the barcode key; this screen stays open beneath the done
				// screen.
				intent.putExtra("barcode", userpwd);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A result still waiting out its delay must not show a dialog or open a screen from here.
		mHandler.removeCallbacksAndMessages(null);
	}
}
