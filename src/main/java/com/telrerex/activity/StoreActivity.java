/*
 * Shows a web page in an embedded WebView with JavaScript enabled. Link navigation stays inside
 * the view, and the title text doubles as a loading indicator. The back key walks the view's
 * history before it closes the screen. A task and handler pair is also defined: the task shows the
 * top progress bar and then posts notifyAdapter, and the handler reacts by hiding the bar and
 * showing a confirmation dialog.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrerex.R;

public class StoreActivity extends BaseActivity  {
	private ProgressBar top_progressBar;
	private SharedPreferences cpPreferences;
	public MyHandler mHandler;
	WebView storeWebView;
	private  AddTask mTask;
	TextView toptxt;
	/**
	 * Message code posted by AddTask and matched in MyHandler.
	 */
	public final int notifyAdapter=21;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.store);
		// The chrome client set up in initView writes to toptxt, which is only assigned in
		// initMenu. This works because progress callbacks reach the main thread after onCreate has
		// returned.
		initView();
		initMenu();
	}

	private void initMenu() {
		top_progressBar = (ProgressBar) findViewById(R.id.top_progressBar);
		cpPreferences = getSharedPreferences("telrerex", Context.MODE_PRIVATE);
		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				StoreActivity.this.finish();
			}
		});
		toptxt = (TextView) findViewById(R.id.toptxt);
		toptxt.setText("Lumora商城");
		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setVisibility(View.GONE);
	}

	private void initView() {
		mHandler=new MyHandler();
		storeWebView = (WebView) findViewById(R.id.storeWebView);
	    WebSettings webSettings=storeWebView.getSettings();
	    webSettings.setJavaScriptEnabled(true);  
		storeWebView.requestFocus();
		storeWebView.loadUrl("http://www.taobao.com");
		
		storeWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Any progress below 100 shows the loading text; reaching 100 puts the screen
				// title back.
				if (newProgress == 100) {
					toptxt.setText("加载完成");
					toptxt.setText("Lumora商城");
				} else {
					toptxt.setText("加载中.......");
				}
			}
		});
	
		storeWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {  
			    view.loadUrl(url);  
			    return true;  
			}
			@Override
			public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
				// Cancelling stops the load of any page whose certificate check failed.
				handler.cancel();
			}
		});
	
	}
	
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		boolean isOK = false;
		// Only the back key is consumed; for every other key the method returns false.
		if (keyCoder == KeyEvent.KEYCODE_BACK) {
			if (storeWebView.canGoBack()) {
				storeWebView.goBack();// 返回前一个页面
			} else {
				finish();
			}
			isOK = true;
		}
		return isOK;
	}
	
	protected class AddTask extends AsyncTask<Object, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			top_progressBar.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(Object... prevID) {
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Completion is handed to MyHandler, which hides the progress bar and opens the
			// dialog.
			mHandler.sendEmptyMessage(notifyAdapter);
		}
	}
	
	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == notifyAdapter) {
				top_progressBar.setVisibility(View.GONE);
				initDialog();
			}
		}
	}
	private void initDialog() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("已成功设置亲信密码！")
				.setNegativeButton("确定", null).show();
	}
}
