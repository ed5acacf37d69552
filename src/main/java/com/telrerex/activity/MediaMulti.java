/*
 * Declares the Java side of a native media library, covering gateway invites, reading audio and
 * video frames, g7221 encoding and decoding of files and PCM frames, jitter buffering, and
 * peer-to-peer speaking. OnP2PSpeakResult is not called from Java here; it forwards a speak result
 * to the single registered MediaMultiListener.
 */
package com.telrerex.activity;

/**
 * This is a Java front for the native library loaded below. The long returned by CInitMultiMediaLib
 * is a native handle (a pointer, 64 bits wide on 64-bit devices), and every other call takes it as
 * ptr_media_lib. Release it exactly once with
 * CReleaseMultiMediaLib.
 */
public class MediaMulti 
{
	private final static String TAG = "telrerex";
	
	/**
	 * The library loads when the class is first initialized, so it is in place before any native
	 * method below is bound. If the library is missing, that failure surfaces here as an
	 * UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("MediaMulti-jni");
	}
	
	public static final int AUDIO_FRAME_SIZE = 640;
	public static final int AUDIO_FRAME_RESULT_SIZE = 2;
	
	/**
	 * These two values match the int enable parameter of EnableJitterBuffer.
	 */
	public static final int OPEN_JITTER_BUFFER = 1;
	public static final int CLOSE_JITTER_BUFFER = 0;
	
	/*
	 *@函数功能 初始化多媒体库函数
	 *@返回结果	<1> 指向Jni层C对象内存的地址，供其他接口使用，不用时调用CReleaseMultiMediaLib释放
	 */
	public native long CInitMultiMediaLib(String strServerAddress, long nServerPort, String strLocalAccount, String strLocalPassword); 
	public native void CReleaseMultiMediaLib(long ptr_media_lib);
	public native boolean CAddServerAddress(long ptr_media_lib, String serverAddress, long nServerPort); 
	
	public native boolean CInviteGateway(long ptr_media_lib, String strLocalAccount, int account_type);
	public native boolean CCloseInvite(long ptr_media_lib);
	
	public native int CGetVideoFrameMaxBytes(long ptr_media_lib);
	public native int CGetAudioFrameMaxBytes(long ptr_media_lib);
	
	public native boolean CReadAudioFrameData(long ptr_media_lib, byte[] audio_cmd, int[] audio_cmd_size);
	public native boolean CReadVideoFrameData(long ptr_media_lib, byte[] mpeg4_file, int[] mpeg4_file_size, long n_timestamp);
	
	public native void EnableJitterBuffer(long ptr_media_lib, int enable);

	/*
	 *@函数功能 对指定路径的g7221文件进行解码
	 */
	public native boolean DecodeG7221File(long ptr_media_lib, String strFileNameWithPath, byte[] RawFrameData);
	
	
	/*
	 *@函数功能 获取指定g7221文件解码后的PCM数据字节数
	 */
	public native long  GetG7221FileDecodePcmBytes(long ptr_media_lib, String strFileNameWithPath);
	public native boolean EncodeAudioPcmDataFrameToG7221(long ptr_media_lib, byte[] AudioPcmDataFrame, long AudioPcmDataFrameSize);
	public native long  FlushEncodePcmDataFrameToG7221(long ptr_media_lib, byte[] G7221DataFrame);
	
	public native long  GetEcodeAudioVolume(long ptr_media_lib);
	
	public native long GetEncodedG7221DataFrame(long ptr_media_lib, byte[] G7221DataFrame);
	
	public native boolean SendAudioPcmDataFrameToRemote(long ptr_media_lib, byte[] AudioPcmDataFrame);
	
	
	public native boolean StartP2PSpeak(long ptr_media_lib); 
	
	public native boolean StopP2PSpeak(long ptr_media_lib);
	
	@SuppressWarnings("unused")
	public void OnP2PSpeakResult(boolean bSuccess)
	{
		// Does nothing when no listener is set, so a result that arrives before
		// setMediaMultiListener is dropped.
		if(null != m_mediaMultiListener)
		{
			m_mediaMultiListener.onP2PSpeakResult(bSuccess);
		}
	}
	
	public static interface MediaMultiListener 
	{
		public void onP2PSpeakResult(boolean success);
	}
	
	/**
	 * Only one listener is held. Setting another replaces it, and setting null stops forwarding.
	 */
	private MediaMultiListener m_mediaMultiListener;

	public void setMediaMultiListener(MediaMultiListener mediaMultiListener) {
		this.m_mediaMultiListener = mediaMultiListener;
	}

}
