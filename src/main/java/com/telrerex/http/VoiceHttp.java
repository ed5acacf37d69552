/*
 * Wraps three voice-related server actions on top of the inherited request helpers. getVoices and
 * addVoice append quoted fields to headJson, send the result as the "req" parameter next to the
 * params from getModelParams(), read the reply as a string and parse it. uploadVoice sends the
 * bare header with a file part through HttpPost. Each network method prints any exception and
 * returns null, so callers must check for null.
 */
package com.telrerex.http;

import com.google.gson.Gson;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Voices;
import com.telrerex.service.HttpPost;
import com.telrerex.util.Loggers;

import java.io.File;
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

public class VoiceHttp extends SupperHttp {

	public ArrayList<Voices> getVoices(ArrayList<Voices> mList,String name){
		// headJson is left open so each call closes it.
		String inputJson = headJson + ",'userName':" + quote(name) + "}";
		List<NameValuePair> params = getModelParams();
		params.add(new BasicNameValuePair("req", inputJson));
		try {
			String url = urlStr + "getVoices.action";
			InputStream inputStream = getInputStream(url, params);
			String jsonStr = ConvertStream2Json(inputStream);
			if (isDebug)
				Loggers.e("getVoices------=", jsonStr + "");
			// The caller's list is filled in place and returned, so on success the result is mList
			// itself.
			return pareVoicesFromJson(mList, jsonStr);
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
	
	public CodeMsg uploadVoice(VoiceHttp mhttp,File file){
		HttpPost httpPost = null;
		try {
			httpPost = new HttpPost(urlStr+ "upVoice.action");
			// No user field is added: the request is just the header closed with a brace, sent as
			// a text part beside the file part.
			String	inputJson = headJson + "}";
			httpPost.addTextParameter("req", inputJson);
			httpPost.addFileParameter("file", file.getAbsolutePath());
			// Whether send returns or throws, the finally block disconnects the connection and
			// closes the stream it opened.
			return httpPost.send(mhttp, file);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(httpPost.conn != null)
				httpPost.conn.disconnect();
			if (httpPost.ds != null) {
				try {
					httpPost.ds.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				httpPost.ds = null;
			}
		}
		return null;
	}

	public CodeMsg addVoice(Voices vc, String userName) {
		// Keys are written with single quotes, giving headJson followed by ,'userName':, then
		// 'vName' and 'vUrl' taken from vc, then a closing brace.
		String inputJson = headJson + ",'userName':" + quote(userName) + ",'vName':"
				+ quote(vc.getName()) + ",'vUrl':" + quote(vc.getUrl()) + "}";
		List<NameValuePair> params = getModelParams();
		params.add(new BasicNameValuePair("req", inputJson));
		try {
			String url = urlStr + "addVoice.action";
			InputStream inputStream = getInputStream(url, params);
			String jsonStr = ConvertStream2Json(inputStream);
			if (isDebug)
				Loggers.i("addVoice------=", jsonStr + "");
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

	public ArrayList<Voices> pareVoicesFromJson(ArrayList<Voices> mList, String jsonData) {
		try {
			JSONObject job = null;
			job = new JSONObject(jsonData);
			// getJSONArray throws JSONException when "voices" is missing or is not an array; the
			// catch then returns mList with nothing added.
			JSONArray voices = job.getJSONArray("voices");
			if (voices != null && voices.length() > 0) {
				Gson gson = new Gson();
				for (int i = 0; i < voices.length(); i++) {
					// Each element is turned back into JSON text, and Gson maps it onto Voices by
					// field name.
					Voices obj = gson.fromJson(voices.get(i).toString(),Voices.class);
					if (isDebug)
						Loggers.i("pareVideoListFromJson--user="+ mList.size(), obj.getName() + "=" + obj.getUrl());
					mList.add(obj);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mList;
	}

}
