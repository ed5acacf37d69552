/*
 * Receives callbacks from the push SDK's PushMessageReceiver and turns them into app actions. A
 * successful bind marks the device bound. When a user id arrives, a background task uploads it as
 * the app token together with the phone and password saved in the "telrerex" preferences.
 * Pass-through messages are forwarded to NotificationService for display. Notification arrival and
 * click events read the JSON custom content to start or stop playback through the same service,
 * and for one key value they set a static flag on TelrerexActivity. Tag and unbind callbacks log
 * their result.
 */
package com.branerel.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.telrerex.activity.TelrerexActivity;
import com.telrerex.bean.CodeMsg;
import com.telrerex.http.CustomerHttp;
import com.telrerex.service.NotificationService;
import com.telrerex.util.Loggers;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushMessageReceiver extends PushMessageReceiver {
	/** TAG to Log */
	public static final String TAG = "baidupush";

	/**
	 * Holds the user id from the last onBind, and uploadTokenTask reads it on its worker thread.
	 */
	public String m_appTokenString = null;
	private SharedPreferences m_cpPreferences;
	private CustomerHttp cusHttp; 
	/**
	 * At most one upload is kept: a newer bind cancels the previous task before starting its own.
	 */
	private uploadTokenTask uploadTokenTask;
	/**
	 * 调用PushManager.startWork后，sdk将对push server发起绑定请求，这个过程是异步的。绑定请求的结果通过onBind返回。 如果您需要用单播推送，需要把这里获取的channel
	 * id和user id上传到应用server中，再调用server接口用channel id和user id给单个手机或者用户推送。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 * @param appid
	 *            应用id。errorCode非0时为null
	 * @param userId
	 *            应用user id。errorCode非0时为null
	 * @param channelId
	 *            应用channel id。errorCode非0时为null
	 * @param requestId
	 *            向服务端发起的请求id。在追查问题时有用；
	 * @return none
	 */	
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		String responseString = "onBind errorCode=" + errorCode + " appid="
				+ appid + " userId=" + userId + " channelId=" + channelId
				+ " requestId=" + requestId;
		Loggers.e(TAG, responseString);
		// Only error code 0 marks the device bound; a failed bind leaves the earlier state as it
		// was.
		if(errorCode==0){
			Utils.setBind(context, true);
		}
		updateContent(context, responseString);
		// userId is null when the bind failed, so no upload is attempted then.
		if(userId!=null){
			cusHttp = new CustomerHttp();
			// cusHttp and the preferences must be assigned before execute, because doInBackground
			// reads both.
			m_cpPreferences = context.getSharedPreferences("telrerex",
					Context.MODE_PRIVATE);
			m_appTokenString = userId;
			// cancel(true) asks a running upload to stop and interrupts its thread. A fresh task
			// is needed in any case, because an AsyncTask can be executed only once.
			if(uploadTokenTask!=null){
				uploadTokenTask.cancel(true);
				uploadTokenTask = null;
			}
			uploadTokenTask = new uploadTokenTask();
			uploadTokenTask.execute(0);
		}
	}
	/**
	 *接收透传消息的函数。
	 * @param context  上下文
	 * @param message  推送的消息
	 * @param customContentString  自定义内容,为空或者json字符串
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		String messageString = "透传消息 message=\"" + message
				+ "\" customContentString=" + customContentString;
		Loggers.d(TAG, "message:\n"+message+" \ncustomContentString:\n"+customContentString);
		// Empty or null messages are dropped, so NotificationService never receives a blank push.
		if(!TextUtils.isEmpty(message)){
			showNotification(context, message);
		}
	}

	private void showNotification(Context context,String myvalue){
		// NotificationService must check for these exact literal strings, both for the action and
		// for the extra key.
		Intent notice = new Intent("NotificationService.ACTION_NOTIFICATION");
		notice.setClass(context, NotificationService.class);
		notice.putExtra("NotificationService.PUSH_MESSAGE", myvalue);
		context.startService(notice);
	}
	/**
	 * 接收通知点击的函数。注：推送通知被用户点击前，应用无法通过接口获取通知的内容。
	 * @param context  上下文
	 * @param title  推送的通知的标题
	 * @param description  推送的通知的描述
	 * @param customContentString  自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		String notifyString = "通知点击 title=\"" + title + "\" description=\""
				+ description + "\" customContent=" + customContentString;
		Loggers.e(TAG, notifyString);
		String myvalue = null;
		// With no custom content nothing is parsed, but the click is still passed to
		// updateContent.
		if(!TextUtils.isEmpty(customContentString)){
			try {
				JSONObject customJson = new JSONObject(customContentString);
				// "mykey" may be missing; only the value "1106" sets the static flag on
				// TelrerexActivity.
				if (!customJson.isNull("mykey")) {
					myvalue = customJson.getString("mykey");
					if("1106".equals(myvalue)){
						TelrerexActivity.m_canAcceptPushCode = 1106;
					}
				} 
				// getString throws JSONException when msgType is missing, and the catch below then
				// skips the rest, but a "1106" flag set above stays set. For example,
				// {"mykey":"1106"} sets the flag and stops no playback.
				String msgType = customJson.getString("msgType");
				if (msgType.equals("1107")) {
					// The value "1107" sends NotificationService.MUSIC_STOP; the same value starts
					// playback when the notification arrives.
					stopPlay(context);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		updateContent(context, notifyString);
	}
	private void stopPlay(Context context){
		// No extras are sent, so the service acts on the action string alone.
		Intent notice = new Intent("NotificationService.MUSIC_STOP");
		notice.setClass(context, NotificationService.class);
		context.startService(notice);
	}
	private void MusicPlay(Context context,String content) {
		Intent notice = new Intent("NotificationService.MUSIC_PLAY");
		notice.setClass(context, NotificationService.class);
		context.startService(notice);
	}

	/**
	 * 接收通知到达的函数。
	 * @param context  上下文
	 * @param title  推送的通知的标题
	 * @param description  推送的通知的描述
	 * @param customContentString  自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationArrived(Context context, String title,
			String description, String customContentString) {
		String notifyString = "onNotificationArrived  title=\"" + title
				+ "\" description=\"" + description + "\" customContent="
				+ customContentString;
		Log.d(TAG, notifyString);
		// Parsing happens only for non-empty custom content. Invalid JSON is printed and ignored,
		// and the arrival is still passed to updateContent.
		if(!TextUtils.isEmpty(customContentString)){
			try {
				JSONObject customJson = new JSONObject(customContentString);
				String myvalue = null;
				if (!customJson.isNull("mykey")) {
					myvalue = customJson.getString("mykey");
				} 
				// As in onNotificationClicked, a missing msgType throws and is caught, so no
				// playback starts; the value "1107" starts it.
				String msgType = customJson.getString("msgType");
				if(msgType.equals("1107")){
					MusicPlay(context,customContentString);
					showText();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		updateContent(context, notifyString);
	}
	private void showText(){
	}
	/**
	 * setTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
	 * @param sucessTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onSetTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		Log.d(TAG, responseString);

		updateContent(context, responseString);
	}

	/**
	 * delTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
	 * @param sucessTags
	 *            成功删除的tag
	 * @param failTags
	 *            删除失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onDelTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		Log.d(TAG, responseString);

		updateContent(context, responseString);
	}

	/**
	 * listTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示列举tag成功；非0表示失败。
	 * @param tags
	 *            当前应用设置的所有tag。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
		String responseString = "onListTags errorCode=" + errorCode + " tags="
				+ tags;
		Log.d(TAG, responseString);

		updateContent(context, responseString);
	}

	/**
	 * PushManager.stopWork() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示从云推送解绑定成功；非0表示失败。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		String responseString = "onUnbind errorCode=" + errorCode
				+ " requestId = " + requestId;
		Log.d(TAG, responseString);

		updateContent(context, responseString);
	}

	private void updateContent(Context context, String content) {
	}
	
	/**
	 * Runs the token upload off the main thread. It relies on cusHttp, m_cpPreferences and
	 * m_appTokenString, which onBind sets before execute.
	 */
	protected class uploadTokenTask extends AsyncTask<Integer, Void, String> {
		private CodeMsg cm;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... arg0) {
			// Sends the saved phone and password, or empty strings when none is stored, together
			// with the user id. The result is kept in cm and null is returned.
			cm = MyPushMessageReceiver.this.cusHttp.uploadToken(
					m_cpPreferences.getString("landed_phone",
							""), m_cpPreferences.getString("landed_pwd",
									""), m_appTokenString);
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

}
