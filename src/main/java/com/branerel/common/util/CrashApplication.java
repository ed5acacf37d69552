/*
 * Application subclass that, on creation, makes three cache directories under external storage,
 * registers the crash handler, sets up the shared image loader with two sets of display options
 * and turns logging on. Static fields keep the context, loader and options so other code reaches
 * them through static getters. The context and both option sets stay null until onCreate has run.
 */
package com.branerel.common.util;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.telrerex.R;
import com.telrerex.util.Loggers;

import java.io.File;

public class CrashApplication extends Application {
	private static Context context;
	private static ImageLoader mImageLoader = ImageLoader.getInstance();
	private static DisplayImageOptions mDisplayImageOptions,peiJianImageOptions;//默认的显示图片options
	
	/**
	 * Read once at class load, and every cache path below is built from it.
	 */
	public static String SDCARD= Environment.getExternalStorageDirectory().getPath();
	/**
	 * Each path avoids a doubled separator when the storage root already ends with one, e.g.
	 * "/sdcard" and "/sdcard/" both give "/sdcard/telrerex/.cache".
	 */
	private static String imageCache = SDCARD.endsWith(File.separator)?SDCARD + "telrerex" + File.separator+".cache":
		SDCARD + File.separator + "telrerex" + File.separator+".cache";
	private static String serverCache = SDCARD.endsWith(File.separator)?SDCARD + "telrerex" + File.separator+".server":
		SDCARD + File.separator + "telrerex" + File.separator+".server";
	private static String voiceCache = SDCARD.endsWith(File.separator)?SDCARD + "telrerex" + File.separator+".voice":
		SDCARD + File.separator + "telrerex" + File.separator+".voice";
	private  File cacheDir;
	private  File serverDir;
	private  static File voiceFile;
	private  static File server_list;
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before initAll, since initImageloader builds its configuration and
		// downloader from it.
		context = getApplicationContext();
		cacheDir = new File(imageCache);
		if(!cacheDir.exists()){
			cacheDir.mkdirs();
		}
		serverDir = new File(serverCache);
		if(!serverDir.exists()){
			serverDir.mkdirs();
		}
		voiceFile = new File(voiceCache);
		if(!voiceFile.exists()){
			voiceFile.mkdirs();
		}
		// Only a File handle; the list file itself is neither created nor read here.
		server_list = new File(serverCache+File.separator+"list");
		initAll();
	}
	
	private void initAll(){
		initCrash();
		initImageloader();
		initBaiduPush();
		initLog();
	}
	
	private void initCrash(){
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
	}
	private void initLog(){
		Loggers.setShowLog(true);
	}
	private void initBaiduPush(){
	}
	
	private  void initImageloader(){
		// Three worker threads at priority 3 (NORM_PRIORITY 5 minus 2), a 2 MB frequency-limited
		// memory cache, a disk cache in cacheDir with files named by MD5, tasks taken in first-in
		// order, and downloads with a 5000 ms connect and 30000 ms read timeout.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
		.threadPoolSize(3)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
		.memoryCacheSize(2 * 1024 * 1024)
		.diskCacheSize(50 * 1024 * 1024)
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.FIFO)
		.diskCacheFileCount(100)
		.diskCache(new UnlimitedDiscCache(cacheDir))
		.imageDownloader(new BaseImageDownloader(context,5 * 1000,30 * 1000))
		.build();
		// Must run before any display call made through defaultImageLoader.
		mImageLoader.init(configuration);
		mDisplayImageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		 // Same caching and EXIF handling as the default options; only the placeholder drawables
		 // differ, with load_in used for both loading and empty URIs.
		 peiJianImageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.load_in)
		.showImageForEmptyUri(R.drawable.load_in)
		.showImageOnFail(R.drawable.load_fail)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
	}
	/**
	 * Falls back to building the File from the current voiceCache when onCreate has not run, and
	 * the directory is not created in that case.
	 */
	public static File getVoiceCache(){
		if(voiceFile==null){
			voiceFile = new File(voiceCache);
		}
		return voiceFile;
	}
	/**
	 * Changes only the path string. getVoiceCache reads it only while voiceFile is still null, so
	 * after onCreate the returned File does not change.
	 */
	public static void setVoiceCache(String cache){
		voiceCache = cache;
	}
	/**
	 * Lazy in the same way as getVoiceCache, built from serverCache.
	 */
	public static File getServer_list(){
		if(server_list==null){
			server_list = new File(serverCache+File.separator+"list");
		}
		return server_list;
	}
	public static Context getContext(){
		return context;
	}
	public static ImageLoader defaultImageLoader(){
		return mImageLoader;
	}
	public static DisplayImageOptions defaultDisplayImageOptions(){
		return mDisplayImageOptions;
	}
	public static DisplayImageOptions getPeiJianImageOptions(){
		return peiJianImageOptions;
	}
}
