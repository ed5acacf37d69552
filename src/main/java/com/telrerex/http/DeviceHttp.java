/*
 * Fetches a user's device list and binds or unbinds a device on the server, each call sending one
 * "req" field built on the inherited headJson. Both getDevice overloads send to getDevice.action
 * and pass the reply to pareDeviceFromJson, which adds Gson-decoded Device entries to the caller's
 * list. The binding calls return a parsed CodeMsg, and each request method returns null when any
 * exception is caught.
 */
package com.telrerex.http;

import com.google.gson.Gson;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Device;
import com.telrerex.util.Loggers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHttp extends SupperHttp {


	/**
	 * mList is filled in place and also returned. Null means the request failed; a JSON parse
	 * failure returns the list as it was.
	 */
	public ArrayList<Device> getDevice(ArrayList<Device> mList){
		// gid is always sent as an empty string; the two joined empty literals add nothing to it.
		String tmp =  ",'gid':'"+"" + "'}";
		String inputParam=headJson+tmp;
		List<NameValuePair> nameValuePairs = getModelParams();
		nameValuePairs.add(new BasicNameValuePair("req", inputParam));
		try {
			String requestPath = urlStr + "getDevice.action";
			InputStream inputStream=getInputStream(requestPath, nameValuePairs);
			String jsonStr = ConvertStream2Json(inputStream);
			if (isDebug) {
				Loggers.e("getDevice------=",jsonStr+"");
			}
			return pareDeviceFromJson(mList ,jsonStr);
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


	public ArrayList<Device> getDevice(ArrayList<Device> mList, String username){
		// The value goes through quote instead of the hand-written single quotes used by the other
		// overload.
		String tmp =  ",'userName':"+quote(username) + "}";
		String inputParam=headJson+tmp;
		List<NameValuePair> nameValuePairs = getModelParams();
		nameValuePairs.add(new BasicNameValuePair("req", inputParam));
		try {
			String requestPath = urlStr + "getDevice.action";
			InputStream inputStream=getInputStream(requestPath, nameValuePairs);
			String jsonStr = ConvertStream2Json(inputStream);
			// Logged on every call, whether or not isDebug is set.
			Loggers.d("device",jsonStr+"");
			return pareDeviceFromJson(mList ,jsonStr);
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


	public ArrayList<Device> pareDeviceFromJson(ArrayList<Device> mList,
												String jsonData) {

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonData);
			// getJSONArray throws JSONException when "devices" is missing or is not an array; the
			// catch below then leaves mList unchanged.
			JSONArray devices = jsonObject.getJSONArray("devices");
			if (devices != null && devices.length() > 0) {
				Device dvc;
				Gson gson = new Gson();
				// Each element is turned back into text and decoded by Gson. Example: a reply
				// holding two device objects adds two Devices after any already in mList. A Gson
				// failure is not a JSONException, so it reaches the caller.
				for (int j = 0; j < devices.length(); j++) {
					dvc = gson.fromJson(devices.get(j).toString(), Device.class);
					mList.add(dvc);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mList;
	}

	/**
	 * All exceptions go to one catch, which logs them and returns null; the response itself is
	 * logged at error level on every call.
	 */
	public CodeMsg deviceBinding( String userName, String mac, String deviceId) {
		String tmp =  ",'userName':"+quote(userName)+",'mac':"
				+ quote(mac)+",'deviceId':"+ quote(deviceId)+"}";
		String inputParam=headJson+tmp;
		List<NameValuePair> nameValuePairs = getModelParams();
		nameValuePairs.add(new BasicNameValuePair("req", inputParam));
		CodeMsg	msg;
		try {
			String requestPath = urlStr + "deviceBinding.action";
			InputStream inputStream=getInputStream(requestPath, nameValuePairs);
			String jsonStr = ConvertStream2Json(inputStream);
			Loggers.e("deviceBinding------=", jsonStr + "");
			msg = pareResultCodeMsgFromJson(jsonStr);
		} catch (Exception e){
			Loggers.e("deviceBinding", e.getMessage(), e);
			msg =null;
		}
		return msg;
	}

	/**
	 * Same flow as deviceBinding, but with no deviceId and sent to clearBinding.action.
	 */
	public CodeMsg clearBinding( String username, String mac) {
		String tmp =  ",'userName':"+quote(username)+",'mac':"
				+ quote(mac)+"}";
		String inputParam=headJson+tmp;
		List<NameValuePair> nameValuePairs = getModelParams();
		nameValuePairs.add(new BasicNameValuePair("req", inputParam));
		CodeMsg	msg;
		try {
			String requestPath = urlStr + "clearBinding.action";
			InputStream inputStream=getInputStream(requestPath, nameValuePairs);
			String jsonStr = ConvertStream2Json(inputStream);
			Loggers.e("cleardeviceBinding------=", "" + jsonStr);
			msg = pareResultCodeMsgFromJson(jsonStr);
		} catch (Exception e){
			Loggers.e("claerdeviceBinding", e.getMessage(), e);
			msg = null;
		}
		return msg;
	}


}
