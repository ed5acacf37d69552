/*
 * Sends health-record requests to the server and turns the JSON replies into beans. Most request
 * methods append their fields to headJson, or serialize a request bean with Gson. They put that
 * text in a "req" parameter beside getModelParams(), post it to urlStr plus an action name through
 * getInputStream, read the reply with ConvertStream2Json, and hand it to a parser in this class or
 * to Gson. The list parsers append to the list the caller passes in and return that same list.
 * Errors are caught inside each method, which then returns null or, for a parser, the list as it
 * stood; the photo upload instead builds its own HttpPost to a fixed address.
 */
package com.telrerex.http;

import android.util.Log;

import com.google.gson.Gson;
import com.telrerex.activity.AlertRecordActivity;
import com.telrerex.bean.AlertRecorder;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Record;
import com.telrerex.bean.ServiceAddress;
import com.telrerex.bean.request.health.DeleteRecordRequest;
import com.telrerex.bean.request.health.RecordShareModifyRequest;
import com.telrerex.bean.request.health.RecordShareQueryRequest;
import com.telrerex.bean.response.NoBodyResponse;
import com.telrerex.bean.response.health.RecordShareQueryResponse;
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

public class RecordHttp extends SupperHttp{
	
	private final String TAG="RecordHttp";
	
	private final String addHealthRecord="addHealthRecord.action";
	
	private final String getHealthRecord="getHealthRecord.action";
	
	private final	String	deleteHealthRecord	=	"delHealthRecord.action";		//	删除档案请求路径
	private final	String	queryHealthRecordShareList	=	"getRecordShare.action";	//	查询建档关系请求路径
	private final	String	modifyHealthRecordShare		=	"doRecordShare.action";		//	审核建档关系请求路径
	

