/*
 * Shows the current user's case records in a ListView fed by CaseListAdapter. GetListTask fetches
 * the records with CaseHttp.getCases on a background thread, copies them into a fresh mList, and
 * MyHandler then pushes that list to the adapter on the UI thread. The top-right icon opens
 * CaseAddActivity, which sets the static isReload to 1 when it finishes. onStart then cancels any
 * fetch still running and starts a new one.
 */
package com.telrerex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.telrerex.R;
import com.telrerex.adapter.CaseListAdapter;
import com.telrerex.bean.Cases;
import com.telrerex.http.CaseHttp;

import java.util.ArrayList;

/**
 * 病例列表
 */
public class CaseListActivity extends BaseActivity {

	/**
	 * Message code telling MyHandler to hide the progress bar and redraw the list.
	 */
	public final int notifyAdapter=21;
	private ProgressBar top_progressBar;
	private SharedPreferences cpPreferences;
	private CaseHttp mHttp;
	private CaseListAdapter mAdapter;
	private ArrayList<Cases> mList;
	/**
	 * Filled by getCases in the background and then copied into a new mList, so the adapter is
	 * only handed a complete list.
	 */
	private ArrayList<Cases> mList_copy;
	private ListView mListView;
	private GetListTask getListTask;
	public MyHandler mHandler;
	/**
	 * Set to 1 by CaseAddActivity; only onCreate sets it back to 0, so once a case has been added
	 * every later onStart refetches.
	 */
	public static int isReload;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.caselist);
		isReload = 0;
		initMenu();
		initView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart also runs right after onCreate, but isReload is 0 then, so it does not duplicate
		// the fetch started in initView.
		if(isReload==1){
			if(getListTask!=null){
				// cancel(true) may interrupt the running fetch before the new task starts.
				getListTask.cancel(true);
				getListTask=null;
			}
			getListTask=new GetListTask();
			getListTask.execute();
		}
	}
	
	private void initMenu() {
		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(CaseListActivity.this,CaseAddActivity.class);
				startActivity(intent);
			}
		});
	}

	private void initView() {
		top_progressBar=(ProgressBar)findViewById(R.id.top_progressBar);
		cpPreferences = getSharedPreferences("telrerex", MODE_PRIVATE);
		mHttp=new CaseHttp();
		mList=new ArrayList<Cases>();
		mListView=(ListView)findViewById(R.id.caseListView);
		
		mAdapter=new CaseListAdapter(this, mList);
		mListView.setAdapter(mAdapter);
		mHandler=new MyHandler();
		
		getListTask = new GetListTask();
		getListTask.execute();
	}
	
	protected class GetListTask extends AsyncTask<Object, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			top_progressBar.setVisibility(View.VISIBLE);
			mList_copy=new ArrayList<Cases>();
		}
		@Override
		protected String doInBackground(Object... prevID) {
			// getCases adds the records into the list it is given, keyed by the stored phone, or
			// "" if none is stored.
			mHttp.getCases(mList_copy,cpPreferences.getString("landed_phone", ""));
			mList = new ArrayList<Cases>();
			mList.addAll(mList_copy);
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
				// mList is checked too because it is reassigned from the background thread.
				if (mAdapter != null && mList != null) {
					mAdapter.notifyDataChanged(mList);
				}
			}
		}
	}
}
