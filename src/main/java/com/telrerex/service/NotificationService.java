/*
 * Shows push messages as status-bar notifications, plays a looping alarm sound and wakes the
 * screen. onStartCommand dispatches on the intent action. A JSON push is parsed with Gson and
 * shown under id 505 when its custom content has msgId 1106, and under id 100 otherwise. The other
 * actions stop the service, cancel a notification, or start and stop the looping raw call sound
 * together with a timed wake lock. Tapping or dismissing a notification sends a broadcast to the
 * inner receiver, which opens TelrerexActivity, resets the unread count in the "telrerex"
 * preferences, or both.
 */
package com.telrerex.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telrerex.R;
import com.telrerex.activity.TelrerexActivity;
import com.telrerex.bean.push.PushBean;
import com.telrerex.util.Loggers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationService extends Service {

	private static final String TAG = "NotificationService";
	public static final String PUSH_MESSAGE = "NotificationService.PUSH_MESSAGE";
	public static final String ACTION_NOTIFICATION = "NotificationService.ACTION_NOTIFICATION";
	public static final String ACTION_STOP = "NotificationService.ACTION_STOP";
	public static final String ACTION_CLEAR = "NotificationService.ACTION_CLEAR";
	public static final String TAG_ID = "NotificationService.TAG_ID";
	public static final String MUSIC_PLAY = "NotificationService.MUSIC_PLAY";
	public static final String MUSIC_STOP = "NotificationService.MUSIC_STOP";
	private static final int default_id = 100;
	/**
	 * Each kind of notification reuses one id, so a newer message of the same kind replaces the
	 * one already shown.
	 */
	private static final int sos_id = 505;

	public static final String ACTION_DEFAULT = "NotificationService.ACTION_DEFAULT";
	public static final String ACTION_SOS = "NotificationService.ACTION_SOS";
	/**
	 * Key of the unread count in the "telrerex" preferences. Each default notification raises it,
	 * and the receiver resets it to 0.
	 */
	public static final String NOTIFICATION_NUMBER = "NOTIFICATION_NUMBER";

	public NotificationManager mNotificationManager;
	MediaPlayer player;
	AudioManager audioManager;
	PowerManager pm; //电源管理
	private StartBroadCast m_BroadCast; 
	private PowerManager.WakeLock m_wakeLockObj = null; //应用唤醒作用
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		player = MediaPlayer.create(getApplicationContext(), R.raw.call);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		initStartBroadcast();
	}
	
	private void initStartBroadcast() {
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(ACTION_DEFAULT); 	    
	    filter.addAction(ACTION_SOS);
	    filter.addAction(ACTION_CLEAR);
	    // Gives this receiver the highest priority among ordered-broadcast receivers for these
	    // actions.
	    filter.setPriority(Integer.MAX_VALUE);
	    m_BroadCast = new StartBroadCast();
	    // Registered on the application context, which is why onDestroy unregisters it on that
	    // same context.
	    getApplicationContext().registerReceiver(m_BroadCast,filter); //动态注册绑定广播机制和接口创建
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
				if (ACTION_NOTIFICATION.equals(intent.getAction())) {
					// The push arrives as a JSON string extra; if parseValuse returns null,
					// nothing is shown.
					String valuse = intent.getExtras().getString(PUSH_MESSAGE);
					PushBean pushMassage = parseValuse(valuse);
					if (pushMassage != null) {
						showNotification(pushMassage);

					}
				}else if (ACTION_STOP.equals(intent.getAction())) {
					stopSelf();
				}else if (ACTION_CLEAR.equals(intent.getAction())) {
					// getInt returns 0 when TAG_ID is absent, and id 0 matches neither 100 nor
					// 505.
					int id = intent.getExtras().getInt(TAG_ID);
					clearNotify(id);
				}else if (MUSIC_PLAY.equals(intent.getAction())) {
					if (player != null) {
						// MediaPlayer.create returns a player that is already prepared. Stopping
						// it first puts it in the Stopped state, from which prepare() is allowed,
						// so a repeated MUSIC_PLAY restarts playback from the beginning.
						player.stop();
					}
					setVoiceMax();// 设置音量为最大
					
					try {
						player.prepare();
						player.setLooping(true);
						player.start();
						// 3*1000 ms means the screen-on lock times out after 3 seconds, while the
						// sound keeps looping until MUSIC_STOP.
						AcquireWakeLock(3*1000);  //推送紧急事故是亮屏幕，激活
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else if (MUSIC_STOP.equals(intent.getAction())) {
					player.stop();
					// This only releases the lock if it is still held; once the 3-second timeout
					// has passed, it does nothing.
					ReleaseWakeLock();
				}
			}
			return super.onStartCommand(intent, flags, startId);
		}

	/**
	 * 显示消息
	 * 
	 * @param pushMassage
	 */
	private void showNotification(PushBean pushMassage) {
		PushBean.Content content = pushMassage.getCustom_content();
		if(content!=null){
			// msgId 1106 selects the SOS path (id 505); any other msgId, or missing custom
			// content, selects the default path (id 100).
			if (content.getMsgId() == 1106) {
				// 紧急事故，
				showSosNotification(pushMassage);
			} else {
				// 普通消息
				showDefaultNotification(pushMassage);
			}
		}else {
			// 普通消息
			showDefaultNotification(pushMassage);
		}
	}

	private void showSosNotification(PushBean pushMassage) {
		showNotification(pushMassage, sos_id);

	}

	private void showDefaultNotification(PushBean pushMassage) {
		showNotification(pushMassage, default_id);
	}
	/**
	 * 显示通知
	 * 
	 * @param pushMassage
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(PushBean pushMassage,int notifyId){
		Log.d("message", "-------------------tickerText1-----------------------");
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		Intent intent = new Intent();
		// Tapping an SOS notification broadcasts ACTION_SOS, which only opens the activity.
		// Default notifications also get a delete intent, so swiping one away broadcasts
		// ACTION_CLEAR and the receiver resets the unread count.
		if(notifyId==sos_id){
			intent.setAction(ACTION_SOS);
		}else {
			intent.setAction(ACTION_DEFAULT);
			PendingIntent pd = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(ACTION_CLEAR), 0);
			mBuilder.setDeleteIntent(pd); //delete in notification bar 点消除后触发
			
		}
		// With request code 0 and flags 0, an equal intent reuses the existing PendingIntent
		// instead of creating another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0); //可以绑定activity or  Broadcast
	
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setContentTitle(pushMassage.getTitle());
		mBuilder.setContentText(pushMassage.getDescription());
		mBuilder.setContentIntent(pendingIntent);
		
		RemoteViews view_custom = new RemoteViews(getPackageName(), R.layout.notification_layout);
		view_custom.setTextViewText(R.id.textTitle, pushMassage.getTitle());
		view_custom.setTextViewText(R.id.textContent, pushMassage.getDescription());
		view_custom.setTextViewText(R.id.textTime,getCurrentTime());
		if(notifyId==sos_id){
			view_custom.setViewVisibility(R.id.newMsgTxt, View.GONE);
		}else {
			// The stored count is incremented before it is shown. The badge appears from the
			// second unread message and caps its text, e.g. 1 hides it, 5 shows "5" and 120 shows
			// "99+".
			int notificationNumber = getNoReadNotificationNumber();
			if(notificationNumber>1){
				view_custom.setViewVisibility(R.id.newMsgTxt, View.VISIBLE);
				view_custom.setTextViewText(R.id.newMsgTxt, notificationNumber>99?"99+":(""+notificationNumber));
			}else {
				view_custom.setViewVisibility(R.id.newMsgTxt, View.GONE);
			}
		}
		mBuilder.setContent(view_custom);

		Notification mNotification = mBuilder.getNotification();

		// These fields are set after getNotification(), overriding what the builder produced.
		mNotification.contentView = view_custom;
		mNotification.icon=R.drawable.ic_launcher;
		mNotification.defaults = Notification.DEFAULT_VIBRATE;
		// SOS notifications are auto-cancelled on tap and marked ongoing so they cannot be swiped
		// away. Default notifications get no flags and add the default sound to vibration.
		if(notifyId==sos_id)
		    mNotification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
		else{
		     mNotification.flags = 0;
		     mNotification.defaults |= Notification.DEFAULT_SOUND;
		}
		mNotification.tickerText = pushMassage.getTitle();
		Toast.makeText(getApplicationContext(), "11111111111111111111111111", 3000).show();
		Log.d("message", "-------------------tickerText2-----------------------");
		
		if (notifyId == sos_id) {
			// SOS notifications play the app's raw call resource instead of the default sound.
			mNotification.sound = Uri.parse("android.resource://" + getPackageName() + "/raw/call");
		}
		mNotification.when = System.currentTimeMillis();
		
		// Posting under an id that is already showing replaces that notification.
		mNotificationManager.notify(notifyId, mNotification);
		Log.d("message", "-------------------tickerText3-----------------------");
		
	}
	public int getNoReadNotificationNumber(){
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("telrerex", Context.MODE_PRIVATE);
		int currentNumber = preferences.getInt(NOTIFICATION_NUMBER, 0);
		currentNumber++;
		// commit writes synchronously, so the next read sees the new count.
		preferences.edit().putInt(NOTIFICATION_NUMBER, currentNumber).commit();
		return currentNumber;
	}
	@SuppressLint("SimpleDateFormat")
	private String getCurrentTime(){
		// Formats as 24-hour hours and minutes in the default time zone, e.g. 14:05.
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("HH:mm");
		return simpleDateFormat.format(new Date(System.currentTimeMillis()));
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (m_BroadCast != null) {
		    getApplicationContext().unregisterReceiver(m_BroadCast);
		}
		if (player != null) {
			player.release();
		}
	}

	public PushBean parseValuse(String valuse) {
		Gson gson = new Gson();
		PushBean pushBean = null;

		try {
			// Gson throws on malformed JSON, which is logged here and leaves pushBean null; a null
			// string also yields null.
			pushBean = gson.fromJson(valuse, PushBean.class);
		} catch (Exception e) {
			Loggers.d(TAG, "parseValuse:\n", e);
		}
		return pushBean;
	}

	public void clearNotify(int notifyId) {
		mNotificationManager.cancel(notifyId);
	}

	public void clearAllNotify() {
		mNotificationManager.cancelAll();
	}

	/**
	 * 广播接收者
	 */
	class StartBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();

				// A tap on a default notification resets the count and opens the activity, an SOS
				// tap only opens it, and a dismissal only resets the count.
				if (ACTION_DEFAULT.equals(action)) {
					clearNotificationNumber();
					start(context);
				}

				if (ACTION_SOS.equals(action)) {
					start(context);
				}
				if (ACTION_CLEAR.equals(action)) {
					clearNotificationNumber();
				}
			}
		}
		
		private void start(Context context) {
			Intent broadcastIntent = new Intent();
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context,
			// which is not an activity.
			broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			broadcastIntent.setClass(context, TelrerexActivity.class);
			context.startActivity(broadcastIntent);
		}
	}
	
	private void clearNotificationNumber(){
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("telrerex", Context.MODE_PRIVATE);
		preferences.edit().putInt(NOTIFICATION_NUMBER, 0).commit();
	}
	
	
	public void setVoiceMax() {
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// FLAG_REMOVE_SOUND_AND_VIBRATE removes any queued or playing volume-change sound or
		// vibration.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}
	
	
	public void AcquireWakeLock(long milltime) {
		// A second call while the lock is held does nothing; a lock whose timeout has expired is
		// replaced.
		if (m_wakeLockObj == null || !m_wakeLockObj.isHeld()) {
		    /* PowerManager 是电源管理的接口
		     * FULL_WAKE_LOCK 保持屏幕和键盘全亮
		     */
		    m_wakeLockObj = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);  //设置需要锁定的状态：屏幕全亮，获取时唤醒屏幕
		    // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
		    // ON_AFTER_RELEASE keeps it on briefly after release. The timed acquire lets go by
		    // itself after milltime ms.
		    m_wakeLockObj.acquire(milltime);
		}
    }
	
	public void ReleaseWakeLock() {
		Log.i(TAG," ---------------------------------取消点亮");
		if (m_wakeLockObj != null) {
			// A lock that timed out is no longer held and stays in the field; AcquireWakeLock
			// replaces it.
			if (m_wakeLockObj.isHeld()) {
				m_wakeLockObj.release();
				m_wakeLockObj = null;
			}
		}
	}
}
