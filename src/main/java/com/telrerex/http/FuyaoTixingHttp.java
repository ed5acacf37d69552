/*
 * Wraps the medication-reminder web actions. Each network method builds a JSON request by
 * appending single-quoted fields to the inherited headJson prefix. It adds that text as the "req"
 * pair to the list from getModelParams, posts to urlStr plus an action name, reads the reply as
 * text and parses it. The list call fills a caller-supplied list through pareTakeMedsFromJson. The
 * delete, status, edit and add calls return a CodeMsg from pareResultCodeMsgFromJson. Each network
 * method catches every exception, prints it and returns null.
 */
package com.telrerex.http;

import com.google.gson.Gson;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.TakeMeds;
import com.telrerex.bean.TakeTimes;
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

/**
 * 服药提醒联网接口
 */
public class FuyaoTixingHttp extends SupperHttp {

	/**服药提醒 相关的接口     */
	private final String request_action = "getTakeMed.action";

	public FuyaoTixingHttp(){


	}

	/* getTakeMed接口 获取要吃吧药品列表  */
	public ArrayList<TakeMeds> getTakeMed( ArrayList<TakeMeds> mList , String phone){
		/* 构建json字符串 */
		String json = headJson + ",'userName':'" + phone + "'}";
		// headJson is used as an unclosed object fragment, so this method adds the closing brace.
		// For a phone of abc, the request is headJson followed by ",'userName':'abc'}".
		List<NameValuePair> pairs = getModelParams();
		pairs.add(new BasicNameValuePair("req", json));
		try {
			/* 联网链接地址*/
			String uri = urlStr+ request_action;
			InputStream json_inputs = getInputStream(uri,pairs);
			String jsonStr = ConvertStream2Json(json_inputs);
			if(isDebug)  Loggers.i("getTakeMed------=", jsonStr + "");
			// Parsed medicines are appended to mList, and that same list object is returned.
			return pareTakeMedsFromJson(mList,jsonStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception, so a null return means the request failed, while an
		// empty list means the reply held no medicines.
		return null;
	}

	/* deleteTakeMed接口 删除要吃吧药品  */
	public CodeMsg deleteTakeMed( TakeMeds tmd , String userName){
		/* 构建json字符串 */
		String json = headJson + ",'userName':'" + userName + "','id':'" + tmd.getMedId() + "'}";
		// The medicine's getMedId value is sent under the key 'id', not 'medId'.
		List<NameValuePair> pairs = getModelParams();
		pairs.add(new BasicNameValuePair("req", json));
		try {
			/* 联网链接地址*/
			String uri = urlStr+ "deleteTakeMed.action";
			InputStream json_inputs = getInputStream(uri,pairs);
			String jsonStr = ConvertStream2Json(json_inputs);
			if(isDebug)  Loggers.i("deleteTakeMed------=", jsonStr + "");
			return pareResultCodeMsgFromJson(jsonStr);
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

	/* modTakeMedWarnStatus接口 修改要吃吧药品报警状态 */
	public CodeMsg modTakeMedWarnStatus( TakeMeds tmd , String userName){
		/* 构建json字符串 */
		String json = headJson + ",'userName':'" + userName + "','id':'" + tmd.getMedId() + "','warnStatus':'"+ tmd.getWarnStatus() +"'}";
		// warnStatus is sent as a quoted string, whatever its type on the TakeMeds object.
		List<NameValuePair> pairs = getModelParams();
		pairs.add(new BasicNameValuePair("req", json));
		try {
			/* 联网链接地址*/
			String uri = urlStr+ "modTakeMedWarnStatus.action";
			InputStream json_inputs = getInputStream(uri,pairs);
			String jsonStr = ConvertStream2Json(json_inputs);
			if(isDebug)  Loggers.i("modTakeMedWarnStatus------=", jsonStr + "");
			return pareResultCodeMsgFromJson(jsonStr);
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


	/* modTakeMed接口 修改要吃吧药品  */
	public CodeMsg modTakeMed( TakeMeds tmd , String userName){
		/* 构建json字符串 */
		String json = headJson + ",'userName':'" + userName + "','medId':'"+ tmd.getMedId()
				+ "','beginDate':'" + tmd.getBeginDate() + "','endDate':'" + tmd.getEndDate() + "'" ;

		// The takeTimes key is sent only when the list has entries; a null or empty list omits it
		// entirely.
		if(tmd.getTtList() != null && tmd.getTtList().size() > 0) {
			json += ",'takeTimes':[";
			for (int i = 0; i < tmd.getTtList().size(); i++) {
				TakeTimes tt = tmd.getTtList().get(i);
				// Only the last entry closes the array. For times 08:00 and 20:00, the result is
				// ",'takeTimes':[{'takeTime':'08:00'},{'takeTime':'20:00'}]".
				if (i + 1 == tmd.getTtList().size()) {
					json += "{'takeTime':'" + tt.getTakeTime() + "'}]";
				} else {
					json += "{'takeTime':'" + tt.getTakeTime() + "'},";
				}
			}
		}
		// For edits, the medId is sent a second time under 'id' before the object is closed.
		json += ",'id':'" + tmd.getMedId() + "'}";
		List<NameValuePair> pairs = getModelParams();
		pairs.add(new BasicNameValuePair("req", json));
		try {
			/* 联网链接地址*/
			String uri = urlStr+ "modTakeMed.action";
			InputStream json_inputs = getInputStream(uri,pairs);
			String jsonStr = ConvertStream2Json(json_inputs);
			if(isDebug)  Loggers.i("modTakeMed------=", jsonStr + "");
			return pareResultCodeMsgFromJson(jsonStr);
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

	/* addTakeMed接口 添加要吃吧药品  */
	public CodeMsg addTakeMed( TakeMeds tmd , String userName){
		/* 构建json字符串 */
		String json = headJson + ",'userName':'" + userName + "','medId':'"+ tmd.getMedId()
				+ "','beginDate':'" + tmd.getBeginDate() + "','endDate':'" + tmd.getEndDate() + "'" ;

		if(tmd.getTtList() != null && tmd.getTtList().size() > 0) {
			json += ",'takeTimes':[";
			for (int i = 0; i < tmd.getTtList().size(); i++) {
				TakeTimes tt = tmd.getTtList().get(i);
				if (i + 1 == tmd.getTtList().size()) {
					json += "{'takeTime':'" + tt.getTakeTime() + "'}]";
				} else {
					json += "{'takeTime':'" + tt.getTakeTime() + "'},";
				}
			}
		}
		// For adds, the object is closed without an 'id' field.
		json += "}";
		List<NameValuePair> pairs = getModelParams();
		pairs.add(new BasicNameValuePair("req", json));
		try {
			/* 联网链接地址*/
			String uri = urlStr+ "addTakeMed.action";
			InputStream json_inputs = getInputStream(uri,pairs);
			String jsonStr = ConvertStream2Json(json_inputs);
			if(isDebug)  Loggers.i("addTakeMed------=", jsonStr + "");
			return pareResultCodeMsgFromJson(jsonStr);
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
	 * Appends to mList rather than replacing it, so callers that reload must clear the list first.
	 */
	public ArrayList<TakeMeds> pareTakeMedsFromJson( ArrayList<TakeMeds> mList , String json){
		try {
			// If the reply has no "takeMeds" array, getJSONArray throws a JSONException. That is
			// caught below, and mList is returned unchanged.
			JSONObject dataJson = new JSONObject(json);
			JSONArray ja = dataJson.getJSONArray("takeMeds");
			// An empty array returns the list as it was, with nothing added.
			if (ja == null || ja.length() <= 0) {
				return mList;
			}

			Gson gson = new Gson();
			for (int j = 0; j < ja.length(); j++) {
				// Gson maps each medicine object, while the nested takeTimes array is converted
				// separately into ttList.
				TakeMeds tk = gson.fromJson(ja.get(j).toString(), TakeMeds.class);
				// "takeTimes" is read from each medicine; a missing key throws and stops parsing.
				JSONArray subDataJson = ja.getJSONObject(j).getJSONArray("takeTimes");
				// When takeTimes is empty, setTtList is not called, so ttList keeps whatever value
				// the Gson mapping left.
				if(subDataJson != null && subDataJson.length() > 0){
					ArrayList<TakeTimes> alist = new ArrayList<>();
					for (int i = 0; i < subDataJson.length(); i++) {
						TakeTimes tt = gson.fromJson(subDataJson.get(i).toString(), TakeTimes.class);
						alist.add(tt);
					}
					tk.setTtList(alist);
				}
				if(isDebug) Loggers.i("pareVideoListFromJson--user="+mList.size(), tk.getMedName() + "=" + tk.getId() );
				// Each medicine is added only after its take times are attached.
				mList.add(tk);
			}
			return mList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// After a JSONException partway through the array, the medicines already parsed stay in
		// mList and are returned.
		return mList;
	}

}
