/*
 * Drains a stream 4 KB at a time into memory; an empty stream yields a zero-length array, and the
 * stream is closed even when a read throws, which ConvertStream2Json relies on.
 */
package com.telrerex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamTool {

	/**
	 * 读取流中的全部数据并关闭流
	 * @return 二进制数据
	 */
	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
