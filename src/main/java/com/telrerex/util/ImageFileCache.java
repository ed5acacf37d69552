/*
 * Static helpers built around a cache folder named "chaopai" under the storage root. getPhotoPath
 * and saveBmpToSd both build their names through convertUrlToFileName and getDirectory, so a saved
 * bitmap is found again under the same path. Other helpers create rotated video thumbnails, reset
 * a file's modification time, measure free space and fetch raw bytes over HTTP GET.
 */
package com.telrerex.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Comparator;

/**
 * 图片文件缓存工具类。<br/>
 */
@SuppressLint("SdCardPath")
public class ImageFileCache {
	/**
	 * Evaluated once, when the class loads; only freeSpaceOnSd reads it.
	 */
	private static String sdcardPath = Environment.getExternalStorageDirectory().getPath();// SDCard路径

	private static int MB = 1024 * 1024;

	private static final int CACHE_SIZE = 20; // 缓存大小
	/**
	 * SD卡剩余空间阈值（M）
	 */
	private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 20;

	/**
	 * 视频封面操作－获取方法
	 * 
	 * @param videoPath
	 *            文件地址
	 * @param width
	 *            设置宽度
	 * @param height
	 *            设置高度
	 * @param kind
	 *            缩略图类型
	 * @param rotate
	 *            旋转角度
	 * @return
	 */
	public static Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind, int rotate) {
		// The frame is centre-cropped and scaled to width by height, and OPTIONS_RECYCLE_INPUT
		// frees the source frame; the null check below covers a missing frame.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		if (bitmap != null) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// A 90 degree turn swaps the dimensions, so 320x240 becomes 240x320; the log still
			// shows the size before the turn.
			if (rotate != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotate);
				Loggers.i("Bitmap memory check18", "bitmap create");
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
			}
			Loggers.i("getVideoThumbnail----=" + rotate, w + "=" + h);

		}
		return bitmap;
	}

	/**
	 * 返回文件绝对路径
	 * 
	 * @param url
	 * @return
	 */
	public static String getPhotoPath(String url, String fileSize) {
		// For example, url ".../img/a.jpg" with fileSize "_200" gives "<dir>/a.jpg_200".
		return getDirectory() + "/" + convertUrlToFileName(url, fileSize);
	}

	public void saveBmpToSd(Bitmap bm, String url, String fileSize) {
		if (bm == null) {
			return;
		}

		String filename = convertUrlToFileName(url, fileSize);

		String dir = getDirectory();
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		File file1 = new File(dir + "/" + filename);

		try {
			file1.createNewFile();
			// Always written as a quality 100 JPEG, whatever extension the URL has.
			OutputStream outStream = new FileOutputStream(file1);
			// 转换成jpeg文件格式
			bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			// 关闭文件流
			outStream.flush();
			outStream.close();
		} catch (FileNotFoundException e) {
			Loggers.w("ImageFileCache", "FileNotFoundException");
		} catch (IOException e) {
			Loggers.w("ImageFileCache", "IOException" + e.getMessage());
		}
	}

	/**
	 * Resets the modification time to now, the value FileLastModifSort orders files by.
	 */
	public void updateFileTime(String path) {
		File file = new File(path);
		long newModifiedTime = System.currentTimeMillis();
		file.setLastModified(newModifiedTime);

	}

	// 计算sdcard上的剩余空间
	private static int freeSpaceOnSd() {
		StatFs stat = new StatFs(sdcardPath);
		// Available blocks times block size, divided by MB and truncated: 5000 blocks of 4096
		// bytes is 20,480,000 bytes, about 19.53, which becomes 19.
		double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat
				.getBlockSize()) / MB;
		return (int) sdFreeMB;
	}

	public static String convertUrlToFileName(String url, String fileSize) {
		if (url == null)
			return url;
		else {
			// 从路径中获取
			String[] strs = url.split("/");
			return strs[strs.length - 1] + getFileSize(fileSize);
		}
	}

	// 获得缓存目录
	public static String getDirectory() {
		return getSDPath() + "/chaopai";
	}

	private static String getFileSize(String imgSize) {
		// Null becomes empty, so the text "null" is never appended to a name.
		if (imgSize == null || "".equals(imgSize)) {
			imgSize = "";
		}
		return imgSize;
	}

	public static String getSDPath() {
		try {
			String sDcString = Environment.MEDIA_MOUNTED;
			if (sDcString != null) {
				boolean sdCardExist = Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED);
				// 判断sd卡是否存在
				if (!sdCardExist) {// 如果不存在则...
					// When storage is not mounted, the data directory plus "/sdcard" is used if it
					// can be read; otherwise the empty string is returned.
					File file = new File(Environment.getDataDirectory()
							+ "/sdcard");
					if (file.canRead()) {
						return file.toString();
					} else {
						return "";
					}
				} else {
					File sdDir = null;
					sdDir = Environment.getExternalStorageDirectory();// 获取根目录
					if (sdDir != null) {
						return sdDir.toString();
					}
				}
			}
		} catch (Exception e) {
			Loggers.e("Error", e.getMessage());
		}
		return "";
	}

	private static class FileLastModifSort implements Comparator<File> {
		@Override
		public int compare(File file1, File file2) {
			// Sorts in ascending order of modification time, so the oldest file comes first.
			return (file1.lastModified() > file2.lastModified() ? 1 : (file1
					.lastModified() == file2.lastModified() ? 0 : -1));
		}

	}

	/**
	 * Only the connect timeout is set; any response other than 200, and any exception, returns
	 * null instead of throwing.
	 */
	public static byte[] getImage(String path) {
		try {
			URL url = new URL(path); // 创建URL对象
			HttpURLConnection conn = (HttpURLConnection) url.openConnection(); // 通过URL打开网络
			conn.setConnectTimeout(5000); // 设置网络连接超时为5秒
			conn.setRequestMethod("GET"); // 设置请求方式
			// 判断请求网络是否成功 这里的HttpURLConnection.HTTP_OK相当于200 OK
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inStream = conn.getInputStream(); // 输入流,获取返回到的流数据
				return StreamTool.read(inStream); // 调用 StreamTool工具类的read()方法,返回二进制字符数组
			}
		} catch (Exception e) {
			Loggers.e("Error", e.getMessage());

		}
		return null;
	}

}
