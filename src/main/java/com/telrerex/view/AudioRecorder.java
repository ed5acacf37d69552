/*
 * Singleton that captures microphone audio and routes it either to the remote end through
 * MutilMediaView's shared interface or into an encoded file. StartRecord() and StopRecord() pick a
 * path from m_recordMode, so Set_recordMode must come first. With mine true, this class owns an
 * AudioRecord and a worker thread whose loop runs while m_isRecord holds. With mine false, a
 * SybetorCall does capture and playback, its CallVoiceOutput sends frames, and play feeds it
 * remote frames. Both stop paths toggle the jitter buffer and set the mode back to MODE_NULL.
 */
package com.telrerex.view;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Environment;

import com.sybetor.xmeeting.CallEnhancement;
import com.sybetor.xmeeting.RecordEnhancement;
import com.telrerex.activity.MediaMulti;
import com.telrerex.util.Loggers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/***
 * 录音类, 单例模式
 */
@TargetApi(11)
public class AudioRecorder {

	// 音频源：音频输入-麦克风
	protected static final int AUDIO_RECORDER_SOURCE = MediaRecorder.AudioSource.MIC;

	// 采样率
	protected static final int SAMPLE_RATE_HZ = 16000;

	// 采样格式：16位PCM
	protected static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

	protected static final int CHANNEL_NUM = 2;
	
	
	////////////////////////////////////////////////////////////////////////////
	/** 录音模式 NULL:静默模式 说话模式：录语图像帧一起发送 留言模式：录音编码成g7221*/
	public static final int MODE_NULL = 0;
	public static final int MODE_SHUOHUA = 1;
	public static final int MODE_LIUYAN = 2;
	public static final int MODE_LUYIN = 3;//混音存储下来

	public static final int NOTIFY_AUDIO_RECORDER_LIUYAN = 66;
	
	
	/**
	 * Read by StartRecord(), StopRecord(), the worker thread and SybetorCall's output callback;
	 * MODE_LUYIN branches do nothing.
	 */
	protected int m_recordMode = MODE_NULL;
	/**
	 * Set once from getMinBufferSize and used as the size of every read buffer.
	 */
	private int m_bufferSizeInBytes = 0;
	private AudioRecord m_audioRecord = null;
	/**
	 * Loop flag for the worker thread; Close clears it to end the loop.
	 */
	private boolean m_isRecord = false;
	/**
	 * The path is fixed when the object is built; setAudioRecorder_FileName replaces it, always
	 * under the telrerex folder.
	 */
	private String m_audio_LiuYan_FileName =  Environment.getExternalStorageDirectory().getPath() + "/telrerex/tempLiuYan.g7221";

	private Thread m_audioRecorderThread = null;
	private AudioRecordRunnable m_audioRecordRunnable = null;
	
	public MediaMulti m_mediaMultiInface = new MediaMulti();
	private boolean m_UseEchoCancel =false;
	
	/**
	 * 重新配置录音文件名称
	 * @param audioFilename
	 */
	public void setAudioRecorder_FileName(String audioFilename)
	{
		// For "abc" the path becomes the storage root plus /telrerex/abc.g7221; the folder is not
		// created here.
		m_audio_LiuYan_FileName = Environment.getExternalStorageDirectory().getPath() + "/telrerex/" + audioFilename + ".g7221";
	}

	private AudioRecorder() {

		// Only the buffer size is computed here; the AudioRecord itself is built on the first
		// StartRecord(true).
		CreatAudioRecord();

	}

	private static AudioRecorder m_AudioRecorder = null;

	/**
	 * 单例
	 * 
	 * @return
	 */
	public static AudioRecorder getInstance() {
		if (m_AudioRecorder == null) {
			synchronized (AudioRecorder.class) {
				if (m_AudioRecorder == null) {
					m_AudioRecorder = new AudioRecorder();
				}
			}
		}
		return m_AudioRecorder;
	}

	@TargetApi(16)
	private void CreatAudioRecord() {
		// The zero check keeps the 16000 Hz mono 16-bit minimum size from being recomputed.
		if (0 == m_bufferSizeInBytes) {
			m_bufferSizeInBytes = AudioRecord.getMinBufferSize(
					SAMPLE_RATE_HZ, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AUDIO_FORMAT);
		}
	}

