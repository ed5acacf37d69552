/*
 * Sends account requests to the server: user-name checks, login, token upload, version check,
 * registration, password change and reset, key requests and logout. Each public method appends its
 * own fields and a closing brace to the inherited headJson, adds that text as the single "req"
 * entry to the list from getModelParams, and sends it to urlStr plus an action name. The response
 * stream is turned into text and parsed into a CodeMsg. Every method that takes a password hashes
 * it together with the user name first. Any exception is printed and ends in a null return, so
 * callers must treat null as failure.
 */
package com.telrerex.http;

import com.telrerex.bean.CodeMsg;
import com.telrerex.util.Loggers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

public class CustomerHttp extends SupperHttp {
	/**
	 * Action names appended to urlStr. getPasswordKey and requestCode_forgetpwd hold the same
	 * value, as do requestCode_Landing and requestCode_uploadToken, so each pair reaches one
	 * endpoint and differs only in the fields it sends.
	 */
	private final String getPasswordKey = "getPasswordKey.action";
	private final String regCheck = "regCheck.action";
	private final String requestCode_Landing = "attc.action";
	private final String requestCode_uploadToken = "attc.action";
	private final String requestCode_Register = "reg.action";
	private final String requestCode_resetpwd = "resetPassword.action";
	private final String requestCode_forgetpwd = "getPasswordKey.action";
	/**
	 * hwVersion belongs to each instance, while swVersion is static and shared by every instance;
	 * checkVersion sends both as they are.
	 */
	public String hwVersion =  "1.0";
	public static String swVersion =  "2.5";

