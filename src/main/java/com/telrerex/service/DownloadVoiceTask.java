/*
 * Downloads one audio file on an AsyncTask background thread into the local sound directory and
 * reports to the caller's Handler through message codes. onPreExecute posts showProgressBar.
 * doInBackground passes the first argument's string form to saveVoiceToSd, which posts playVoice
 * with the saved path after a complete download. onPostExecute then posts cancelProgressBar
 * carrying the cm field. The SharedPreferences passed to the constructor is only stored.
 */
package com.telrerex.service;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Customer;
import com.telrerex.util.Loggers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadVoiceTask extends AsyncTask<Object, Void, String> {
	private final SharedPreferences cpPreferences;
	public Handler mHandler;
	private CodeMsg cm;
	public final int showProgressBar = 22;
	public final int cancelProgressBar = 23;
	public final int playVoice= 32;

	public DownloadVoiceTask(SharedPreferences cpPreferences,final Handler pHandler) {
		this.cpPreferences = cpPreferences;
		this.mHandler = pHandler;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mHandler.sendEmptyMessage(showProgressBar);
	}

	@Override
	protected String doInBackground(Object... obj) {
		if (null != obj && null != obj[0]) {
			// The returned path is discarded; it reaches the Handler only through the playVoice
			// message, and onPostExecute always receives null.
			saveVoiceToSd(obj[0].toString());
		}

		return null;
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);
		mHandler.sendMessage(mHandler.obtainMessage(cancelProgressBar, cm));
	}
	
	public static String convertUrlToFileName(String url)
	{
		if (url == null)
		{
			return null;
		}
		String[] strs = url.split("/");
		return strs[strs.length-1];
	}

	/**
	 * Returns the saved path on success, null for a null URL, and an empty string for an empty URL
	 * or an I/O failure. An existing file with the same name is overwritten.
	 */
	public String saveVoiceToSd(String urlString)
	{
		// 确保欲存入SD 卡的数据不为空
		if (urlString == null)
		{
			return null;
		}
		if ("".equals(urlString))
		{
			return "";
		}

		String filename = convertUrlToFileName(urlString);
		Loggers.e("xiaoma---",urlString + "="+ filename);
		String dir = Customer.LOCAL_sound_PATH;
		// 判断文件夹是否存在，如果不存在就创建，否则不做任何。
		File dirFile = new File(dir);
		if (!dirFile.exists())
		{
			dirFile.mkdirs(); // 新建文件夹
		}
		File file = new File(dir + "/" + filename);
		OutputStream fileOutput = null;
		InputStream istream = null;
		try
		{
			URL url = new URL(urlString);
			URLConnection con = url.openConnection();
			istream = con.getInputStream();

			// The output file is opened only after the connection has produced a stream, so an
			// unreachable URL creates no file.
			fileOutput = new FileOutputStream(file);
			/** 将指定的输入流以字节流的方式写入到输出流中 */
			byte[] buffer = new byte[4096];
			while (true)
			{
				// read fills up to 4096 bytes and returns -1 only at end of stream; writing
				// exactly index bytes keeps a short final read from copying stale buffer contents.
				int index = istream.read(buffer);
				if (index == -1)
				{
					break;
				}
				fileOutput.write(buffer, 0, index);
			}
			fileOutput.flush();
			
			// Sent only after every byte has been written and flushed, with the full path as the
			// message obj.
			mHandler.sendMessage(mHandler.obtainMessage(playVoice,dir+ "/" + filename));
			return dir + "/" + filename;
		}
		catch (FileNotFoundException e1)
		{
			Loggers.w("ImageFileCache", "FileNotFoundException");
			return "";
		}
		catch (IOException e2)
		{
			Loggers.w("ImageFileCache", "IOException" + e2.getMessage());
			return "";
		}
		finally
		{
			try
			{
				if (fileOutput != null)
					fileOutput.close();
				if (istream != null)
					istream.close();

			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

}
