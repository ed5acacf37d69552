/*
 * Gives each interface call its transport and parsing: getModelParams starts the form list,
 * getInputStream posts it through a client fresh from getNewHttpClient, ConvertStream2Json reads
 * the whole reply, and pareCodeMsgFromJson or pareResultCodeMsgFromJson maps it to CodeMsg. Static
 * helpers cover MD5, phone-number checks and QR images. https goes through the private
 * TlsSocketFactory, which connects, layers TLS and checks the host name before any request is
 * sent.
 */
package com.telrerex.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telrerex.BuildConfig;
import com.telrerex.R;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.request.RequestHeader;
import com.telrerex.bean.response.ResponseHeader;
import com.telrerex.util.Loggers;
import com.telrerex.util.StreamTool;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * 所有接口请求的父类
 * Every call POSTs one form field "req" (UTF-8, x-www-form-urlencoded) to urlStr + "xxx.action".
 * The JSON text starts with headJson, an open object holding the common header, to which the
 * caller appends its own fields and the closing "}".
 */
public class SupperHttp {

	private static final String TAG = "SupperHttp";

	/** 接口地址 */
	protected String urlStr = "https://api.example:8443/json/";

	/** 公共请求头，未闭合的json对象: {"head":{...} */
	protected String headJson = "{\"head\":" + new Gson().toJson(new RequestHeader());

	/** 登录时与密码摘要拼接的固定串，服务端持有同一个值 */
	protected String digest = "telrerex";

	/**
	 * Taken from the build type when the class loads; it is public and non-final, so any code can
	 * change it, and HttpPost.send reads it before logging reply bodies.
	 */
	public static boolean isDebug = BuildConfig.DEBUG;

	/** 从药品列表选择药品的请求码，不与GetGalleryPhoto的1010/1020/2031重复 */
	public static int requestCode_AddMed = 3010;

	/** 连接和读取超时(毫秒) */
	private static final int TIMEOUT = 15 * 1000;

	/** 大陆手机号码 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	public SupperHttp() {
	}

	/**
	 * 公共请求参数，调用者再添加 "req"
	 */
	public List<NameValuePair> getModelParams() {
		return new ArrayList<NameValuePair>();
	}

