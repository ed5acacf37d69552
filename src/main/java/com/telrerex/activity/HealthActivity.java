/*
 * Shows one family health record: a header with name, birthday, height, weight and avatar, above a
 * WebView page for that record. onCreate builds the top menu, then initView, then initWebView;
 * initView must come first because it creates the Record whose id the page URL uses. RecordTask
 * fetches the record details off the UI thread and posts notifyAdapter to the static MyHandler.
 * The handler fills the header and starts DownlodPicTask, whose notifyDeviceAdapter message then
 * shows the avatar. Each message is handled on the thread that built MyHandler.
 */
package com.telrerex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.bean.Record;
import com.telrerex.http.ImageDownload;
import com.telrerex.http.RecordHttp;

@SuppressLint("SetJavaScriptEnabled")
public class HealthActivity extends BaseActivity {
	WebView healthWebView;
	TextView famliyNameTxt, birthdayTxt, heighttxt, weightTxt, toptxt;
	ImageView userAvatarImg;
	private ProgressBar top_progressBar;
	private RecordHttp mHttp;
	/**
	 * Static so code outside this activity can post messages to it; it is replaced each time
	 * initView runs.
	 */
	public static MyHandler mHandler;
	private static final int SHOW_DATAPICK = 0;
	private RecordTask recordTask;
	private Record rd;
	private ImageDownload imgdown;
	private DownlodPicTask downlodPicTask;
	/**
	 * Message codes sent by RecordTask (record loaded) and DownlodPicTask (avatar ready).
	 */
	public final int notifyAdapter = 21;
	public final int notifyDeviceAdapter = 22;
	public static int BACK_TO_HEALTH_ACITIVITY = 23;
	public static int BACK_TO_HEALTH_ACITIVITY_FOR_UPDATE = 24;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.health);
		initMenu();
		initView();
		initWebView();
	}

	/*
	 * 初始化顶部菜单
	 */
	private void initMenu() {
		top_progressBar = (ProgressBar) findViewById(R.id.top_progressBar);
		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		toptxt = (TextView) findViewById(R.id.toptxt);
		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(HealthActivity.this, ShareContactActivity.class);
				// The record id is passed on as a String here; a missing extra becomes "0".
				intent.putExtra("recordId", String.valueOf(HealthActivity.this.getIntent()
						.getIntExtra("recordId", 0)));
				startActivity(intent);
			}
		});
	}

	/*
	 * 初始化webView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		healthWebView = (WebView) findViewById(R.id.healthWebView);
		healthWebView.getSettings().setJavaScriptEnabled(true);
		healthWebView.requestFocus();
		healthWebView.setHorizontalScrollBarEnabled(false);
		// The record id comes from the Record that initView created from the intent extra.
		String urlAddr = "https://api.example:8443/graphics/health.action?recordId="
				+ String.valueOf(rd.getRecordId());
		healthWebView.loadUrl(urlAddr);
		healthWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					toptxt.setText("加载完成");
					toptxt.setText("健康管理");
				} else {
					toptxt.setText("加载中.......");
				}
			}
		});
		healthWebView.setWebViewClient(new WebViewClient() {
			// Returning true after loading the URL keeps every followed link inside this WebView.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// On any certificate error the load is cancelled rather than continued.
				handler.cancel();
			}
		});

	}

	/*
	 * 重写back
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		// Only the back key is consumed: it steps back through the WebView's history, then closes
		// the activity when there is none. Other keys return false without calling the superclass.
		boolean flag = false;
		if (keyCoder == KeyEvent.KEYCODE_BACK) {
			if (healthWebView.canGoBack()) {
				healthWebView.goBack();
			} else {
				finish();
			}
			flag = true;
		}
		return flag;
	}

	private void initView() {
		userAvatarImg = (ImageView) findViewById(R.id.userAvatarImg);
		famliyNameTxt = (TextView) findViewById(R.id.famliyNameTxt);
		birthdayTxt = (TextView) findViewById(R.id.birthdayTxt);
		heighttxt = (TextView) findViewById(R.id.heighttxt);
		weightTxt = (TextView) findViewById(R.id.weightTxt);
		// A missing extra gives 0, which is then used both for the click target and for the fetch.
		final int recordId = this.getIntent().getIntExtra("recordId", 0);
		RelativeLayout userinfoLayout = (RelativeLayout) findViewById(R.id.userinfoLayout);
		userinfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(HealthActivity.this, RecordAddDoneActivity.class);
				intent.putExtra("recordId", recordId);
				startActivity(intent);
			}
		});
		// 初始化句柄
		mHttp = new RecordHttp();
		mHandler = new MyHandler();
		// A placeholder holding only the id; RecordTask replaces it with the fetched record.
		rd = new Record();
		rd.setRecordId(recordId);
		recordTask = new RecordTask();
		recordTask.execute();
	}

	/*
	 * 显示档案信息和头像。
	 */
	private void initRecord() {
		// rd is null when the fetch returned null, and then the header stays empty.
		if (rd != null) {
			String birthday, height, weight;
			birthday = rd.getBirthday();
			height = rd.getHeight();
			weight = rd.getWeight();
			famliyNameTxt.setText(rd.getRecordName());
			// The literal text "null" is shown as empty. For example, a birthday of "null" leaves
			// the label bare, while a height of "170" gives "身高：170 cm".
			birthdayTxt.setText("生日时间："
					+ ("null".equals(birthday) ? "" : birthday));
			heighttxt.setText("身高："
					+ ("null".equals(height) ? "" : height) + " cm");
			weightTxt.setText("体重："
					+ ("null".equals(weight) ? "" : weight) + " kg");
			if (rd.getBm() != null) {
				userAvatarImg.setImageBitmap(this.rd.getBm());
			} else {
				userAvatarImg.setImageResource(R.drawable.head60_2x);
			}
		}
	}

	/*
	 * 加载图像。
	 */
	private void initAvatar() {
		// No null check on rd here. This runs only from notifyDeviceAdapter, which DownlodPicTask
		// sends after being started with rd non-null.
		if (rd.getBm() != null) {
			userAvatarImg.setImageBitmap(this.rd.getBm());
		} else {
			userAvatarImg.setImageResource(R.drawable.head60_2x);
		}
	}

	public class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			if (msg.what == notifyAdapter) {
				top_progressBar.setVisibility(View.GONE);
				initRecord();
				// The avatar download starts only after the text fields are filled, so the avatar
				// updates in a second step.
				if (rd != null) {
					downlodPicTask = new DownlodPicTask();
					downlodPicTask.execute();
				}
			} else if (msg.what == notifyDeviceAdapter) {
				top_progressBar.setVisibility(View.GONE);
				initAvatar();
			} else if (msg.what == SHOW_DATAPICK) {
				// Message 0 shows the dialog that onCreateDialog builds for that id.
				onCreateDialog(SHOW_DATAPICK).show();
			} else if (msg.what == BACK_TO_HEALTH_ACITIVITY) {
				finish();
			} else if (msg.what == BACK_TO_HEALTH_ACITIVITY_FOR_UPDATE) {
				// A message without a Record keeps the current rd and just redraws it.
				if (msg.obj != null) {
					rd = (Record) msg.obj;
				}
				initRecord();
				if (rd != null) {
					downlodPicTask = new DownlodPicTask();
					downlodPicTask.execute();
				}
			}
		}
	}

	/*
	 * 线程，得到个人资料。
	 */
	protected class RecordTask extends AsyncTask<Object, Void, String> {
		protected void onPreExecute() {
			super.onPreExecute();
			top_progressBar.setVisibility(View.VISIBLE);
		}

		protected String doInBackground(Object... prevID) {
			// The fetched record replaces rd. This write happens on the background thread; the UI
			// reads it only after onPostExecute posts notifyAdapter.
			rd = mHttp.getRecordDetail(rd.getRecordId());
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mHandler.sendEmptyMessage(notifyAdapter);
		}
	}

	/*
	 * 线程，下载头像。
	 */
	protected class DownlodPicTask extends AsyncTask<Object, Void, String> {
		Bitmap bitmap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... obj) {
			// A null or empty picture address clears the bitmap, so initAvatar falls back to the
			// default head image.
			if (rd.getPic() != null && !"".equals(rd.getPic())) {
				if (imgdown == null) {
					// Created lazily once and reused by later downloads, such as a refresh after
					// message 24.
					imgdown = new ImageDownload();
				}
				bitmap = imgdown.getBitMapFromUrl(rd.getPic(), "");
				rd.setBm(bitmap);
			} else {
				rd.setBm(null);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Posted only after the bitmap has been stored in rd, so initAvatar sees the result.
			mHandler.sendEmptyMessage(notifyDeviceAdapter);
		}
	}
}
