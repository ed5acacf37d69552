/*
 * Turns an image url into a bitmap, trying the cached file first and downloading only when that
 * file is absent or will not decode; it blocks on disk and network.
 */
package com.telrerex.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telrerex.util.ImageFileCache;

import java.io.File;

/**
 * 下载网络图片，先查SD卡缓存(ImageFileCache)，没有再下载并存入缓存。
 * 在后台线程调用。
 */
public class ImageDownload {

	private final ImageFileCache fileCache = new ImageFileCache();

	/**
	 * @param url 图片地址
	 * @param size 缓存文件名后缀，一般为""
	 * @return 失败时为null
	 */
	public Bitmap getBitMapFromUrl(String url, String size) {
		if (url == null || url.length() == 0) {
			return null;
		}
		String path = ImageFileCache.getPhotoPath(url, size);
		if (new File(path).isFile()) {
			Bitmap bm = BitmapFactory.decodeFile(path);
			// A cache file that fails to decode falls through to a fresh download instead of
			// returning null.
			if (bm != null) {
				fileCache.updateFileTime(path);
				return bm;
			}
		}
		byte[] data = ImageFileCache.getImage(url);
		if (data == null || data.length == 0) {
			return null;
		}
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
		// Only a download that decodes is written to the cache, so undecodable data is never
		// stored.
		if (bm != null) {
			fileCache.saveBmpToSd(bm, url, size);
		}
		return bm;
	}
}
