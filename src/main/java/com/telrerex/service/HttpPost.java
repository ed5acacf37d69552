/*
 * Builds one multipart/form-data POST by hand: text and file parameters are queued first, then
 * send writes each as its own part between boundary lines, reads the reply and parses it through
 * the given SupperHttp. The class opens conn and ds but never closes them, which is why both are
 * public. Parameters must be added before send, which writes only what is queued by then.
 */
package com.telrerex.service;

import com.telrerex.bean.CodeMsg;
import com.telrerex.http.SupperHttp;
import com.telrerex.util.Loggers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件上传: 以multipart/form-data方式POST文本参数和文件。
 * 调用者在finally里断开conn并关闭ds。
 */
public class HttpPost {

	private static final String TAG = "HttpPost";
	private static final String LINE_END = "\r\n";
	private static final int TIMEOUT = 30 * 1000;

	private final String url;
	/**
	 * Every part starts with -- plus this string and the body ends with -- plus it plus --, so it
	 * must not appear inside any part's content.
	 */
	private final String boundary = "----telrerex" + System.currentTimeMillis();
	/**
	 * Each entry is {name, value} or {name, path}; parts are written in the order they were added,
	 * text parts before file parts.
	 */
	private final List<String[]> textParams = new ArrayList<String[]>();
	private final List<String[]> fileParams = new ArrayList<String[]>();

	public HttpURLConnection conn;
	public DataOutputStream ds;

	public HttpPost(String url) {
		this.url = url;
	}

	public void addTextParameter(String name, String value) {
		textParams.add(new String[] { name, value });
	}

	/**
	 * @param path 文件的绝对路径
	 */
	public void addFileParameter(String name, String path) {
		fileParams.add(new String[] { name, path });
	}

	/**
	 * 发送请求，用http解析应答；file为要上传的文件，不存在时抛出FileNotFoundException
	 */
	public CodeMsg send(SupperHttp http, File file) throws IOException {
		// file is only a precondition: nothing is sent unless it is an existing regular file, and
		// the bytes uploaded come from the paths given to addFileParameter.
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException(String.valueOf(file));
		}
		conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		// Opening the output stream starts the request, so every setting above has to come before
		// it.
		ds = new DataOutputStream(conn.getOutputStream());
		for (String[] p : textParams) {
			writeUtf8("--" + boundary + LINE_END);
			writeUtf8("Content-Disposition: form-data; name=\"" + p[0] + "\"" + LINE_END);
			writeUtf8("Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
			// A null value is sent as an empty part rather than the text null.
			writeUtf8((p[1] == null ? "" : p[1]) + LINE_END);
		}
		for (String[] p : fileParams) {
			File f = new File(p[1]);
			writeUtf8("--" + boundary + LINE_END);
			writeUtf8("Content-Disposition: form-data; name=\"" + p[0] + "\"; filename=\"" + f.getName() + "\"" + LINE_END);
			writeUtf8("Content-Type: application/octet-stream" + LINE_END + LINE_END);
			// A missing path here throws FileNotFoundException after earlier parts are already
			// written; the file stream is closed in finally either way.
			InputStream in = new FileInputStream(f);
			try {
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					ds.write(buf, 0, len);
				}
			} finally {
				in.close();
			}
			writeUtf8(LINE_END);
		}
		// With boundary ----telrerex123 the last line is ------telrerex123-- followed by CRLF.
		writeUtf8("--" + boundary + "--" + LINE_END);
		ds.flush();

		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + code + " from " + url);
		}
		// ConvertStream2Json closes the reply stream; conn still has to be disconnected by the
		// caller.
		String json = http.ConvertStream2Json(conn.getInputStream());
		if (SupperHttp.isDebug) {
			Loggers.i(TAG, "send------=" + json);
		}
		return http.pareResultCodeMsgFromJson(json);
	}

	private void writeUtf8(String s) throws IOException {
		ds.write(s.getBytes("UTF-8"));
	}
}
