/*
 * Offers three ways to add a friend: open the contacts screen, open the capture screen with the
 * searchFriend flag, or type a phone number. A typed number is checked with
 * CustomerHttp.isMobileNO. A valid number is passed to FriendUserInfoActivity together with fixed
 * location and description extras. MyHandler hides the top progress bar when it receives code 21.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.http.CustomerHttp;
import com.telrerex.http.FuyaoTixingHttp;

public class FriendAddActivity extends BaseActivity {
	EditText searchEditText;
	private FuyaoTixingHttp mHttp;
	private SharedPreferences cpPreferences;
	public MyHandler mHandler;
	private ProgressBar top_progressBar;
	public final int notifyAdapter = 21;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.friend_add);
		// initView creates mHandler before initMenu finds top_progressBar; both finish inside
		// onCreate, before the handler can process any message on the UI thread.
		initView();
		initMenu();
	}

	private void initMenu() {
		top_progressBar = (ProgressBar) findViewById(R.id.top_progressBar);
		cpPreferences = getSharedPreferences("telrerex",
				Context.MODE_PRIVATE);
		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		TextView toptxt = (TextView) findViewById(R.id.toptxt);
		toptxt.setText("添加好友");
		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		// The right-hand icon is hidden and its listener does nothing.
		toprightimg.setVisibility(View.GONE);
		toprightimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
	}

	private void initView() {
		mHandler = new MyHandler();
		RelativeLayout addFromContactLayout = (RelativeLayout) findViewById(R.id.addFromContactLayout);
		addFromContactLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendAddActivity.this,
						FriendContactActivity.class);
				startActivity(intent);
			}
		});
		RelativeLayout guoqiLayout = (RelativeLayout) findViewById(R.id.guoqiLayout);
		guoqiLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendAddActivity.this,
						CaptureActivity.class);
				intent.putExtra("searchFriend", true);
				startActivity(intent);
			}
		});
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		ImageView searchImg = (ImageView) findViewById(R.id.searchImg);
		searchImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty or blank entry is ignored.
				if (searchEditText.getText().toString().trim() == null
						|| "".equals(searchEditText.getText().toString().trim()))
					return;
				CustomerHttp cusHttp = new CustomerHttp();
				boolean ismobile = cusHttp.isMobileNO(searchEditText.getText()
						.toString().trim());
				if (!ismobile) {
					// An invalid number is replaced in the field by an error message, so that text
					// stays in the field until the user edits it.
					searchEditText.setText("输入的不是手机号码！");
				} else {
					Intent intent = new Intent(FriendAddActivity.this,
							FriendUserInfoActivity.class);
					intent.putExtra("phone_num", searchEditText.getText()
							.toString().trim());
					intent.putExtra("location", "广东深圳");
					intent.putExtra("description", "zzzzzzzzzzzzzzzzzzzzz");
					startActivity(intent);
				}

			}
		});
	}

	/**
	 * Shows a not-found dialog whose only button just closes it.
	 */
	private void initMore() {
		new AlertDialog.Builder(this).setTitle("该用户不存在")
				.setMessage("无法找到该用户，请检查你填写的账号是否正确。")
				.setPositiveButton("确定", null).show();

	}

	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Code 21 only hides the top progress bar; other codes are ignored.
			if (msg.what == notifyAdapter) {

				top_progressBar.setVisibility(View.GONE);

			}

		}
	}

}
