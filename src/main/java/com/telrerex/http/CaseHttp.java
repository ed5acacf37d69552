/*
 * Sends case and medicine requests to the server and turns the replies into beans. Each form
 * request appends single-quoted fields, escaped by esc, to the inherited headJson text, closes it
 * with a brace, and posts it as the req parameter alongside getModelParams. The reply stream is
 * then read to a string and parsed. getCases, modMed, deleteMed and addCase print any exception
 * and return null, so callers must treat null as failure. uploadPhoto instead sends the file
 * through a multipart HttpPost.
 */
package com.telrerex.http;

import com.google.gson.Gson;
import com.telrerex.bean.Cases;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Med;
import com.telrerex.bean.Pics;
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

/**
 * 病例的操作*/
public class CaseHttp extends SupperHttp {

	/**
	 *  *查看病历*/
	public ArrayList<Cases> getCases(ArrayList<Cases> mList,String name) {
		
		// headJson is left unclosed, so every field begins with a comma and the brace is appended
		// last; a name a'b goes out as 'userName':'a\'b'.
		String inputJson = headJson;
		inputJson += ",'userName':'" + esc(name) + "'";
		inputJson += "}";
		List<NameValuePair> params = getModelParams();
		params.add(new BasicNameValuePair("req", inputJson));
		try {
			String url = urlStr + "getCase.action";
			InputStream in = getInputStream(url, params);
			String jsonStr = ConvertStream2Json(in);
			if(isDebug)Loggers.i("getCases------=", "" + jsonStr);
			// Parsed cases are appended to mList, which is also the return value. null comes back
			// only when something in this try block throws.
			return pareCasesFromJson(mList,jsonStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 修改药品 */
    public CodeMsg modMed(Med med,String userName) {
		
		// All six fields are sent even when unset, since esc renders null as the text null; for
		// example, a med with no pic sends 'pic':'null'.
		String inputJson = headJson;
		inputJson += ",'name':'" + esc(med.getName()) + "'";
		inputJson += ",'pic':'" + esc(med.getPic()) + "'";
		inputJson += ",'userName':'" + esc(userName) + "'";
		inputJson += ",'medId':'" + esc(med.getMedId()) + "'";
		inputJson += ",'dose':'" + esc(med.getDose()) + "'";
		inputJson += ",'validate':'" + esc(med.getValidate()) + "'";
		inputJson += "}";
		List<NameValuePair> params = getModelParams();
		params.add(new BasicNameValuePair("req", inputJson));
		try {
			String url = urlStr + "modMed.action";
			InputStream in = getInputStream(url, params);
			String jsonStr = ConvertStream2Json(in);
			if(isDebug)Loggers.i("modMed------=", "" + jsonStr);
			return pareResultCodeMsgFromJson(jsonStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
    /**
	 * 删除药品 */
    public CodeMsg deleteMed(Med med,String userName) {
		
		// Only userName and medId identify the medicine to delete; the rest of med is not sent.
		String inputJson = headJson;
		inputJson += ",'userName':'" + esc(userName) + "'";
		inputJson += ",'medId':'" + esc(med.getMedId()) + "'";
		inputJson += "}";
		List<NameValuePair> params = getModelParams();
		params.add(new BasicNameValuePair("req", inputJson));
		try {
			String url = urlStr + "deleteMed.action";
			InputStream in = getInputStream(url, params);
			String jsonStr = ConvertStream2Json(in);
			if(isDebug)Loggers.i("deleteMed------=", "" + jsonStr);
			return pareResultCodeMsgFromJson(jsonStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 上传照片 */
	public CodeMsg uploadPhoto(CaseHttp mhttp,File file) {
		HttpPost httppost = null;
		try {
			httppost = new HttpPost(urlStr+"upFile.action");
			
			String inputJson = headJson;
			// Every upload sends sWidth and sHeight as the string 100.
			inputJson += ",'sWidth':'100'";
			inputJson += ",'sHeight':'100'";
			inputJson += "}";
			httppost.addTextParameter("req",inputJson);
			httppost.addFileParameter("file", file.getAbsolutePath());
	        return httppost.send(mhttp,file);
	        
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Runs whether send returned or threw: the connection is disconnected, and the data
			// stream is closed and then cleared.
			if (httppost.conn != null) {
				httppost.conn.disconnect();
			}
			if (httppost.ds!=null) {
				try {
					httppost.ds.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				httppost.ds = null;
			}
		}
		return null;
	}
	
	/**
	 * 添加病例 */
	public CodeMsg addCase(Cases cs,String userName) {
		String inputJson = headJson;
		inputJson += ",'name':'" + esc(cs.getName()) + "'";
		inputJson += ",'userName':'" + esc(userName) + "'";
		inputJson += ",'intro':'" + esc(cs.getIntro()) + "'";
		
		// Pics are written as an array closed after its last element; two pics p1 and p2 give
		// ,'pics':[{'pic':'p1'},{'pic':'p2'}]. A null or empty list leaves the key out entirely.
		if (cs.getPics()!=null && cs.getPics().size()>0) {
			inputJson += ",'pics':[";
			for(int i =0;i<cs.getPics().size();i++){
				Pics pics = cs.getPics().get(i);
				if((i+1) == cs.getPics().size()){
					inputJson += "{'pic':'"+esc(pics.getPic())+"'}]";
				}else{
					inputJson += "{'pic':'"+esc(pics.getPic())+"'},";
				}
			}
		}
		
		// Each Med contributes only its medId, under the key med, with the same closing rule as
		// pics.
		if (cs.getMeds()!=null && cs.getMeds().size()>0) {
			inputJson += ",'meds':[";
			for(int i =0;i<cs.getMeds().size();i++){
				Med md = cs.getMeds().get(i);
				if((i+1) == cs.getMeds().size()){
					inputJson += "{'med':'"+esc(md.getMedId())+"'}]";
				}else{
					inputJson += "{'med':'"+esc(md.getMedId())+"'},";
				}
			}
		}
		
		inputJson += "}";
		List<NameValuePair> params = getModelParams();
		params.add(new BasicNameValuePair("req", inputJson));
		try {
			String url = urlStr + "addCase.action";
			InputStream in = getInputStream(url, params);
			String jsonStr = ConvertStream2Json(in);
			if(isDebug)Loggers.i("addCase------=", "" + jsonStr);
			return pareResultCodeMsgFromJson(jsonStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * String.valueOf turns null into the text null. Backslash, single quote and double quote each
	 * get a leading backslash. Characters below 0x20 become a backslash-u escape of four hex
	 * digits, so a newline (code 10) gives 000a. All other characters pass through unchanged.
	 */
	private static String esc(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public ArrayList<Cases> pareCasesFromJson(ArrayList<Cases> mList ,String jsonData)
	{
		JSONArray cases;
		try {
			// Bad JSON or a missing cases key throws JSONException, which is caught, so mList
			// comes back unchanged, just as it does for an empty array.
			cases = new JSONObject(jsonData).getJSONArray("cases");
			if (cases != null && cases.length() > 0)
			{
				Gson gson = new Gson();
				for (int i = 0; i < cases.length(); i++)
				{
					Cases cs = gson.fromJson(cases.get(i).toString(), Cases.class);
					if(isDebug)Loggers.i("pareCasesFromJson--user=" + mList.size(), cs.getName() + "=" + cs.getCreated());
					mList.add(cs);
				}
				return mList;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mList;
	}
}
