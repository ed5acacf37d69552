/*
 * Downloads a new APK in the background while showing progress in an ongoing notification, then
 * opens the system installer if the file's package name and signatures match the running app. A
 * start command reads the "updatepackage" extra as the download address and posts message 15 to
 * the inner handler, which starts a DownloadApkTask. The download loop posts 17 after each chunk
 * to refresh the percentage, and the task's completion posts 16 to finish up. The progress
 * counters and the downloaded file are fields shared between the background thread and the
 * handler. Message 15 must run before 17, because 17 reuses the notification that notif creates.
 */
package com.telrerex.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.telrerex.R;
import com.telrerex.activity.UpgradeActivity;
import com.telrerex.bean.Customer;
import com.telrerex.http.SupperHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

@SuppressLint("HandlerLeak")
public class UpgradeService extends Service {
	private UpgradeHandler upgradeHandler;
	private NotificationManager notificationManager;
    private Notification notification;
    private PendingIntent contentIntent;
    private DownloadApkTask downloadApkTask = null;
    private String updatepackage;
    private File file;
    private Intent intent;
    /**
     * Bytes expected and bytes received so far; the download thread writes them and the handler
     * reads them for message 17.
     */
    private float total = 0;
	private float count = 0;
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try {
			updatepackage = intent.getStringExtra("updatepackage");
			if (upgradeHandler == null) {
				upgradeHandler = new UpgradeHandler();
			}
			upgradeHandler.sendEmptyMessage(15);
			if (SupperHttp.isDebug) {
				Log.i("UpgradeTask-------", "onStart");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
		if (downloadApkTask != null) {
			downloadApkTask.cancel(true);
			downloadApkTask = null;
		}
		super.onDestroy();
	}
	
	class UpgradeHandler extends Handler{
		@Override
		public void handleMessage( Message msg) {
			if (msg.what == 17) {
				// Gives a percentage with one decimal: a count of 1234 out of a total of 5000
				// gives 246.8, which rounds to 247 and then becomes 24.7.
				Float count1 = ((count / total) * 1000);
				Float result1 = (float) Math.round(count1);
				Float result = result1 / 10;

				if (intent == null) {
					intent = new Intent(UpgradeService.this,
							UpgradeActivity.class);
				}

				if (contentIntent == null) {
					contentIntent = PendingIntent.getActivity(
							UpgradeService.this, 0, intent, 0);
				}

				// Uses the same id 1060 as notif, so each update replaces the single ongoing
				// notification.
				notification.setLatestEventInfo(UpgradeService.this,
						getString(R.string.app_name),
						getString(R.string.upgrade_start)+"   " + result + "%", contentIntent);
				notificationManager.notify( 1060, notification);

			} else if (msg.what == 15) {
				notif(getString(R.string.upgrade_start));
				// Any earlier download is cancelled first, so a repeated start command runs only
				// one task.
				if (downloadApkTask != null) {
					downloadApkTask.cancel(true);
					downloadApkTask = null;
				}
				downloadApkTask = new DownloadApkTask();
				downloadApkTask.execute();
			} else if (msg.what == 16) {
				notif(getString(R.string.uploaddone));
				if (notificationManager != null) {
					// The completion notice is posted and then removed at once under the same id.
					notificationManager.cancel( 1060);
				}
				
				// The task posts 16 even when the download threw, so this check is what keeps a
				// partial or foreign file from reaching the installer.
				if (file != null && file.exists() && hasSameSignature(file)) {

					try {
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
						startActivity(intent);
						
						// Stopping the service runs onDestroy, which clears any remaining
						// notifications.
						Intent stopupgrade = new Intent(UpgradeService.this, UpgradeService.class);
						UpgradeService .this.stopService(stopupgrade);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		
		}
	}
	
	@Override
	public IBinder onBind(Intent bindIntent) {
		return null;
	}
	
	private boolean hasSameSignature(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
					PackageManager.GET_SIGNATURES);
			// An archive the package manager cannot parse yields null here, so a truncated
			// download fails the check.
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element in order, so both the
			// length and the order must match.
			return getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private void notif(String text) {

		try {

			if (notificationManager == null) {
				notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
			}

			if (notification == null) {
				notification = new Notification( R.drawable.icon58, text,
						System.currentTimeMillis() );
			}

			notification.icon = android.R.drawable.stat_sys_download;

			notification.defaults = Notification.DEFAULT_LIGHTS;
			// FLAG_NO_CLEAR keeps the user from dismissing the notification while the download
			// runs.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.when = System.currentTimeMillis();
			notification.iconLevel = 5;

			intent = new Intent(this, UpgradeActivity.class);

			contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

			notification.setLatestEventInfo(this, getString( R.string.app_name ),
					text, contentIntent );

			notificationManager.notify( 1060,
					notification );

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public class DownloadApkTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			upgradeHandler.sendEmptyMessage( 16);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Errors are handled inside downloadNewApk, and onPostExecute does not use the Boolean
			// result.
			downloadNewApk( updatepackage );
			return null;
		}
	}
	
	/**
	 * 下载文件
	 */
	private void downloadNewApk(final String urlStr) {
		if (urlStr != null && !"".equals( urlStr )) {
			InputStream in = null;
			OutputStream out = null;
			try {
				// The local file name is everything after the last slash: for a/b/app.apk it is
				// app.apk, and with no slash it is the whole string.
				String filename = urlStr.substring( urlStr.lastIndexOf( "/" ) + 1);
				File file2 = new File( Customer.LOCAL_APK_PATH );
				if (!file2.exists()) {
					file2.mkdir();
				}
				file = new File( Customer.LOCAL_APK_PATH, filename );
				// createNewFile leaves an existing file in place and FileOutputStream then
				// truncates it, so a rerun overwrites the earlier download.
				file.createNewFile();
				URL url = new URL( urlStr );
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				in = conn.getInputStream();
				out = new FileOutputStream( file );
				byte[] buffer = new byte[4096];
				int read = 0;
				total = conn.getContentLength();
				count = 0;
				while ((read = in.read( buffer )) != -1) {
					out.write( buffer, 0, read );
					count = count + read;
					// Sends at most one progress message per 4096-byte read, and each one is
					// handled on the main thread.
					upgradeHandler.sendEmptyMessage(17);
				}
				out.flush();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {

				try {
					if (out != null) {
						out.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}
}