	public CodeMsg getPasswordKey (final String telNum) {
		// headJson supplies the opening of the object; the trailing quote and brace here complete
		// it, so a field added later must go before the closing brace.
		String inputParam = headJson + ",'userName':'" + telNum + "'}";
		List<NameValuePair> nameValuePairs = getModelParams();
		nameValuePairs.add(new BasicNameValuePair("req", inputParam));
		try {
			String requestPath = urlStr + getPasswordKey;
			InputStream inputStream=getInputStream(requestPath, nameValuePairs);
			String jsonStr = ConvertStream2Json(inputStream);
			if (isDebug) {
				// Logged only when isDebug is set. Appending "" turns a null response into the
				// text "null" instead of passing null to the logger.
				Loggers.i("getPasswordKey------=",jsonStr+"");
			}
			// A successful parse returns here; each catch below only prints the trace and falls
			// through to the shared null return.
			return pareResultCodeMsgFromJson(jsonStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		// Null gives no sign of which stage failed: building, sending, reading or parsing.
		return null;
	}
	/**
	 * Same request body as getPasswordKey, but sent to regCheck.action.
	 */
	public CodeMsg yanzhengUserName(final String telNum){
		String inputParam = headJson + ",'userName':'" + telNum+"'}";
		List<NameValuePair> nameValuePairs = getModelParams();
		nameValuePairs.add(new BasicNameValuePair("req", inputParam));
		try {

			String requestPath = urlStr + regCheck ;
			InputStream inputStream=getInputStream(requestPath, nameValuePairs);
			String jsonStr = ConvertStream2Json(inputStream);
			if (isDebug) {
				Loggers.i("yanzhengUserName------=",jsonStr+"");
			}
			return pareResultCodeMsgFromJson(jsonStr);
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
	public CodeMsg landing(final String telNum,  final String pwd) {
		// password hash is bound to the user name, then combined with the session digest
		String pwdHash = getMd5Hash(telNum + ":branerel:" + pwd).toLowerCase();
		// The first hash is hashed again with the inherited digest, so the value sent changes
		// whenever digest changes. Example: for telNum "a" and pwd "b" the first input is
		// "a:branerel:b", and the second input is that lowercased hash, a colon, then digest.
		String loginHash = getMd5Hash(pwdHash + ":" + digest).toLowerCase();
		String inputParam = headJson + ",'userName':'" + telNum + "','password':'" + loginHash + "'}";
		List<NameValuePair> nameValuePairs = getModelParams();
		nameValuePairs.add(new BasicNameValuePair("req", inputParam));
		try {
			String requestPath = urlStr + requestCode_Landing;
			InputStream inputStream=getInputStream(requestPath, nameValuePairs);
			String jsonStr = ConvertStream2Json(inputStream);
			if (isDebug) {
				Loggers.i("landing------",jsonStr+"");
			}
			return pareResultCodeMsgFromJson(jsonStr);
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
	 * Repeats the landing hashing and uses the same action, adding a fixed devType of "2" and the
	 * app token.
	 */
	public CodeMsg uploadToken ( final String telNum,
								 final String pwd, final String token) {
		String pwdHash = getMd5Hash(telNum + ":branerel:" + pwd).toLowerCase();
		String loginHash = getMd5Hash(pwdHash + ":" + digest).toLowerCase();
		String inputParam = headJson + ",'userName':'" + telNum + "','password':'" + loginHash+
				"','devType':'" + "2" + "','appToken':'" + token + "'}";
		List<NameValuePair> nameValuePairs = getModelParams();
		nameValuePairs.add(new BasicNameValuePair("req", inputParam));
		try {
			String requestPath = urlStr + requestCode_uploadToken;
			InputStream inputStream = getInputStream(requestPath, nameValuePairs);
			String jsonStr = ConvertStream2Json(inputStream);
			if (isDebug) {
				// Reuses the landing tag, so responses from both calls appear under one label in
				// the debug log.
				Loggers.i("landing------", jsonStr + "");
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
	/**
	 * Sends no user name, and unlike the other methods parses the reply with pareCodeMsgFromJson
	 * instead of pareResultCodeMsgFromJson.
	 */
	public CodeMsg checkVersion(){
		// deviceType is fixed to android, whatever the instance's version values are.
		String inputParam = headJson + ",'deviceType':'android','hwVersion':'"
				+ hwVersion + "','swVersion':'" + swVersion + "'}";
		List<NameValuePair> nameValuePairs = getModelParams();
		nameValuePairs.add(new BasicNameValuePair("req", inputParam));
		try {
			String requestPath = urlStr + "checkVersion.action";
			InputStream inputStream=getInputStream(requestPath, nameValuePairs);
			String jsonStr = ConvertStream2Json(inputStream);
			if (isDebug) {
				Loggers.i("checkVersion------",jsonStr+"");
			}
			return pareCodeMsgFromJson(jsonStr);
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
	public CodeMsg registerAccount(final String telNum,  final String pwd, final String yanzhengKey) {
		// Only the first-stage hash is sent here; digest plays no part, unlike in landing.
		String pwdHash = getMd5Hash(telNum + ":branerel:" + pwd).toLowerCase();
		// yanzhengKey is sent under the regKey field without change.
		String inputParam = headJson + ",'userName':'" + telNum + "','regKey':'" + yanzhengKey+"','password':'" + pwdHash + "'}";
		List<NameValuePair> nameValuePairs = getModelParams();
		nameValuePairs.add(new BasicNameValuePair("req", inputParam));
		try {
			String requestPath = urlStr + requestCode_Register;
			InputStream inputStream=getInputStream(requestPath, nameValuePairs);
			String jsonStr = ConvertStream2Json(inputStream);
			if (isDebug) {
				Loggers.i("registerAccount------",jsonStr+"");
			}
			return pareResultCodeMsgFromJson(jsonStr);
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
	public CodeMsg changePassword(final String userName,final String pwd, final String oldPassword) {
		// Both hashes are made with the same userName, so the old password only matches if it was
		// first hashed under that same user name.
		String newPwd = getMd5Hash(userName + ":branerel:" + pwd).toLowerCase();
		String oldPwd = getMd5Hash(userName + ":branerel:" + oldPassword).toLowerCase();
		String inputParam = headJson + ",'userName':'" + userName + "','oldPassword':'"+ oldPwd + "','password':'" + newPwd + "'}";

		List<NameValuePair> nameValuePairs = getModelParams();
		nameValuePairs.add(new BasicNameValuePair("req", inputParam));
		try {
			String requestPath = urlStr + "changePassword.action";
			InputStream inputStream=getInputStream(requestPath, nameValuePairs);
			String jsonStr = ConvertStream2Json(inputStream);
			if (isDebug) {
				Loggers.i("changePassword------",jsonStr+"");
			}
			return pareResultCodeMsgFromJson(jsonStr);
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
	public CodeMsg resetpwd(final String telNum, final String pwd, final String resetKey) {
		String newpwd = getMd5Hash(telNum + ":branerel:" + pwd).toLowerCase();
		// resetKey is sent as given, next to the first-stage hash of the new password.
		String inputParam =headJson + ",'userName':'"+telNum+"','resetKey':'"+resetKey+"','password':'"+newpwd+"'}";
		List<NameValuePair> nameValuePairs = getModelParams();
		nameValuePairs.add(new BasicNameValuePair("req", inputParam));
		try {
			String requestPath = urlStr + requestCode_resetpwd;
			InputStream inputStream=getInputStream(requestPath, nameValuePairs);
			String jsonStr = ConvertStream2Json(inputStream);
			if (isDebug) {
				Loggers.i("resetpwd------",jsonStr+"");
			}
			return pareResultCodeMsgFromJson(jsonStr);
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
	 * Sends the same body to the same action as getPasswordKey; only the debug log tag differs.
	 */
	public CodeMsg forgetpwd(final String telNum) {
		String inputParam = headJson + ",'userName':'" + telNum + "'}";
		List<NameValuePair> nameValuePairs = getModelParams();
		nameValuePairs.add(new BasicNameValuePair("req", inputParam));
		try {
			String requestPath = urlStr + requestCode_forgetpwd;
			InputStream inputStream=getInputStream(requestPath, nameValuePairs);
			String jsonStr = ConvertStream2Json(inputStream);
			if (isDebug) {
				Loggers.i("forgetpwd------",jsonStr+"");
			}
			return pareResultCodeMsgFromJson(jsonStr);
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
	public CodeMsg logout ( final String telNum){

		// Only the user name is sent; this method changes no fields of its own.
		String inputParam = headJson + ",'userName':'" + telNum + "'}";
		List<NameValuePair> nameValuePairs = getModelParams();
		nameValuePairs.add(new BasicNameValuePair("req", inputParam));
		try {
			String requestPath = urlStr + "logout.action";
			InputStream inputStream = getInputStream(requestPath, nameValuePairs);
			String jsonStr = ConvertStream2Json(inputStream);
			if (isDebug) {
				Loggers.i("logout------", jsonStr + "");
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
}
