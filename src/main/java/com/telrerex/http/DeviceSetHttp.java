/*
 * Reads and writes one user's configuration on the server. The constructor stores the user name in
 * reqID, and both requests send it as userName. getDeviceSetInfo calls getUserConfig.action, and
 * setDeviceSetInfo sends every DevSetInfo field to modUserConfig.action. Both parse the reply
 * through pareDeviceFromJson, and they build keys with double quotes instead of the single quotes
 * of the sibling classes.
 */
package com.telrerex.http;

import com.google.gson.Gson;
import com.telrerex.bean.DevSetInfo;
import com.telrerex.util.Loggers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSetHttp extends SupperHttp {
	/**
	 * Set only by the constructor; it holds a user name and is sent as userName in every request.
	 */
	String reqID=null;
	public DeviceSetHttp(String userName) {
		super();
		this. reqID=userName;
	}

	public DevSetInfo getDeviceSetInfo(){
		String tmp =  ",\"userName\":"+quote(reqID) + "}";
		String inputParam=headJson+tmp;
		List<NameValuePair> nameValuePairs = getModelParams();
		nameValuePairs.add(new BasicNameValuePair("req", inputParam));
		try {
			String requestPath = urlStr + "getUserConfig.action";
			InputStream inputStream=getInputStream(requestPath, nameValuePairs);
			String jsonStr = ConvertStream2Json(inputStream);
			if (isDebug) {
				Loggers.e("getDeviceSet------=",jsonStr+"");
			}
			return pareDeviceFromJson(jsonStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Returns an empty DevSetInfo when the reply is an empty object or is not valid JSON, and
	 * otherwise the Gson decoding of the whole reply object. Gson errors are not caught here.
	 */
	public DevSetInfo pareDeviceFromJson(String jsonData) {

		DevSetInfo bDevSetInfo = new DevSetInfo();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonData);
			if (null!=jsonObject  && jsonObject.length() > 0) {
				Gson gson = new Gson();

				bDevSetInfo = gson.fromJson(jsonObject.toString(), DevSetInfo.class);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bDevSetInfo;
	}

	/**
	 * The reply is parsed the same way as a read, so the result reflects the server's answer after
	 * the change; null means the request failed.
	 */
	public DevSetInfo setDeviceSetInfo(DevSetInfo aDevSetInfo){

		// Each getter value goes through quote, and this field order sets the order of keys in the
		// body.
		String tmp =  ",\"userName\":"+quote(reqID)
				+",\"tellTime\":"+quote(aDevSetInfo.getTellTime())
				+",\"led\":"+quote(aDevSetInfo.getLed())
				+",\"haspersonNotice\":"+quote(aDevSetInfo.getHaspersonNotice())
				+",\"offlineNotice\":"+quote(aDevSetInfo.getOfflineNotice())
				+",\"nopersonNotice\":"+quote(aDevSetInfo.getNopersonNotice())
				+",\"temperature\":"+quote(aDevSetInfo.getTemperature())
				+",\"humidity\":"+quote(aDevSetInfo.getHumidity())
				+",\"address\":"+quote(aDevSetInfo.getAddress())
				+"}";
		String inputParam=headJson+tmp;
		List<NameValuePair> nameValuePairs = getModelParams();
		nameValuePairs.add(new BasicNameValuePair("req", inputParam));
		try {
			String requestPath = urlStr + "modUserConfig.action";
			InputStream inputStream=getInputStream(requestPath, nameValuePairs);
			String jsonStr = ConvertStream2Json(inputStream);
			if (isDebug) {
				// Uses the same tag as getDeviceSetInfo, so reads and writes log under one label.
				Loggers.e("getDeviceSet------=",jsonStr+"");
			}
			return pareDeviceFromJson(jsonStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}


}