	/*******************************************************************************************
	 * 获取档案详情
	 * @param recordId
	 * @return
	 *******************************************************************************************/	
	public Record getRecordDetail(int recordId)
	{
		// The reply must hold a "record" object. recordId goes in as quoted text, so id 42 is sent
		// as 'recordId':'42', and the trailing brace closes the object begun by headJson.
		String inputJson=headJson+",'recordId':'"+recordId+"'}";
		List<NameValuePair> params=getModelParams();
		params.add(new BasicNameValuePair("req", inputJson));
		try {
			String url=urlStr+"getRecordDetail.action";
			InputStream ins = getInputStream(url, params);
			String jsonStr = ConvertStream2Json(ins);
			
			if(isDebug){
				Loggers.i("getRecordDetail------=","" + jsonStr);
			}
			
			// A reply without "record" gives null because pareRecordFromJson catches that
			// JSONException; network, stream and Gson errors are caught below and also give null.
			return pareRecordFromJson(jsonStr);
			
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

	/*******************************************************************************************
	 * 获取共享记录列表
	 * @param request
	 * @return
	 *******************************************************************************************/
	public RecordShareQueryResponse getRecordShareList(RecordShareQueryRequest request)
	{
		// Here the body is the request bean serialized by Gson rather than text built on headJson,
		// and the reply is mapped straight onto RecordShareQueryResponse.
		Gson			gson		=	new Gson();
		String			cmd			=	gson.toJson(request);
		List<NameValuePair> params	=	getModelParams();
		params.add(new BasicNameValuePair("req", cmd));
		RecordShareQueryResponse response	=	null;
		try{
			String url=urlStr+queryHealthRecordShareList;
			InputStream ins 	= getInputStream(url, params);
			String jsonStr 		= ConvertStream2Json(ins);
			response			=	gson.fromJson(jsonStr, RecordShareQueryResponse.class);
		}catch(Exception e){
			// Any exception, including a reply Gson cannot map, is logged and leaves response
			// null, so callers must check for null.
			Loggers.e(TAG, e.getMessage(), e);
		}
		return response;
	}
	
	/**
	 * Posts the serialized RecordShareModifyRequest to the share-review action and maps the reply
	 * onto NoBodyResponse; the result is null if the call or the mapping throws.
	 */
	public NoBodyResponse modifyRecordShare(RecordShareModifyRequest request)
	{
		Gson			gson		=	new Gson();
		String			cmd			=	gson.toJson(request);
		List<NameValuePair> params	=	getModelParams();
		params.add(new BasicNameValuePair("req", cmd));
		
		NoBodyResponse response	=	null;
		try{
			String url				=	urlStr + modifyHealthRecordShare;
			InputStream	 ins		=	getInputStream(url, params);
			String	jsonStr			=	ConvertStream2Json(ins);
			response				=	gson.fromJson(jsonStr, NoBodyResponse.class);
		}catch(Exception e){
			Loggers.e(TAG, e.getMessage(), e);
		}
		return response;
	}
	
	/**
	 * Follows the same steps as modifyRecordShare but targets the delete action; the result is
	 * null on any exception.
	 */
	public NoBodyResponse deleteHealthRecord(DeleteRecordRequest request)
	{
		Gson					gson	=	new Gson();
		String					cmd		=	gson.toJson(request);
		List<NameValuePair> 	params	=	getModelParams();
		params.add(new BasicNameValuePair("req", cmd));
		NoBodyResponse response	=	null;
		try{
			InputStream	 ins	=	getInputStream(urlStr + deleteHealthRecord, params);
			String	jsonStr		=	ConvertStream2Json(ins);
			response			=	gson.fromJson(jsonStr, NoBodyResponse.class);
		}catch(Exception e){
			Loggers.e(TAG, e.getMessage(), e);
		}
		return	response;
	}
	
	/*******************************************************************************************
	 * 获取档案列表
	 * @param mList
	 * @param name
	 * @return
	 *******************************************************************************************/
	public ArrayList<Record> getRecordList(ArrayList<Record> mList,String name)
	{
		
		String inputJson=headJson+",'userName':"+quote(name)+"}";
		List<NameValuePair> params=getModelParams();
		params.add(new BasicNameValuePair("req", inputJson));
		try {
			String url=urlStr+"getHealthRecord.action";
			InputStream ins = getInputStream(url, params);
			String jsonStr = ConvertStream2Json(ins);
			
			if(isDebug){
				Loggers.i("getRecordList------=","" + jsonStr);
			}
			
			// pareListFromJson appends to the caller's list. If anything throws, such as an
			// element Gson cannot map, mList becomes null below, so an exception returns null
			// while an empty reply returns the list unchanged.
			mList= pareListFromJson(mList, jsonStr);
			
		} catch (Exception e) {
			e.printStackTrace();
			Loggers.e(TAG, "", e);
			mList = null;
		}
		return mList;
	}
	
	/*******************************************************************************************
	 * 获取推送消息
	 * @param mList
	 * @param name
	 * @param Loadnum
	 * @return
	 *******************************************************************************************/
	public ArrayList<AlertRecorder> getAlertRecordList(ArrayList<AlertRecorder> mList,String name,int Loadnum)
	{
		
		String pagenum=String.valueOf(Loadnum);
		// pageSize is fixed at 100 and the page number comes from Loadnum as text, so Loadnum 3
		// asks for page 3 of 100-message pages.
		String inputJson=headJson+",'userName':"+quote(name)+",'pageSize':'"+"100"+"'"+",'page':'"+"1"+"'"+"}";
		if (pagenum!=null) {
			inputJson=headJson+",'userName':"+quote(name)+",'pageSize':'"+"100"+"'"+",'page':"+quote(pagenum)+"}";
		}
		
		List<NameValuePair> params=getModelParams();
		params.add(new BasicNameValuePair("req", inputJson));
		try {
			String url=urlStr+"getPushMsg.action";
			InputStream ins = getInputStream(url, params);
			String jsonStr = ConvertStream2Json(ins);
			
			if(isDebug){
				Loggers.i("pareAlertRecorderListFromJson------=","" + jsonStr);
			}
			
			// Besides filling mList, the parser posts totalPage to AlertRecordActivity's handler;
			// any exception in the request or the parsing returns null.
			return pareAlertRecorderListFromJson(mList,jsonStr);
			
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
	
	
	/*******************************************************************************************
	 * 添加档案
	 * @param recordName
	 * @param name
	 * @return
	 *******************************************************************************************/
	public CodeMsg addDangan(String recordName,String name)
	{
		// The record name and the user name both go through quote, and the reply is turned into a
		// CodeMsg by pareResultCodeMsgFromJson.
		String inputJson=headJson+",'recordName':"+quote(recordName)+",'userName':"+quote(name)+"}";
		List<NameValuePair> params=getModelParams();
		params.add(new BasicNameValuePair("req", inputJson));
		try {
			String url=urlStr+"addHealthRecord.action";
			InputStream ins = getInputStream(url, params);
			String jsonStr = ConvertStream2Json(ins);
			
			if(isDebug){
				Loggers.i("addDangan------=","" + jsonStr);
			}
			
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
	
	/*******************************************************************************************
	 * 修改档案
	 * @param rd
	 * @return
	 *******************************************************************************************/
	public CodeMsg modifyRecord(Record rd)
	{
		
		// rd must not be null, since each getter is called while the text is built; all listed
		// fields go in one request to the modify action.
		String inputJson=headJson+",'recordName':"+quote(rd.getRecordName())
				+",'recordId':"+quote(rd.getRecordId())
				+",'userName':"+quote(rd.getUserName())
				+",'realName':"+quote(rd.getRealName())
				+",'gender':"+quote(rd.getGender())
				+",'birthday':"+quote(rd.getBirthday())
				+",'email':"+quote(rd.getEmail())
				+",'height':"+quote(rd.getHeight())
				+",'weight':"+quote(rd.getWeight())
				+",'blood':"+quote(rd.getBlood())
				+",'area':"+quote(rd.getArea())
				+",'tel':"+quote(rd.getTel())
				+",'pic':"+quote(rd.getPic())
				+"}";
		List<NameValuePair> params=getModelParams();
		params.add(new BasicNameValuePair("req", inputJson));
		try {
			String url=urlStr+"modHealthRecord.action";
			InputStream ins = getInputStream(url, params);
			String jsonStr = ConvertStream2Json(ins);
			
			if(isDebug){
				Loggers.i("modifyRecord------=","" + jsonStr);
			}
			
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


	/*******************************************************************************************
	 * 解析档案
	 * @param jsonData
	 * @return
	 *******************************************************************************************/
	public Record pareRecordFromJson(String jsonData)
	{
		try {
			// Only the nested "record" object is mapped onto Record. Non-JSON text or a missing
			// key makes org.json throw, and the method returns null. A Gson mapping error is not
			// caught here and reaches the caller.
			JSONObject  jsonObj = new JSONObject(jsonData);
			JSONObject  rdJson = jsonObj.getJSONObject("record");
			Gson gson=new Gson();
			return gson.fromJson(rdJson.toString(),Record.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	/**
	 * Appends each element of the reply's "records" array to mList and returns mList itself. An
	 * empty array leaves the list as it was. A missing array makes getJSONArray throw, which is
	 * caught, so the unchanged list comes back. mList must be non-null whenever the array has
	 * elements.
	 */
	public ArrayList<Record> pareListFromJson(ArrayList<Record> mList, String jsonData) {
		

		try {
			JSONObject  jsonObj = new JSONObject(jsonData);
			JSONArray records = jsonObj.getJSONArray("records");
			if (null != records && records.length() > 0) {
				Gson gson=new Gson();
				for (int j = 0; j < records.length(); j++) {
					Record record = gson.fromJson(records.get(j).toString(), Record.class);
					if(isDebug){
						Loggers.i("pareVideoListFromJson--user="+mList.size(), record.getUserName() + "=" + record.getBirthday());
					}
					mList.add(record);
				}
				
				return mList;
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mList;
	}
	
	
	
	
	/*******************************************************************************************
	 * 解析推送消息列表
	 * @param mList
	 * @param jsonData
	 * @return
	 *******************************************************************************************/
	public ArrayList<AlertRecorder> pareAlertRecorderListFromJson(ArrayList<AlertRecorder> mList, String jsonData) {
		try {
			
			// getString throws when "totalPage" is absent, so in that case no messages are added
			// and mList comes back as passed in.
			JSONObject  jsonObj = new JSONObject(jsonData);
			String totalPage= jsonObj.getString("totalPage");
			// The page count is posted as a GET_totalPageNum message whose obj is the text, and
			// only while the activity's static handler exists; this happens before the list is
			// parsed, so it is sent even when pushMsgs is empty.
			if (null!=totalPage) {
				if (AlertRecordActivity.mHandler!=null) {
					AlertRecordActivity.mHandler.sendMessage(AlertRecordActivity.mHandler.obtainMessage(AlertRecordActivity.GET_totalPageNum, totalPage));
				}
				

			}
			
			
			JSONArray pushMsgs = jsonObj.getJSONArray("pushMsgs");
			
			
			// Each element is mapped to AlertRecorder and appended in array order; the same list
			// object is returned on every path.
			if (null != pushMsgs && pushMsgs.length() > 0) {
				Gson gson=new Gson();
				for (int j = 0; j < pushMsgs.length(); j++) {
					AlertRecorder apushMsgs = gson.fromJson(pushMsgs.get(j).toString(), AlertRecorder.class);
					if(isDebug){
						Loggers.i("pareVideoListFromJson--user="+mList.size(), apushMsgs.getMsgTime() + "=" + apushMsgs.getTitle());
					}
					mList.add(apushMsgs);
				}
				
				return mList;
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mList;
	}
	
	
	/*******************************************************************************************
	 * 获取服务设施
	 * @param mList
	 * @return
	 *******************************************************************************************/
	public ArrayList<ServiceAddress> getServiceAddress(ArrayList<ServiceAddress> mList){
		// The reply's "addressList" elements are appended to mList by pareServiceAddressFromJson;
		// any exception during the request returns null.
		String inputJson=headJson+",'serviceCode':''"+"}";
		List<NameValuePair> params=getModelParams();
		params.add(new BasicNameValuePair("req", inputJson));
		try {
			String url=urlStr+"getServiceAddress.action";
			InputStream ins = getInputStream(url, params);
			String jsonStr = ConvertStream2Json(ins);
			
			if(isDebug){
				Loggers.i("getServiceAddress------=","" + jsonStr);
			}
			
			return pareServiceAddressFromJson(mList,jsonStr);
			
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
	
	
	/*******************************************************************************************
	 * 解析服务设施列表
	 * @param mList
	 * @param jsonData
	 * @return
	 *******************************************************************************************/
	public ArrayList<ServiceAddress> pareServiceAddressFromJson(ArrayList<ServiceAddress> mList, String jsonData) {
		try {
			// Follows the same rules as pareListFromJson: elements are appended to mList, and an
			// empty or missing array leaves it unchanged.
			JSONObject  jsonObj = new JSONObject(jsonData);
			JSONArray addressList = jsonObj.getJSONArray("addressList");
			if (null != addressList && addressList.length() > 0) {
				Gson gson=new Gson();
				for (int j = 0; j < addressList.length(); j++) {
					ServiceAddress obj = gson.fromJson(addressList.get(j).toString(), ServiceAddress.class);
					mList.add(obj);
				}
				
				return mList;
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mList;
	}

	/*******************************************************************************************
	 * 上传图像
	 * @param mhttp
	 * @param file
	 * @param userNameString
	 * @return
	 *******************************************************************************************/
	public CodeMsg uploadPhoto(RecordHttp mhttp, File file,String userNameString) {
		HttpPost httppost = null;
		try{
			
			// These locals shadow the inherited urlStr for this call only, so the upload goes to
			// this fixed https host and port; the client returned by getNewHttpClient is not kept.
			String host 	= "api.example";
			String port		="8443";
			String urlStr	="https://"+host+":"+port+"/json/";
			SupperHttp.getNewHttpClient();
			httppost = new HttpPost(urlStr+"upFile.action");
			// fileType '0' and the user name go in the text part "req", and the file's absolute
			// path is given as the "pic" part of the HttpPost.
			String inputJson=headJson+",'fileType':'0','userName':"+quote(userNameString)+"}";
			
			httppost.addTextParameter("req", inputJson);
			httppost.addFileParameter("pic", file.getAbsolutePath());
			
			// send receives this RecordHttp and the file and produces the CodeMsg; any exception
			// is logged and null is returned after the finally block.
			return httppost.send(mhttp, file);
		}catch (Exception e) {
			e.printStackTrace();
		    Log.e(TAG, "up file error:", e);
		}finally{
			// 断开连接并关闭输出流
			if (httppost.conn != null) {
				httppost.conn.disconnect();
			}
			if (httppost.ds != null) {
				try {
					httppost.ds.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// ds is set to null after closing so this HttpPost no longer refers to the closed
				// stream.
				httppost.ds = null;
			}
		}
		return null;
		
	}

	/** Unlike SupperHttp.quote, a null value goes as JSON null, not as the text "null". */
	protected static String quote(Object value) {
		return value == null ? "null" : SupperHttp.quote(value);
	}

}
