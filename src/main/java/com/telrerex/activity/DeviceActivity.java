/*
 * Lists the devices bound to the signed-in phone number in a grid and lets the user unbind one.
 * Loading and unbinding run as tasks on one single-thread executor. Each task posts a result code
 * to UIHandler, which applies it to the grid's list on the UI thread. initData runs on every
 * onResume and fetches into deviceBeansCache, which the handler copies into deviceBeans, the list
 * the adapter reads. showDeleteDialog confirms an unbind, unbindData sends the device's MAC to the
 * server, and on success the handler removes the row by position.
 */
package com.telrerex.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telrerex.R;
import com.telrerex.adapter.MyDiviceAdapter;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Device;
import com.telrerex.http.DeviceHttp;
import com.telrerex.util.Loggers;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceActivity extends BaseActivity {
	/**
	 * Backing list of the grid adapter; only UIHandler refills or shrinks it, so its changes
	 * happen on the UI thread.
	 */
	private final ArrayList<Device> deviceBeans = new ArrayList<Device>();
	/**
	 * Filled by the load task off the UI thread, then copied whole into deviceBeans when
	 * MSG_UPDATE_DATA arrives.
	 */
	private final ArrayList<Device> deviceBeansCache = new ArrayList<Device>();
	private MyDiviceAdapter m_DiviceAdapter;
	private GridView m_GridView;
	/**
	 * Created lazily by initData or unbindData; its single thread makes a load and an unbind run
	 * one after the other, never together.
	 */
	private ExecutorService executorService;
	private AlertDialog.Builder alertDialogBuilder;
	private AlertDialog alertDialog;
	private ProgressDialog progressDialog;
	private UIHandler m_UIHandler;
	private DeviceActivity context;
	private DeviceHttp m_DeviceHttp;
	private SharedPreferences m_cpPreferences;

	private boolean m_IsLarge = false;
	private LinearLayout large;
	/**
	 * Set while a load is queued or running so that repeated onResume calls do not start a second
	 * load; the task clears it after posting its result.
	 */
	private boolean isLoadData = false;
	protected static final String TAG = "device";
	private LinearLayout contentLayout;
	private LinearLayout emptyLayout;
	private LinearLayout addPartLayout;
	private LinearLayout title_ok;
	private LinearLayout goShopLayout;

	/**
	 * Message codes handled by UIHandler: a finished load, and the server's answer to an unbind.
	 */
	public static final int MSG_UPDATE_DATA = 1000;

	public static final int MSG_UNBIND_SUCCESS = 1001;
	public static final int MSG_UNBIND_FAIL = 1002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_device);

		this.context = this;
		m_UIHandler = new UIHandler();
		// The landed_phone entry in this preference file identifies the user to the server; an
		// empty string is sent when none is stored.
		m_cpPreferences = context.getSharedPreferences("telrerex",
				Context.MODE_PRIVATE);
		initMenu();
		initView();
		setOnclick();
	}

	private void initMenu() {
		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}

	// 初始化
	private void initView() {
		title_ok = (LinearLayout) findViewById(R.id.title_ok);
		contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		emptyLayout = (LinearLayout) findViewById(R.id.emptyLayout);
		addPartLayout = (LinearLayout) findViewById(R.id.addPartLayout);
		goShopLayout = (LinearLayout) findViewById(R.id.goShopLayout);
		m_GridView = (GridView) findViewById(R.id.deviceGridview);
		m_DiviceAdapter = new MyDiviceAdapter(context, deviceBeans);
        m_GridView.setSelector(new ColorDrawable(Color.TRANSPARENT));// 设置你的item点击时背景颜色
		m_GridView.setAdapter(m_DiviceAdapter);

		large = (LinearLayout) findViewById(R.id.large);

		// m_IsLarge is true only when the inflated layout contains the view with id large; isLarge
		// reports it.
		if (large == null) {
			m_IsLarge = false;
		} else {
			m_IsLarge = true;
		}
	}

	private void setOnclick() {
		// This and goShopLayout open the same web page in a browser through ACTION_VIEW.
		title_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Uri uri = Uri
						.parse("http://shop.example/device");
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		addPartLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceActivity.this,
						CaptureActivity.class);
				// The capture screen gets its title and a flag asking it to search for Bluetooth
				// accessories.
				intent.putExtra("capture_title", "添加配件");
				intent.putExtra("searchBlueTooth", true);
				startActivity(intent);
			}
		});
		goShopLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Uri uri = Uri
						.parse("http://shop.example/device");
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}

	// 获取数据
	@Override
	protected void onResume() {
		super.onResume();
		initData();

	}

	private void initData() {
		if (!isLoadData) {
			isLoadData = true;

			// 启动加载
			if (executorService == null) {
				executorService = Executors.newSingleThreadExecutor();
			}

			if (m_DeviceHttp == null) {
				m_DeviceHttp = new DeviceHttp();
			}
			showProgress("加载配件中...");
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					// Cleared before each fetch so that a reload replaces the cached devices
					// rather than appending to them.
					deviceBeansCache.clear();
					m_DeviceHttp.getDevice(deviceBeansCache,
							m_cpPreferences.getString("landed_phone",
									""));
					Loggers.d(TAG, "device size:" + deviceBeansCache.size());
					// The handler, not this thread, moves the cache into deviceBeans and refreshes
					// the grid.
					m_UIHandler.sendEmptyMessage(MSG_UPDATE_DATA);
					isLoadData = false;
				}
			});
		}
	}

	/**
	 * The position travels to the handler in arg1 so that the matching row can be removed once the
	 * server agrees.
	 */
	private void unbindData(final Device device,final int postion) {

		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
		}

		if (m_DeviceHttp == null) {
			m_DeviceHttp = new DeviceHttp();
		}
		showProgress("解除配件绑定中...");
		executorService.execute(new Runnable() {

			@Override
			public void run() {
				CodeMsg result = m_DeviceHttp.clearBinding(m_cpPreferences
						.getString("landed_phone", ""),
						device.getMac());
				// Status 0 counts as success; any other status posts MSG_UNBIND_FAIL and leaves
				// the list untouched.
				if (result.getStatus() == 0) {

					Message message = Message.obtain(m_UIHandler,
							MSG_UNBIND_SUCCESS);
					message.arg1 = postion;
					message.sendToTarget();

				} else {

					m_UIHandler.sendEmptyMessage(MSG_UNBIND_FAIL);
				}
			}
		});

	}

	@SuppressLint("HandlerLeak")
	private class UIHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_DATA:
				if (m_DiviceAdapter != null) {
					// The copy and the notify happen together on the UI thread, so the adapter
					// never reads a half-filled list.
					deviceBeans.clear();
					deviceBeans.addAll(deviceBeansCache);
					m_DiviceAdapter.notifyDataSetChanged();
					showEmptyView();
					dismissProgress();
				}
				break;
			case MSG_UNBIND_SUCCESS:
				// Guards against a position that no longer exists, e.g. position 3 after a reload
				// left two devices; the row list is then unchanged but the empty view and dialog
				// are still updated.
				if(deviceBeans.size() > msg.arg1){
					deviceBeans.remove(msg.arg1);
					m_DiviceAdapter.dismissDelete();
					Toast.makeText(context, "解除配件绑定成功", Toast.LENGTH_SHORT).show();
				}
				showEmptyView();
				dismissProgress();
				break;
			case MSG_UNBIND_FAIL:
				Toast.makeText(context, "解除配件绑定失败", Toast.LENGTH_SHORT).show();
				dismissProgress();
				break;
			}
		}
	}
	public void showEmptyView() {
		if(deviceBeans == null || deviceBeans.size() == 0){
			contentLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			
		}
		else{
			emptyLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
		}
				
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupts a running task and drops queued ones; the field is cleared so that a later
		// call would build a new executor.
		executorService.shutdownNow();
		executorService = null;
	}

	/**
	 * Confirming runs unbindData for this device and position; cancelling only closes the dialog,
	 * and touches outside it do not dismiss it.
	 */
	public void showDeleteDialog(final Device device,final int position) {
		alertDialogBuilder = new android.app.AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("温馨提示");
		alertDialogBuilder.setMessage("是否解除绑定");
		alertDialogBuilder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						alertDialog.dismiss();
					}
				});
		alertDialogBuilder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						alertDialog.dismiss();
						unbindData(device,position);

					}
				});

		alertDialog = alertDialogBuilder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	public void showProgress(CharSequence message) {
		
		// Each call creates a new dialog and overwrites the field, so dismissProgress closes the
		// most recently shown one.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.show();

	}

	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

	}

	public void showOkButton() {

	}

	public boolean isLarge() {

		return m_IsLarge;

	}
}
