/*
 * Wraps an upload in an AsyncTask that signals its caller through the given handler: message 22
 * when it starts and 23 when it ends, with the cm field carried as obj.
 */
package com.telrerex.service;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.telrerex.bean.CodeMsg;
import com.telrerex.http.MedHttp;

public class UploadPicTask extends AsyncTask<Object, Void, String> {

	private final MedHttp mhttp;  //封装的http请求类
	private final SharedPreferences cpPreferences; //本地保存的信息
	private CodeMsg cm; //Json数据封装的实体类
	
	public Handler mHandler; //传递消息的类
	public final int showProgressBar = 22;  //进度框开始
	public final int cancelProgressBar = 23;  //进度框结束
	
	/**
	 * 上传照片
	 * */
	public UploadPicTask (MedHttp mh, SharedPreferences p, Handler m) {
		super();
		mhttp = mh;
		cpPreferences = p;
		mHandler = m;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// onPreExecute runs on the main thread before doInBackground, so message 22 is queued
		// before any background work starts.
		mHandler.sendEmptyMessage(showProgressBar);
	}
 
	@Override
	protected String doInBackground(Object... obj) {

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		mHandler.sendMessage(mHandler.obtainMessage(cancelProgressBar, cm));
	}
}
