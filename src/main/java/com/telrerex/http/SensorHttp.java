/*
 * Fetches the latest environment readings for one user and marks readings that are not from the
 * current day. getSensorInfo posts the user name given to the constructor inside a "users" array.
 * pareDeviceFromJson maps each returned user to SensorInfo and appends it to the caller's list.
 * Before a user is appended, each reading of type "1" whose measure time isTodayData rejects gets
 * the value "-1".
 */
package com.telrerex.http;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telrerex.bean.EnvData;
import com.telrerex.bean.SensorInfo;
import com.telrerex.util.Loggers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class SensorHttp extends  SupperHttp{
	
	private static final String TAG="telrerex";
	/**
	 * This is the user name sent by getSensorInfo. A null id is sent as the text "null", because
	 * String.valueOf turns null into that word.
	 */
	String reqID = null;
	public SensorHttp(String id){
		this.reqID = id;
	}
	
	public ArrayList<SensorInfo> getSensorInfo(ArrayList<SensorInfo> SensorList) {
		// This body uses double quotes and JSONObject.quote, which escapes the name, unlike the
		// single-quoted text in RecordHttp.
		String inputJson=headJson+",\"users\":[{\"userName\":"+JSONObject.quote(String.valueOf(reqID))+"}]}";
		List<NameValuePair> params=getModelParams();
		params.add(new BasicNameValuePair("req", inputJson));
		try {
			String url=urlStr+"getLastedEnvData.action";
			InputStream ins = getInputStream(url, params);
			String jsonStr = ConvertStream2Json(ins);
			if(isDebug){
				Loggers.e(TAG,"getDevice------\n" + jsonStr);
			}
			// Returns SensorList with the users appended, or null if the request or the parsing
			// throws.
			return pareDeviceFromJson(SensorList,jsonStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 传感器最新数据解析
	 */
	public ArrayList<SensorInfo> pareDeviceFromJson( ArrayList<SensorInfo> mList, String jsonData) {
		try {
			JSONObject  jsonObj = new JSONObject(jsonData);
			JSONArray users = jsonObj.getJSONArray("users");
			if (users!=null && users.length() > 0) {
				
				Gson gson=new Gson();
				for (int i = 0; i < users.length(); i++) {
					SensorInfo sensorInfo = gson.fromJson(users.get(i).toString(), SensorInfo.class);
					ArrayList<EnvData> envs = sensorInfo.getEnvDatas();
					if (envs != null) {
						for (EnvData envData : envs) {
							// Only type "1" readings are checked. A reading from another day keeps
							// its entry, but its value becomes "-1".
							if ("1".equals(envData.getEnvType())) {
								if (!isTodayData(envData.getMeasureTime())) {
									envData.setValue("-1");
								}
							}
						}
					}
					mList.add(sensorInfo);
				}
				
				return mList;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mList;
	}
	
	
	public boolean isTodayData(String time){
		// time must not be null, since trim is called on it; blank text counts as not today.
		if (TextUtils.isEmpty(time.trim())){
			return false;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			
			Date netTime = dateFormat.parse(time);
			Calendar netCalendar = Calendar.getInstance();
			netCalendar.setTime(netTime);
			Calendar todayCalendar = 
					Calendar.getInstance();
			int iNetDay = netCalendar.get(Calendar.DAY_OF_MONTH);
			int iToday = todayCalendar.get(Calendar.DAY_OF_MONTH);
			Loggers.d(TAG,"netTime:"+netTime.getTime()+" iNetDay:"+iNetDay+" iToday:"+iToday);
			int iTYear = todayCalendar.get(Calendar.YEAR);
			int iNYear = netCalendar.get(Calendar.YEAR);
			int iTMonth = todayCalendar.get(Calendar.MONTH);
			int iNMonth = netCalendar.get(Calendar.MONTH);
			// Day of month, month and year must all match the current date in the device's default
			// calendar. So the same day of month in another month gives false, and so does a time
			// that fails to parse.
			if ((iToday == iNetDay) 
			&& (iTMonth == iNMonth)
			&& (iTYear == iNYear)){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