	/**
	 * 以表单方式POST参数，返回应答的内容流；应答码不是200时抛出IOException
	 */
	public InputStream getInputStream(String url, List<NameValuePair> params) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		// A fresh client per call means no connection reuse between requests; its 15-second
		// connect and read limits come from getNewHttpClient.
		HttpResponse response = getNewHttpClient().execute(post);
		int code = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		if (code != 200) {
			if (entity != null) {
				// Closing the content releases the connection before the error is thrown; the
				// error body is discarded unread.
				entity.getContent().close();
			}
			throw new IOException("HTTP " + code + " from " + url);
		}
		if (entity == null) {
			throw new IOException("empty response from " + url);
		}
		return entity.getContent();
	}

	/**
	 * 读取整个流为字符串(UTF-8)，并关闭流
	 */
	public String ConvertStream2Json(InputStream in) throws IOException {
		// The body is decoded only after all bytes are read, so a multibyte UTF-8 character split
		// across two 4 KB reads still decodes correctly; StreamTool.read closes the stream even on
		// failure.
		return new String(StreamTool.read(in), "UTF-8");
	}

	/**
	 * 解析带结果的应答: {"status":0,"rcm":{"resultCode":0,"resultMsg":".."},...}。
	 * 没有rcm时用status和msg补上，失败时getRcm()不为空
	 */
	public CodeMsg pareResultCodeMsgFromJson(String json) {
		CodeMsg cm = pareCodeMsgFromJson(json);
		if (cm != null && cm.getRcm() == null) {
			ResponseHeader rcm = new ResponseHeader();
			// Example: {"status":3,"msg":"x"} has no rcm, so the built header gets resultCode 3
			// and resultMsg "x"; with no msg the message is "" rather than null. An rcm present in
			// the reply is kept as is, even if it disagrees with status.
			rcm.setResultCode(cm.getStatus());
			rcm.setResultMsg(cm.getMsg() == null ? "" : cm.getMsg());
			cm.setRcm(rcm);
		}
		return cm;
	}

	/**
	 * 按字段名解析应答，例如版本检查: {"needUpdate":1,"notes":"..","updatepackage":"http://.."}
	 */
	public CodeMsg pareCodeMsgFromJson(String json) {
		// Keys absent from the reply leave fields at 0 or null and unknown keys are ignored; a
		// null json gives null, and malformed text throws JsonSyntaxException.
		return new Gson().fromJson(json, CodeMsg.class);
	}

	/**
	 * 十六进制MD5(小写)
	 */
	public String getMd5Hash(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// b & 0xff makes the byte unsigned, so byte -1 prints as ff rather than a
				// sign-extended value; the 16 digest bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 must exist on every Java platform, so these cases become unchecked
			// exceptions instead of reaching the caller.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 是否大陆手机号码: 1开头，第二位3-9，共11位
	 */
	public boolean isMobileNO(String s) {
		// Trimmed first, so " 13900000000 " matches; 12900000000 fails on the second digit, and
		// null gives false.
		return s != null && MOBILE.matcher(s.trim()).matches();
	}

	/**
	 * A value as a JSON string, quotes and backslashes escaped; a null goes as the text "null".
	 */
	protected static String quote(Object value) {
		// Non-strings are quoted too: 5 becomes "5" and true becomes "true", so the receiving side
		// gets strings.
		return JSONObject.quote(String.valueOf(value));
	}

	/**
	 * 每次新建一个客户端；https用系统默认的TLS(默认信任库，校验主机名)
	 */
	public static DefaultHttpClient getNewHttpClient() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, new TlsSocketFactory()));
		DefaultHttpClient client = new DefaultHttpClient(new BasicClientConnectionManager(registry));
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return client;
	}

	/**
	 * 生成二维码并显示在iv上；w、h为0时按R.dimen.code_width的大小生成
	 */
	public static void createQRImage(String text, ImageView iv, int w, int h, Context context) {
		if (text == null || iv == null) {
			return;
		}
		// If either side is missing both become the dimension size, so w=300, h=0 still gives a
		// square code of code_width pixels; getDimension's float is truncated.
		if (w <= 0 || h <= 0) {
			int size = (int) context.getResources().getDimension(R.dimen.code_width);
			w = size;
			h = size;
		}
		try {
			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h, hints);
			// One int per pixel in row order: (x, y) sits at y*w + x, so with w=200 the point (3,
			// 2) is index 403; dark modules are opaque black, the rest opaque white.
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					pixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
			iv.setImageBitmap(bitmap);
		} catch (WriterException e) {
			Loggers.e(TAG, "createQRImage: " + e.getMessage());
		}
	}

	/**
	 * https的套接字工厂: 先建普通连接，再用javax.net.ssl的默认工厂套上TLS。
	 * 不用org.apache.http.conn.ssl.SSLSocketFactory，因为Android框架里的旧版同名类会顶替httpclient的那个
	 */
	private static class TlsSocketFactory implements SchemeLayeredSocketFactory {

		@Override
		public Socket createSocket(HttpParams params) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(Socket sock, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
				HttpParams params) throws IOException, ConnectTimeoutException {
			Socket plain = sock != null ? sock : new Socket();
			if (localAddress != null) {
				plain.bind(localAddress);
			}
			// Set before connecting, so the TLS handshake that follows is also bounded by the read
			// timeout.
			plain.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			try {
				plain.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
			} catch (SocketTimeoutException e) {
				throw new ConnectTimeoutException("Connect to " + remoteAddress + " timed out");
			}
			// getHostString passes the host as requested, without a reverse lookup, so the
			// certificate is checked against the name the caller asked for.
			return createLayeredSocket(plain, remoteAddress.getHostString(), remoteAddress.getPort(), params);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params)
				throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			SSLParameters sslParams = ssl.getSSLParameters();
			// The HTTPS identification algorithm makes the handshake fail when the certificate
			// does not match target, not just when it is untrusted.
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(sslParams);
			// Handshaking here makes certificate and host-name failures surface as IOException
			// during connect, before any request bytes are written.
			ssl.startHandshake();
			return ssl;
		}

		@Override
		public boolean isSecure(Socket sock) {
			return sock instanceof SSLSocket;
		}
	}
}
