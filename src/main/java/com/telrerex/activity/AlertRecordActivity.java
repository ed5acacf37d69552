/*
 * Shows a paged list of alert records for the phone number stored in preferences. initView starts
 * a GetListTask for page 1. Scrolling the list to its last row and stopping requests the next
 * page, once the page total has arrived. The static MyHandler takes in the page total, list
 * clears, refreshes and login success. All waits share one progress dialog, m_TipsDialog, which
 * showWait, showWaitOK and the relogin path in onResume each create or dismiss.
 */
package com.telrerex.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.adapter.AlertRecordListAdapter;
import com.telrerex.bean.AlertRecorder;
import com.telrerex.db.TelrerexDB;
import com.telrerex.http.RecordHttp;

import java.util.ArrayList;

/** 提醒记录 */
public class AlertRecordActivity extends BaseActivity
{

	private ListView mListView;
	private AlertRecordListAdapter mAdapter;
	private SharedPreferences m_cpPreferences;
	private GetListTask getListTask;

	/**
	 * Static so that other classes can post to it. initView replaces it each time an instance of
	 * this activity is created.
	 */
	public static MyHandler mHandler;
	public static final int notifyAdapter_update = 32;
	public static final int delete_record = 33;

	/**
	 * The page number sent with each request. It starts at 1 and is raised before each further
	 * fetch.
	 */
	private int loadNum = 1;
	/**
	 * Stays 0 until a GET_totalPageNum message arrives, and while it is 0 scrolling loads no more
	 * pages.
	 */
	private int m_totalPageNum = 0;
	public static final int GET_totalPageNum = 34;

	private ProgressDialog m_TipsDialog = null;

	TelrerexDB zxdb;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifi_choose);
		initMenu();
		initView();

		SetReloginFlag(true);//屏蔽重新登陆的提示
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// When a logout is flagged, this asks the main activity's handler to check the login and
		// shows a cancelable wait dialog. NOTIFY_LOGIN_SUCCESS in MyHandler dismisses that dialog.
		if (TelrerexActivity.m_bLoginOut)
		{
			TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle
					.obtainMessage(TelrerexActivity.NOTIFY_CHECK_LOGIN, "0"));
			m_TipsDialog = ProgressDialog.show(this, "", "马上就好...", true);
			m_TipsDialog.setCancelable(true);
		}
	}

	RecordHttp m_recordHttp;

	private void initView()
	{
		m_cpPreferences = getSharedPreferences("telrerex", MODE_PRIVATE);
		mHandler = new MyHandler();
		mlist = new ArrayList<AlertRecorder>();
		mListView = (ListView) findViewById(R.id.wifiListView);
		mAdapter = new AlertRecordListAdapter(this, mlist);
		mListView.setAdapter(mAdapter);
		if (m_recordHttp == null)
		{
			m_recordHttp = new RecordHttp();
		}
		if(m_cpPreferences.getString("landed_phone", "") != null)
		{
			getListTask = new GetListTask();
			getListTask.execute();
		}
		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Only acts when scrolling stops with the last row visible. For example, with a
				// total of 3 and loadNum 1, loadNum becomes 2 and page 2 is fetched.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1)
				{
					// 如果0,表示还未得到服务器的数据返回
					if (m_totalPageNum != 0
							&& loadNum <= m_totalPageNum)
					{
						loadNum++;
						if (m_recordHttp == null)
						{
							m_recordHttp = new RecordHttp();
						}
						if(m_cpPreferences.getString("landed_phone", "") != null)
						{
							getListTask = new GetListTask();
							getListTask.execute();
						}

					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{

			}
		});
	}

	/** 菜单 */
	private void initMenu()
	{
		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setImageResource(R.drawable.back_pres);
		topleftimg.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});

		final TextView toptxt = (TextView) findViewById(R.id.toptxt);
		toptxt.setText("提醒记录");

	}

	public class MyHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == notifyAdapter_update)
			{
				if (mAdapter != null)
				{
					// Refreshes the adapter whenever it exists. The size check that follows
					// repeats the call only when rows are present.
					mAdapter.notifyDataChanged(mlist);
				}
				if (mlist.size() > 0)
				{
					mAdapter.notifyDataChanged(mlist);
				}

			}
			if (msg.what == delete_record)
			{
				if (mAdapter != null)
				{
					// Clears the rows only when an adapter exists, then tells the adapter, so the
					// view shows an empty list.
					mlist.clear();
					mAdapter.notifyDataChanged(mlist);
				}
			}
			if (msg.what == GET_totalPageNum)
			{
				String pageNum = (String) msg.obj;
				if (pageNum != null)
				{
					// A non-numeric string makes parseInt throw NumberFormatException here. A null
					// string leaves the previous total unchanged.
					m_totalPageNum = Integer.parseInt(pageNum);
				}

			}

			if (msg.what == TelrerexActivity.NOTIFY_LOGIN_SUCCESS)
			{
				if (m_TipsDialog != null)
				{
					// Dismisses whichever dialog is showing, because the relogin wait and the
					// loading wait share this field.
					m_TipsDialog.dismiss();
					m_TipsDialog = null;

				}

			}
		}
	}

	// --------------------------获取记录-------------------------------
	ArrayList<AlertRecorder> mlist;
	ArrayList<AlertRecorder> mlist_copy;

	protected class GetListTask extends AsyncTask<Object, Void, String>
	{
		/** This run's buffer, so a later run's new mlist_copy does not mix into this page. */
		private ArrayList<AlertRecorder> page;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mlist_copy = new ArrayList<AlertRecorder>();
			// The shared field is replaced before the task reads it, so the task keeps a reference
			// to its own fresh list.
			page = mlist_copy;
			showWait();
		}

		@Override
		protected String doInBackground(Object... prevID)
		{
			// Runs on a worker thread and fills only this run's page; mlist, which the adapter
			// reads, takes the page on the UI thread in onPostExecute.
			page.clear();
			m_recordHttp.getAlertRecordList(page, m_cpPreferences.getString("landed_phone", ""), loadNum);

			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// The page joins mlist and the adapter is told in the same step, so the list never
			// holds rows its view has not been told of.
			mlist.addAll(page);
			mAdapter.notifyDataChanged(mlist);
			showWaitOK();

		}

	}

	public void showWait()
	{
		// Creates a dialog only if none is showing, so a relogin wait already on screen is reused
		// rather than stacked with a second dialog.
		if (m_TipsDialog == null)
		{
			m_TipsDialog = ProgressDialog.show(this, "", "正在努力地加载记录...", true);
			m_TipsDialog.setCancelable(true);

		}
	}

	public void showWaitOK()
	{
		// Clears the field after dismissing, so the next showWait or relogin wait can create a new
		// dialog.
		if (m_TipsDialog != null)
		{
			m_TipsDialog.dismiss();
			m_TipsDialog = null;
		}
	}
}
