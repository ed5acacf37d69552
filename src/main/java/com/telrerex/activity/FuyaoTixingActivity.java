/*
 * Shows medication reminders for the logged-in phone number and lets the user add, open or toggle
 * them. initView binds FuyaoTixingAdapter to mList and starts GetListTask. That task fills mList
 * through FuyaoTixingHttp.getTakeMed, appends two fixed entries, and then sends notifyAdapter so
 * MyHandler hides the bar and refreshes the adapter. A warnStatus message carrying a TakeMeds
 * starts WarnStatusTask, which sends the change and then triggers the same refresh. The static
 * isReload lets onStart reload the list after the add screen.
 */
package com.telrerex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.telrerex.R;
import com.telrerex.adapter.FuyaoTixingAdapter;
import com.telrerex.bean.TakeMeds;
import com.telrerex.bean.TakeTimes;
import com.telrerex.http.FuyaoTixingHttp;

import java.util.ArrayList;

public class FuyaoTixingActivity extends BaseActivity {
	private SharedPreferences cpPreferences;
	private FuyaoTixingAdapter mAdapter;
	private ListView mListView;
	public final int notifyAdapter = 21;  //通知子线程数据改变
	/**
	 * Not sent within this class; the sender must put a TakeMeds in msg.obj.
	 */
	public final int warnStatus = 41;  //提醒状态修改
	
	public MyHandler mHandler;
	private FuyaoTixingHttp mHttp;
	private ArrayList<TakeMeds> mList;
	private GetListTask getListTask;
	private WarnStatusTask warnStatusTask;
	private ProgressBar top_progressBar;
	
	/**
	 * Static and shared by all instances. onCreate resets it to 0, so the first onStart does not
	 * start a second load beside initView's. Nothing here clears it again, so once it is 1, every
	 * later onStart reloads.
	 */
	public static int isReload = 0; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fuyao_tixing);
		isReload = 0;
		initMenu();
		initView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// FuyaoTixingAddActivity sets isReload to 1 after a save; the task fills a fresh list,
		// which the adapter takes through notifyDataChanged.
		if(isReload==1){
			if(getListTask!=null){
				// Cancelling the previous load stops two tasks filling lists at the same time.
				getListTask.cancel(true);
				getListTask=null;
			}
			// The adapter keeps showing the old list until the new task's notifyAdapter passes it
			// this one.
			mList = new ArrayList<TakeMeds>();
			getListTask=new GetListTask();
			getListTask.execute();
		}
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
		//右边立即按钮
		ImageView toprightimg = (ImageView)findViewById(R.id.toprightimg);
		toprightimg.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FuyaoTixingActivity.this,FuyaoTixingAddActivity.class);
				startActivity(intent);	
			}	
		});
	}
	
	private void initView() {
		top_progressBar = (ProgressBar)findViewById(R.id.top_progressBar);
		cpPreferences = getSharedPreferences("telrerex", MODE_PRIVATE);
		mHttp = new FuyaoTixingHttp();
		mList = new ArrayList<TakeMeds>();
		mListView = (ListView)findViewById(R.id.fytxListView);
		mAdapter = new FuyaoTixingAdapter(this,mList);
		mListView.setAdapter(mAdapter);
		mHandler = new MyHandler();
		getListTask = new GetListTask();
		getListTask.execute();
		
		mListView.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				TakeMeds tmd = mList.get(index);

				Intent intent = new Intent(FuyaoTixingActivity.this,FuyaoTixingAddActivity.class);
				intent.putExtra("takemedId", tmd.getId());  //传id
				// The whole record is handed over through a static field, alongside the id extra.
				FuyaoTixingAddActivity.takemeds = tmd;  //数据赋值
				startActivity(intent);	
			}	
		});
	}
	
	protected class GetListTask extends AsyncTask<Object,Void,String>{
		
		protected void onPreExecute() {
			super.onPreExecute();			
			top_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... prevID) {
			// getTakeMed fills the list it is given, using the stored landed_phone value ("" if
			// none is stored).
			mHttp.getTakeMed(mList, cpPreferences.getString("landed_phone", ""));
			
			//固定的示例数据
			TakeMeds tmd = new TakeMeds();
			tmd.setMedName("苯磺酸氨氯地平片");
			tmd.setBeginDate("2014-04-22");
			tmd.setEndDate("2014-05-22");
			tmd.setWarnStatus(0);
			ArrayList<TakeTimes> ttList = new ArrayList<TakeTimes>();
			TakeTimes times = new TakeTimes();
			times.setTakeTime("02:20");
			ttList.add(times);
			TakeTimes time = new TakeTimes();
			time.setTakeTime("18:20");
			ttList.add(time);
			TakeTimes time3 = new TakeTimes();
			time3.setTakeTime("22:20");
			ttList.add(time3);
			tmd.setTtList(ttList);
			// These entries are appended on every load, after whatever getTakeMed added.
			mList.add(tmd);
			tmd = new TakeMeds();
			tmd.setMedName("三七冠心宁");
			tmd.setBeginDate("2014-04-22");
			tmd.setEndDate("2014-05-22");
			tmd.setWarnStatus(1);
			ttList = new ArrayList<TakeTimes>();
			TakeTimes times1 = new TakeTimes();
			times1.setTakeTime("12:20");
			ttList.add(times1);
			TakeTimes times2 = new TakeTimes();
			times2.setTakeTime("17:50");
			ttList.add(times2);
			TakeTimes times3 = new TakeTimes();
			times3.setTakeTime("20:50");
			ttList.add(times3);
			tmd.setTtList(ttList);
			mList.add(tmd);
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mHandler.sendEmptyMessage(notifyAdapter);	
		}
		
	}

	public class MyHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == notifyAdapter) {
				top_progressBar.setVisibility(View.GONE);
				if(mAdapter!=null&&mList!=null){
					mAdapter.notifyDataChanged(mList);
				}
			}
			if (msg.what == warnStatus) {
				
				TakeMeds tmd = (TakeMeds)msg.obj;
				// A new toggle cancels an update that is still running before it starts its own.
				if(warnStatusTask!=null){
					warnStatusTask.cancel(true);
					warnStatusTask = null;
				}
				warnStatusTask = new WarnStatusTask();
				warnStatusTask.execute(tmd);
			}
		}
	}
	
	protected class WarnStatusTask extends AsyncTask<Object,Void,String>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();	
		}

		@Override
		protected String doInBackground(Object... obj) {
			// mHttp is created again if it is missing.
			if(mHttp==null){
				mHttp = new FuyaoTixingHttp();
			}
			TakeMeds tmd = (TakeMeds)obj[0];
			mHttp.modTakeMedWarnStatus(tmd, cpPreferences.getString("landed_phone", ""));
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The list is re-rendered as it stands; no reload from the server is started.
			mHandler.sendEmptyMessage(notifyAdapter);
		}
	}
	
}
