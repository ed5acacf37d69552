/*
 * Shows the list of devices bound to the stored phone number. GetListTask fetches the list off the
 * UI thread into a buffer of its own, then swaps it into mlist, the adapter's list, on the UI
 * thread. The task runs once from initView and again whenever NOTIFY_reflash reaches the static
 * mHandler. Other classes can drive the list through that handler with the codes below. The same
 * handler closes the wait dialog opened in onResume after a logout, once login succeeds.
 */
package com.telrerex.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.adapter.DeviceBindingListAdapter;
import com.telrerex.bean.Device;
import com.telrerex.db.TelrerexDB;
import com.telrerex.http.DeviceHttp;

import java.util.ArrayList;

public class DeviceBindingActivity extends BaseActivity {

	private ListView mListView;
	private DeviceBindingListAdapter mAdapter;
	ArrayList<Device> mlist;
	ArrayList<Device> mlist_copy;
	TelrerexDB zxdb;
	private SharedPreferences m_cpPreferences;
	private final int loadNum = 1;
	private int m_totalPageNum = 0;
	private ProgressDialog m_TipsDialog = null;
	private GetListTask getListTask;
	DeviceHttp m_DeviceBindingHttp;

	/**
	 * Static so that other classes can post to the current instance; each call to initView
	 * replaces it.
	 */
	public static MyHandler mHandler;

	/**
	 * Codes read by MyHandler: refresh the adapter, clear the list, store a page count, reload.
	 */
	public static final int notifyAdapter_update = 32;
	public static final int delete_record = 33;
	public static final int GET_totalPageNum = 34;
	public static final int NOTIFY_reflash = 35;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.wifi_choose);
		initMenu();
		initView();
		SetReloginFlag(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 注销时要显示的菊花
		if (TelrerexActivity.m_bLoginOut == true) {
			TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle
					.obtainMessage(TelrerexActivity.NOTIFY_CHECK_LOGIN, "0"));
			m_TipsDialog = ProgressDialog.show(DeviceBindingActivity.this, "",
					"马上就好...", true);
			m_TipsDialog.setCancelable(true);
		}
	}

	public void showWait() {
		// Does nothing while a dialog is already up, such as the one from onResume, so only one is
		// shown.
		if (null == m_TipsDialog) {
			m_TipsDialog = ProgressDialog.show(DeviceBindingActivity.this, "",
					"正在努力地加载记录...", true);
			m_TipsDialog.setCancelable(true);
		}
	}

	public void showWaitOK() {
		if (null != m_TipsDialog) {
			m_TipsDialog.dismiss();
			m_TipsDialog = null;
		}
	}

	private void initView() {
		m_cpPreferences = getSharedPreferences("telrerex",
				Context.MODE_PRIVATE);
		mHandler = new MyHandler();
		mlist = new ArrayList<Device>();
		mListView = (ListView) findViewById(R.id.wifiListView);
		mAdapter = new DeviceBindingListAdapter(DeviceBindingActivity.this,
				mlist);
		mListView.setAdapter(mAdapter);
		if (m_DeviceBindingHttp == null) {
			m_DeviceBindingHttp = new DeviceHttp();
		}
		// getString with an empty default returns the empty string when the key is missing, so the
		// first load starts here.
		if (m_cpPreferences.getString("landed_phone", "") != null) {
			getListTask = new GetListTask();
			getListTask.execute();
		}

		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {

			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {
			}
		});

	}

	private void initMenu() {

		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setImageResource(R.drawable.back_pres);
		topleftimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		TextView toptxt = (TextView) findViewById(R.id.toptxt);
		toptxt.setText("绑定列表");

	}

	public class MyHandler extends Handler {

		// 重写父类的方法
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == notifyAdapter_update) {
				if (mAdapter != null) {
					mAdapter.notifyDataChanged(mlist);
				}
				if (mlist.size() > 0) {
					mAdapter.notifyDataChanged(mlist);
				}

			}
			if (msg.what == delete_record) {
				if (mAdapter != null) {
					mlist.clear();
					mAdapter.notifyDataChanged(mlist);
				}

			}
			if (msg.what == GET_totalPageNum) {
				// Expects a decimal string; Integer.parseInt throws NumberFormatException on
				// anything else, and a null obj is skipped.
				String s = (String) msg.obj;

				if (s != null) {
					m_totalPageNum = Integer.parseInt(s);
				}

			}
			if (msg.what == TelrerexActivity.NOTIFY_LOGIN_SUCCESS) {

				if (m_TipsDialog != null) {
					m_TipsDialog.dismiss();
					m_TipsDialog = null;
				}
			}
			if (msg.what == NOTIFY_reflash) {

				// A new task is built each time because an AsyncTask instance can be executed only
				// once.
				getListTask = new GetListTask();
				getListTask.execute();
			}

		}
	}

	protected class GetListTask extends AsyncTask<Object, Void, String> {
		/** This run's buffer, so a refresh's new mlist_copy does not mix into this run. */
		private ArrayList<Device> page;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each run gets a fresh list, so a run started by NOTIFY_reflash does not clear the
			// buffer of a run still in flight.
			mlist_copy = new ArrayList<Device>();
			page = mlist_copy;
			showWait();
		}

		@Override
		protected String doInBackground(Object... prevID) {
			page.clear();
			// Only this run's page is filled here; mlist, which the adapter reads, is refilled on
			// the UI thread in onPostExecute.
			m_DeviceBindingHttp.getDevice(page, m_cpPreferences.getString("landed_phone",""));
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// mlist is refilled and the adapter told in the same step, so the list never holds
			// rows its view has not been told of.
			mlist.clear();
			mlist.addAll(page);
			mAdapter.notifyDataChanged(mlist);
			showWaitOK();
		}
	}

}
