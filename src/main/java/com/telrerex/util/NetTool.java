/*
 * Network helpers: connectivity checks through ConnectivityManager, a file download, and a
 * Bluetooth headset check. downFile does nothing when the target path already exists. Otherwise it
 * gets a stream from getInputStreamFromURL, hands it to write2SDFromInput to copy to disk, and
 * closes that stream itself. Failures are printed and become null or -1 rather than being thrown.
 */
package com.telrerex.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telrerex.http.SupperHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetTool {

	/**
	 * 检测当前网络是否为WLAN
	 * 
	 * @param mContext
	 *            Context
	 * @return true 表示当前连接的是WLAN
	 */
	public static boolean isWifi(Context mContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network means no connection, so the result is false as well as for mobile
		// or other types.
		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		} else
			return false;

	}

	/**
	 * 判断是否有已连接的网络
	 * 
	 * @param context
	 * @return true 表示至少有一个网络处于连接状态
	 */
	public static boolean isNetworkAvailable(Context context) {
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns true on the first entry in CONNECTED state; a connecting or suspended network
		// does not count.
		if (connectivity != null) {
			// 获取网络连接管理的对象
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 
	 * @param urlNetFile
	 * @param unZipUrl
	 * @return -1 ：文件未下载 0：文件下载成功 1：文件已存在
	 */
	public static int downFile(String urlNetFile, String unZipUrl) {

		InputStream in = null;
		try {
			File inFile = new File(unZipUrl);

			// An existing file at unZipUrl is taken as already downloaded, whatever its size or
			// content, and no request is sent.
			if (!inFile.exists()) {
				in = getInputStreamFromURL(urlNetFile);
				File downLoadFile = write2SDFromInput(unZipUrl, in);
				 
				// A null result means no input stream was obtained or the download broke off
				// partway; a broken-off file is deleted.
				if (downLoadFile == null) {
					// 文件未下载成功
					return -1;
				} else {
					// 文件下载
					return 0;
				}

			} else {
				// 文件已下载
				return 1;
			}
		} catch (Exception e) {
			// Any exception, including runtime ones from the request, ends in -1 after the finally
			// block closes the stream.
			e.printStackTrace();
		} finally {
			// The stream is closed here because write2SDFromInput never closes its input.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return -1;
	}

	/**
	 * Returns null when the request throws or the server answers with a status other than 200;
	 * the caller passes that null on to write2SDFromInput, which handles it.
	 */
	public static InputStream getInputStreamFromURL(String urlNetFile) {
		InputStream in = null;
		try {
			// Only MalformedURLException and IOException are caught here; other exceptions reach
			// the caller.
			DefaultHttpClient httpClient = SupperHttp.getNewHttpClient(); 
				HttpGet get = new HttpGet(urlNetFile);
				HttpResponse res = httpClient.execute(get);
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					in = res.getEntity().getContent();
				}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return in;
	}

	public static File write2SDFromInput(String fileName, InputStream in) {

		// A null stream is passed straight through as a null result, with no file created.
		if (in == null) {
			return null;
		}

		// FileOutputStream without append truncates any file already at this path.
		File file = new File(fileName);
		OutputStream output = null;

		try {

			output = new FileOutputStream(file);

			byte buffer[] = new byte[8096];

			int count = 0;

			// read returns -1 at end of stream, which ends the loop; each pass writes only the
			// count bytes actually read.
			while ((count = in.read(buffer)) > 0) {

				output.write(buffer, 0, count);

			}

			output.flush();

		} catch (Exception e) {

			e.printStackTrace();
			// The partial file is removed so a later downFile call does not find it and report 1.
			file.delete();
			return null;

		} finally {

			try {

				if (output != null) {

					output.close();

				}

			} catch (IOException e) {

				e.printStackTrace();

			}

		}

		return file;

	}

	@SuppressLint("NewApi")
	public boolean isBlueToothHeadsetConnected() {
		// If the profile query throws, retval keeps this starting value and the method reports
		// true.
		boolean retval = true;
		try {
			// Any state other than STATE_DISCONNECTED, such as connecting, counts as connected.
			if (BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(
					BluetoothHeadset.HEADSET) != BluetoothHeadset.STATE_DISCONNECTED) {
				retval = true;
			} else {
				retval = false;
			}
		} catch (Exception e) {
		}
		return retval;
	}

}