	public void StartRecord(){
		// MODE_SHUOHUA takes the SybetorCall path and MODE_LIUYAN the own-AudioRecord path;
		// MODE_NULL and MODE_LUYIN start nothing.
		if(Get_recordMode() == MODE_SHUOHUA){
			StartRecord(false);
		}else if(Get_recordMode() == MODE_LIUYAN){
			StartRecord(true);
		}else if(Get_recordMode() == MODE_LUYIN){
			
		} 
	}	
	public void StartRecord( boolean mine) {
		//直接投送pcm数据方案
		if(mine){
			// The AudioRecord is reused across starts until StopRecord(true) releases it.
			if (null == m_audioRecord) {
				m_audioRecord = new AudioRecord(
								AUDIO_RECORDER_SOURCE, SAMPLE_RATE_HZ,
								AudioFormat.CHANNEL_CONFIGURATION_MONO, AUDIO_FORMAT,
								m_bufferSizeInBytes);
			}
			Loggers.i("AudioRecorder", "Audio Start record");
			// This path opens the jitter buffer; the call path below closes it and
			// StopRecord(false) reopens it.
			if(MutilMediaView.m_mediaMultiInface != null){
				MutilMediaView.m_mediaMultiInface.EnableJitterBuffer(MutilMediaView.m_mediaMutilAppHandle, MediaMulti.OPEN_JITTER_BUFFER);
			}
			m_audioRecord.startRecording();
			// The flag must be set before the thread starts, or the worker loop would exit at
			// once.
			m_isRecord = true;
			if(m_audioRecordRunnable != null){
				m_audioRecordRunnable = null;
			}
			// Since the reference was just cleared, a new runnable and thread are made on every
			// call.
			if(m_audioRecordRunnable == null){
				m_audioRecordRunnable = new AudioRecordRunnable();
				m_audioRecorderThread = new Thread(m_audioRecordRunnable);
				m_audioRecorderThread.start();
			}
		}else{
			if(MutilMediaView.m_mediaMultiInface != null){
				MutilMediaView.m_mediaMultiInface.EnableJitterBuffer(MutilMediaView.m_mediaMutilAppHandle, MediaMulti.CLOSE_JITTER_BUFFER);
			}
			// Only one SybetorCall runs at a time; calling this again while it exists does nothing.
			if(null == m_SybetorCall){
				// Playback is started before capture on the new call object.
				m_SybetorCall = new SybetorCall();
				m_SybetorCall.startAudioPlay();
				m_SybetorCall.startRecord();
			}
			// Reported through useEchoCancel while the SybetorCall path is active.
			m_UseEchoCancel = true;
		}
		
	}

	public void StopRecord() {
		//直接投送pcm数据方案
		Loggers.i("AudioRecorder", "Audio stop record");
		if(Get_recordMode() == MODE_SHUOHUA){
			StopRecord(false);
		}else if(Get_recordMode() == MODE_LIUYAN){
			StopRecord(true);
		}else if(Get_recordMode() == MODE_LUYIN){
			
		} 
	}	
	
	public void StopRecord( boolean mine) {
		//直接投送pcm数据方案
		if(mine){
			if (null != m_audioRecord) {
				// Close must stop the worker thread before release, because that thread is still
				// reading from m_audioRecord.
				Close();
				m_audioRecord.release();
				m_audioRecord = null;
			}
			// After this, StartRecord() does nothing until the mode is set again.
			Set_recordMode(MODE_NULL);
		}else{
			Set_recordMode(MODE_NULL);
			if(MutilMediaView.m_mediaMultiInface != null){
				MutilMediaView.m_mediaMultiInface.EnableJitterBuffer(MutilMediaView.m_mediaMutilAppHandle, MediaMulti.OPEN_JITTER_BUFFER);
			}
			if(null != m_SybetorCall){
				m_SybetorCall.stopRecord();
				m_SybetorCall.stopAudioPlay();
				m_SybetorCall = null;
			}
			m_UseEchoCancel = false;
		}
		
	}
	/**
	 * Its output callback drops every frame it receives.
	 */
	public class SybetorRecord extends RecordEnhancement {

		public SybetorRecord(int nsLevel, boolean isRecord) {
			super(nsLevel, isRecord);
		}

		@Override
		public void RecordVoiceOutput(short sFrameSize, byte[] bFrameData) {

		}
		
	}

	/**
	 * Enhanced call whose processed microphone frames arrive in CallVoiceOutput; the no-argument
	 * constructor fixes aecDuration 2, nsLevel 2, volumeMultiple 0.6, the music stream and
	 * isRecord false.
	 */
	public class SybetorCall extends CallEnhancement {

		private SybetorCall() {
			this(2,
					2,
					0.6,
					AudioManager.STREAM_MUSIC,
					false);
		}

		protected SybetorCall(int aecDuration, int nsLevel, double volumeMultiple,
				int streamType, boolean isRecord) {
			super(aecDuration, nsLevel, volumeMultiple, streamType, isRecord);
		}

		@Override
		public void CallVoiceOutput(short sFrameSeq, short sFrameSize,
				byte[] bFrameData) {
			
			// Frames go to the remote end only in MODE_SHUOHUA and are dropped in every other
			// mode.
			if(MODE_NULL != AudioRecorder.this.Get_recordMode()){
				if (MODE_LIUYAN == AudioRecorder.this.Get_recordMode()){
					// 留言模式下不发送
				}else if(MODE_SHUOHUA == AudioRecorder.this.Get_recordMode()){
					RecordAndSend(bFrameData);
				}
			}
		}
	}
	
	public boolean useEchoCancel()
	{
		return m_UseEchoCancel;
	}
	/**
	 * Holds incoming frames until two are collected by RecordRawDataTOFile(byte[]).
	 */
	private ArrayList<byte[]> lists = new ArrayList<byte[]>();
	private void Close() {

		if (null!= m_audioRecord) {
			Loggers.e("AudioRecorder","+++++++++++++++++stopRecord");
			// Clears the loop flag, polls every 10 ms until the runnable reports exit, then waits
			// 10 ms more; without a running worker it only clears the references.
			if (m_isRecord && m_audioRecordRunnable != null){
				
				Loggers.e("AudioRecorder","+++++++++++++++++m_isRecord == true");
				m_isRecord = false; 
				
				// 等待录音线程退出
				while(!m_audioRecordRunnable.m_RunnableExit)
				{
					try {
						Thread.sleep(10);
					} catch (Exception e) {
						
					}	
				}
				
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					
				}	
			
			}
			
			m_audioRecordRunnable = null;
			m_audioRecorderThread = null;
			
		}
		
	}
 
	class AudioRecordRunnable implements Runnable  
	{
		public boolean m_RunnableExit =false;
		
		@Override
		public void run() {
			// The mode is read once when the thread starts, so later mode changes do not switch
			// what this run does.
			m_RunnableExit =false;
			
			if (MODE_LIUYAN == Get_recordMode()){
				RecordRawDataTOFile();
			}else if(MODE_SHUOHUA == Get_recordMode()){
				RecordAndSend();
			}
			
			// Close polls this flag to know the loop has ended.
			m_RunnableExit =true;
		}
		
	}
	
	/*****
	 * 直接发送pcm数据
	 */

	private void RecordAndSend() {
		int readsize = 0;
		byte[] audiodata = new byte[m_bufferSizeInBytes];

		// Only ERROR_INVALID_OPERATION is skipped; a zero handle or null interface means no
		// session, so the data is dropped.
		while (m_isRecord == true) {
			readsize = m_audioRecord.read(audiodata, 0,m_bufferSizeInBytes);
			if (AudioRecord.ERROR_INVALID_OPERATION != readsize ) {

				if(MutilMediaView.m_mediaMutilAppHandle != 0 && MutilMediaView.m_mediaMultiInface != null ){
					MutilMediaView.m_mediaMultiInface.SendAudioPcmDataFrameToRemote(MutilMediaView.m_mediaMutilAppHandle, audiodata);
				}
			}
		}
	}
	
	private void RecordAndSend(byte[] audiodata) {

			if(MutilMediaView.m_mediaMutilAppHandle != 0 && MutilMediaView.m_mediaMultiInface != null ){
				MutilMediaView.m_mediaMultiInface.SendAudioPcmDataFrameToRemote(MutilMediaView.m_mediaMutilAppHandle, audiodata);
			}
	}
	
	/*****
	 * 将录制的原始数据编码后保存在文件中
	 */

	private void RecordRawDataTOFile() {
		int readsize = 0;
		byte[] audiodata = new byte[m_bufferSizeInBytes];
		byte[] audioEncodeData = new byte[m_bufferSizeInBytes];

		FileOutputStream fos = null;
		try {
			File file = new File(m_audio_LiuYan_FileName);
			// Each LIUYAN run starts a new file rather than adding to the previous one.
			if (file.exists()) {
				file.delete();
			}
			fos = new FileOutputStream(file);// 建立一个可存取字节的文件
			if(null == fos){
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		while (m_isRecord == true) {
			
			readsize = m_audioRecord.read(audiodata, 0,
					m_bufferSizeInBytes);
			
			if (AudioRecord.ERROR_INVALID_OPERATION != readsize ) {
				// Each read is encoded, then whatever encoded bytes are ready are fetched; only
				// sizes above 1 are written.
				m_mediaMultiInface.EncodeAudioPcmDataFrameToG7221(123456789,
						audiodata, readsize);

				long getEncodeSize = m_mediaMultiInface
						.GetEncodedG7221DataFrame(123456789, audioEncodeData);
				if (1 < getEncodeSize) {
					
					try {
			             //we write to file
						fos.write(audioEncodeData, 0, (int) getEncodeSize);//将信息写入文件
  		                fos.flush();  
			          }catch(java.io.IOException e){
			        	  e.printStackTrace();
			          }
				}

			}
		}
		try {
   	    	 // Reached once m_isRecord turns false, so the file is closed on the worker thread
   	    	 // before m_RunnableExit is set.
   	    	 fos.close();// 关闭写入流
   	    	 Loggers.e("FileOutputStream","FileOutputStream = close");
  		 } catch (IOException e) {
  			 e.printStackTrace();
  		 }
	}
	
	public void RecordRawDataTOFile(byte[] audiodata) {

		 
		// Null frames are ignored and do not count toward the pair.
		if(null != audiodata)
		{
			 
			 lists.add(audiodata);
			 // 凑满两帧后编码写入文件
			 if(2 == lists.size())
			 {
			    RecordRawDataTOFile(lists);
			    lists.clear();
			  }
		}
		
	}
	
	
	private void RecordRawDataTOFile(ArrayList<byte[]> arrayList) {

		 
		byte[] audiodata =null;
		// Frame 0 goes at offset 0 and frame 1 at an offset equal to its own length, so two
		// 320-byte frames fill these 640 bytes exactly; frames over 320 bytes make arraycopy
		// throw.
		byte[] audiodata1 =new byte[640];
		for(int  i=0;i<arrayList.size();i++)
		{
			audiodata = arrayList.get(i);
			if( i == 0)
			{
				System.arraycopy(audiodata, 0, audiodata1, 0, audiodata.length);
			}if( i == 1)
			{
				System.arraycopy(audiodata, 0, audiodata1, audiodata.length, audiodata.length);
			}
		}
		
		
		
		byte[] audioEncodeData = new byte[audiodata1.length];

		FileOutputStream fos = null;
		try {
			// The file is opened and closed once per pair.
			File file = new File(m_audio_LiuYan_FileName);
			 
			// Each pair is appended to what the earlier pairs wrote.
			fos = new FileOutputStream(file,true);// 建立一个可存取字节的文件
			if(null == fos){
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// The whole 640-byte buffer is encoded even if the two frames were shorter.
		m_mediaMultiInface.EncodeAudioPcmDataFrameToG7221(123456789,
				audiodata1, audiodata1.length);

		long getEncodeSize = m_mediaMultiInface
				.GetEncodedG7221DataFrame(123456789, audioEncodeData);
		if (1 < getEncodeSize) {
			
			try {
	             //we write to file
				fos.write(audioEncodeData, 0, (int) getEncodeSize);//将信息写入文件
	          }catch(java.io.IOException e){
	        	  e.printStackTrace();
	          }
		}
		
		try {
   	    	 fos.close();// 关闭写入流
  		 } catch (IOException e) {
  			 e.printStackTrace();
  		 }
	}
	/**
	 * Same value as GetRecordMode.
	 */
	public int Get_recordMode() {
		return m_recordMode;
	}
	public void Set_recordMode(int recordMode) {
		this.m_recordMode = recordMode;
	}

	public int GetRecordMode(){
		return m_recordMode;
	}
	
/*******************************************AEC***********************************/
	private AcousticEchoCanceler canceler;
	/**
	* 初始化回声消除器，已初始化过则返回false。
	*/
	@TargetApi(16)
	public boolean initAEC(int audioSession) {
		
		// Returns false when a canceler already exists, so a second session id is ignored until
		// release().
		if (canceler != null) {
			return false;
		} else {

			// create returns null when the device has no echo canceler.
			canceler = AcousticEchoCanceler.create(audioSession);
			if (canceler == null) {
				return false;
			}
			// The result is what the effect reports after enabling, which can be false.
			canceler.setEnabled(true);
			return canceler.getEnabled();
		}
	}
	
	/**
	* 设置回声消除器是否起作用。
	*
	* @param enabled 设置回声消除是否启用。
	*/
	
	@TargetApi(16)
	public boolean setAECEnabled(boolean enabled) {
		// Without a prior successful initAEC there is nothing to change, so false is returned.
		if (canceler == null) {
			return false;
		} else {
			canceler.setEnabled(enabled);
			return canceler.getEnabled();
		}
	}
	
	/**
	* 释放AcousticEchoCanceler实例。
	*
	* @return 有实例被释放时返回true。
	*/
	@TargetApi(16)
	public boolean release() {

		boolean ret = false;

		if (canceler != null) {

			// Disabled before release, and the field is cleared so initAEC can create a new one.
			canceler.setEnabled(false);
			canceler.release();
			canceler = null;
			ret = true;
		}

		return ret;
	}

	
	private SybetorCall m_SybetorCall;
	
	public  void play(short sFrameSeq, short sFrameSize ,byte[] bFrameData)
	{
		Loggers.d("telrerex","sFrameSeq:"+sFrameSeq+" sFrameSize:"+sFrameSize);
		// Incoming remote frames go to the call object for playback; with no call running they are
		// dropped after logging.
		if(null != m_SybetorCall){
			m_SybetorCall.CallVoiceInput( sFrameSeq,  sFrameSize , bFrameData);
		}
	}
}
