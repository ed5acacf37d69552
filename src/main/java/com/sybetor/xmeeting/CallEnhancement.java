/*
 * Runs two-way call audio on Android. A record thread captures 20 ms of 44.1 kHz mono PCM,
 * resamples it to two 10 ms frames at 16 kHz, runs echo cancellation against recently played
 * frames and hands each frame to the abstract CallVoiceOutput. Incoming frames arrive through
 * CallVoiceInput into a JitterBuffer, and the same record thread pulls up to two of them per pass,
 * applies gain and queues them in listPlaySpeech. A separate play thread drains that queue, copies
 * each frame into listFarSpeech as the echo reference and writes it, resampled to 44.1 kHz, to the
 * AudioTrack. The constructor builds the resources and starts both threads; StopCall ends the
 * loops and releases the audio objects and files.
 */
package com.sybetor.xmeeting;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import com.telrerex.util.Loggers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * 类名称：CallEnhancement
 * 类描述：音频采集播放管理类
 */
public abstract class CallEnhancement {
	// 定义一个Log日志标志
	protected static final String TAG = "CallEnhancement";
	/**
	 * Static, so every instance shares them; they gate the play and record threads, which are also
	 * held in static fields. The constructor resets both to false, and the start methods set them
	 * to true when they start a thread.
	 */
	private static volatile boolean isAudioPlay = false;
	private static volatile boolean isRecordPlay = false;

	long         lTimeRecordStart;
	/**
	 * Millisecond timings of the record loop's stages; lTimeReSample, lTimeSQE and lTimeDecodePlay
	 * are refreshed on each processed pass.
	 */
	long		 lTimeTestStart,lTimeTestStop,lTimeReSample,lTimeEncode,lTimeDecode,lTimeDecodePlay,lTimeSQE,lTimeJB,lRecordTime,lTimeJBGet,lTimePlay,lTimeInterval;
	int          iAecDuration = 1; // AEC echo tail length level
	int          iNsLevel = 2;     // Ns level
	int          iEncodeType = AudioEncodeType.AUDIO_ENCODE_TYPE_RAW;
	double       fVolumeMultiple = 1.0;  // Volume changed 1.0 times larger than before
	int          iStreamType = AudioManager.STREAM_MUSIC; // The audio output stream
	boolean      bWriteFile  = false; // Whether writing file to sdcard or not
	//音频数据设计 16位的PCM
	int iSamplesPoint   = 882;               // Samples per frame at 44.1KHz, 20ms data
	/**
	 * One read is 882 × 2 = 1764 bytes; resampled to 16 kHz that is 320 samples, exactly
	 * iTwoFrameBytes16K (640) bytes.
	 */
	int iSamplesBytes   = iSamplesPoint*2;   // Samples bytes per frame
	/**
	 * One 10 ms frame at 16 kHz is 160 samples of 2 bytes; this is the unit sent by
	 * CallVoiceOutput, given to the echo canceller and queued for playback.
	 */
	int iOneFrameBytes16K = 320;// Bytes per 10ms frame at 16KHz
	int iTwoFrameBytes16K = 2*iOneFrameBytes16K;// Bytes per two frames at 16KHz

	/**
	 * Scratch state of the two gain methods, kept as fields rather than locals; each method uses
	 * its own set.
	 */
	int iVolumeTemp,iVolumeTemp2,iVolumeFor,iVolumeFor2,iVolumeValue;
	short sVolumeTemp,sVolumeTemp2;
	double multipleTemp;

	/**
	 * One-byte output passed to cntSqeProc on every echo-cancel call.
	 */
	byte bufferVad[]    = new byte[1];
	// 麦克风录音输入缓存区
	byte bufferRead[]	= null;
	byte buffer16K[]    = null;
	byte farSpeech[]    = null;
	byte bufferSpeechTwo[]   = null;
	byte bufferSpeechOne[] = null;
	// 回声消除处理后数据缓存区
	byte bufferSpeechAEC[] = null;

	byte bufferEncode[] = null;

	int  iRecordResult = 0;
	int  iReSampleResult = 0;
	
	int  iFrameType;
	int  iPutJBResult;
	short sEncodeResult = 0, sMaxEncodeResult;
	int  iUdpSentSize,iAECCount,iEncodeFor,iToClearFar;
	int  iAudioFrameCount = 0;
	boolean bSendOK = true;
	/**
	 * Far-end frame taken from listFarSpeech for the current echo-cancel step.
	 */
	AudioRawData16K audioDataEcho = null;
	
	/**
	 * Sequence number of the next outgoing frame: 0 only for the two start frames, then 1 through
	 * 17999, wrapping back to 1.
	 */
	short sFrameSeq = 0;
	AudioRecord audioRecord = null;				// The audio recorder
	SQE cntSQE = null;
	
	long lTrafficQuantity = 0;
	
	// Whether the thread record audio data
	volatile boolean isRecording = true;		
	// Whether the thread receive audio data
	boolean isReceiveAudio = false; 
	boolean isEchoCancel = true;
	
	/**
	 * Starts true and is set true again by the AudioTrack marker listener; echo cancellation runs
	 * only while it is true.
	 */
	boolean isEchoArrived = true;   

	/**
	 * Set by the play thread when it writes its first frame; until then GetAudioFrameFromJB queues
	 * nothing for prefetch or empty frames.
	 */
	boolean  isPlayAudio=false;
	// Decoded audio waiting to be played, and played audio kept as far-end reference for aec;
	// the record thread and the playback thread both add and remove, so each list is synchronized
	List<AudioRawData16K> listPlaySpeech    = Collections.synchronizedList(new ArrayList<AudioRawData16K>());
	/**
	 * Holds at most 40 recently played 16 kHz frames; the play thread appends one per played
	 * frame, and the record thread removes two per echo-cancel pass.
	 */
	List<AudioRawData16K> listFarSpeech    = Collections.synchronizedList(new ArrayList<AudioRawData16K>());
	File    fileMic = null;        // File storing mic sign
    File    fileNS  = null;        // File storing no sign after noise suppression
    File    fileDecode  = null;    // File storing decode voice
    File    fileAEC     = null;    // File storing aec result
    FileOutputStream    outMIC = null;
    FileOutputStream    outNS  = null;
    FileOutputStream    outDecode  = null;
    FileOutputStream    outAEC     = null;
    long    lStartPlayTime = 0;
    int     iPlaySize = 0;
    // JB解码缓存区
    byte bufferDecodeInTemp[] = null;
    /**
     * Working copy for DecodeAudio, so the gain and cntSqeAdjFe never change the buffer handed in.
     */
    byte bufferDecodeOutTemp[] = new byte[320];
    // Jitter buffer
  	JitterBuffer jb = null; 
  	JBState      jbState = null;
    int          lostframe = 0;  
    int          iAudioDecodeResult = 0;
    /**
     * Bytes of one 10 ms frame at 44.1 kHz: 441 samples × 2 = 882, the same value as
     * iSamplesPoint.
     */
    int          iSampleBytes = iSamplesPoint;    // Samples bytes per frame
    /**
     * Receives each 16 kHz frame resampled to 44.1 kHz before it is written to the AudioTrack.
     */
    byte         SpeechData44K[] = new byte[iSampleBytes];
    byte         PlayData44K[]    = new byte[iSampleBytes*2];
  	int 	     iLen16K = 320;

  	int          iDataPacketCount = 0;
  	public   AudioTrack audioTrack = null;   // The audio player
  	int recBufSize,playBufSize;
  
    AudioFrame   audioFrameFromJB = null;
    /**
     * Pool of 300 frames reused in turn by DecodeAudio, at slot index = frames queued so far mod
     * 300, so no frame is allocated per packet.
     */
    AudioRawData16K audioDataPlayArray[] = new AudioRawData16K[300];;
    AudioRawData16K audioRawDataPlay=null ;
    long  		 lPlayAudioDataSize = 0;	
    /**
     * Pool of 40 frames reused in turn by the play thread for far-end copies, matching the
     * 40-entry cap of listFarSpeech.
     */
    AudioRawData16K audioDataFarArray[] = new AudioRawData16K[40];;
    AudioRawData16K audioRawDataFar=null ;  
    long  		 lFarAudioDataSize = 0;
	public static final int iSampleFrequency = 44100;    // The sampling frequency set 44.1KHz   
    /**
     * 结构体：AudioRawData
     * 描述：原始语音数据
     */
    class AudioRawData44K {
    	public  byte bData[] = new byte[iSampleBytes];
    	public AudioRawData44K() {
    	}
    }
    /**
     * One 10 ms frame of 16-bit PCM at 16 kHz: 160 samples, 320 bytes.
     */
    class AudioRawData16K {
    	public  byte bData[] = new byte[320];
    	public AudioRawData16K() {
    	}
    }
    /**
     * 结构体：AudioRawData
     * 描述：原始语音数据
     */
    class AudioRawData8K {
    	public  byte bData[] = new byte[160];
    	public AudioRawData8K() {
    	}
    }
    /**
     * All-zero frame used to seed listFarSpeech before recording starts.
     */
    AudioRawData16K audioRawData16KNull;
	/**
	 * Builds every buffer and audio object, then starts the play thread and then the record
	 * thread. aecDuration and nsLevel go to cntSqeInit, volumeMultiple is the playback gain used
	 * in DecodeAudio, streamType picks the AudioTrack stream and writeFileFlag turns on PCM dumps.
	 */
	public CallEnhancement(int aecDuration,int nsLevel,double volumeMultiple,int streamType,boolean writeFileFlag) {
		this.isAudioPlay = false;
	    this.isRecordPlay = false;	
		iAecDuration = aecDuration;
		iNsLevel = nsLevel;
		fVolumeMultiple = volumeMultiple;
		iStreamType = streamType;
		bWriteFile = writeFileFlag;
		audioRawData16KNull = new AudioRawData16K();
		for(int iNull = 0 ; iNull < 320 ;iNull++){
			audioRawData16KNull.bData[iNull] = 0;
		}
		bufferDecodeInTemp = new byte[320];
		for(int ig7231 = 0 ; ig7231 < 320 ;ig7231++){
			bufferDecodeInTemp[ig7231] = 0;
		}
		jb = new JitterBuffer(324); 
		// A negative result from JitterBufferCreate leaves the field null; GetAudioFrameFromJB
		// then returns false, so nothing is queued for playback.
		if (jb.JitterBufferCreate(324, 10) < 0) {
			Loggers.e(TAG, "Failed to Create Jitter Buffer");
			jb = null;
		}
		jbState = new JBState();
		audioFrameFromJB = new AudioFrame (iEncodeType);
		for(int iPlay = 0; iPlay < 300;iPlay++){
			audioDataPlayArray[iPlay]  = new AudioRawData16K();
		}
        for(int iFar = 0; iFar < 40;iFar++){
        audioDataFarArray[iFar]  = new AudioRawData16K();
        }
        cntSQE = new SQE();
		cntSQE.cntSqeInit(1,iAecDuration,iNsLevel,2);
		bufferRead = new byte[iSamplesBytes];
		buffer16K    = new byte[iTwoFrameBytes16K];
		farSpeech    = new byte[iTwoFrameBytes16K];
		bufferSpeechTwo   = new byte[iTwoFrameBytes16K];
		bufferSpeechOne   = new byte[iOneFrameBytes16K];
		bufferSpeechAEC   = new byte[iOneFrameBytes16K];
		// Recording uses five times the minimum buffer size; playback uses the minimum.
		recBufSize = AudioRecord.getMinBufferSize(iSampleFrequency,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 5;
		Loggers.i(TAG, "Microphone received buffer size: " + recBufSize);
		audioRecord=new AudioRecord(MediaRecorder.AudioSource.MIC,iSampleFrequency,AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,recBufSize);
		playBufSize = AudioTrack.getMinBufferSize(iSampleFrequency,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 1;
		Loggers.i(TAG, "AudioTrack play buffer size: " + playBufSize);
		audioTrack = new AudioTrack(iStreamType, iSampleFrequency, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, playBufSize, AudioTrack.MODE_STREAM);
		audioTrack.setStereoVolume(0.9f, 0.9f);
        audioTrack.setNotificationMarkerPosition(1);// 播放到第一帧时标记回声已到达
        // onMarkerReached only logs and sets isEchoArrived, which gates echo cancellation in
        // CallThread.
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener(){
            @Override
            public void onPeriodicNotification(AudioTrack track) {
            }
            @Override
            public void onMarkerReached(AudioTrack track) {
            	Loggers.i(TAG, "Echo Arrived!");
            	isEchoArrived = true;
            }
        });
		// The track built above is not null, so startAudioPlay does not re-create it; its play()
		// is called when CallThread starts.
		startAudioPlay();
		startRecord();
	}
	 
	
	/**
	 * 方法描述：初始化音频播放器AudioTrack
	 */
	private void initAudioTrack(){
		// Used when startAudioPlay finds no track, as after stopAudioPlay; unlike the
		// constructor's track, this one is started at once with play().
		audioTrack = new AudioTrack(iStreamType, iSampleFrequency, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT, playBufSize, AudioTrack.MODE_STREAM);
		audioTrack.setStereoVolume(0.9f, 0.9f);
		audioTrack.play();
		audioTrack.setNotificationMarkerPosition(1);// 播放到第一帧时标记回声已到达
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener(){
            @Override
            public void onPeriodicNotification(AudioTrack track) {
            }
            @Override
            public void onMarkerReached(AudioTrack track) {
            	Loggers.i(TAG, "Echo Arrived!");
            	isEchoArrived = true;
        	}
        });
	}
	private static AudioPlayThread audioPlayThread;
	/**
	 * 方法描述：启动音频播放线程AudioPlayThread
	 */
	public synchronized void startAudioPlay(){
		// A thread is started only when the static flag is clear and no static thread exists, so a
		// second call, or a call from a second instance while one runs, starts no second thread.
		if (isAudioPlay == false) {
			if(audioTrack == null)
				initAudioTrack();
			if(audioPlayThread == null){
				audioPlayThread = new AudioPlayThread();
				isAudioPlay = true;
				audioPlayThread.setName("CallEnhancement AudioPlayThread");
				audioPlayThread.start();
			}
		} 
	}
	
	/**
	 * 方法描述：终止音频播放线程AudioPlayThread
	 */
	public void stopAudioPlay(){
		isReceiveAudio = false;
		// Clearing the flag ends the thread on its next loop; it is joined before the track is
		// released, so no write is in progress then.
		if(audioPlayThread != null){
			isAudioPlay = false;
			try {
				audioPlayThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			audioPlayThread = null;
		}
		if(audioTrack != null){
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}
	
	private class AudioPlayThread extends Thread {
		@Override
		public void run(){
	        try {
	            // isRecording going false ends the loop normally; a cleared isAudioPlay returns at
	            // once and skips the exit log.
	            while (isRecording) {
	            	if(isAudioPlay == false){
	            		return;
	            	}	            	
	            	// Each pass moves one frame, and the played frame is first copied into the
	            	// far-end list, so listFarSpeech holds the 16 kHz frames that were sent to the
	            	// speaker.
	            	if(listPlaySpeech.isEmpty() == false){
	    				AudioRawData16K audioDataPlay = listPlaySpeech.remove(0);
	    				
	    				if(audioDataPlay != null){		    					
	    					// Slot = frames copied so far mod 40; for example the 41st copy
	    					// (lFarAudioDataSize 40) reuses slot 0.
	    					audioRawDataFar =  audioDataFarArray[(int) (lFarAudioDataSize % 40L)];
		    		        System.arraycopy(audioDataPlay.bData, 0, audioRawDataFar.bData, 0, iLen16K);
		    		        // Keep the reference list at 40 frames by dropping its oldest.
		    		        if (listFarSpeech.size() >= 40) {     
		    		            listFarSpeech.remove(0);
		    		        }
		    		        listFarSpeech.add(audioRawDataFar);
		    		        lFarAudioDataSize++;
		    		        
		    		        // 160 samples at 16 kHz become 441 at 44.1 kHz, so iSampleBytes (882)
		    		        // bytes are written per frame.
		    		        iReSampleResult = cntSQE.ReSample16kto44k(audioDataPlay.bData, iLen16K/2,SpeechData44K,0);
		    		        audioTrack.write(SpeechData44K, 0, iSampleBytes);
		    		        if(isPlayAudio == false){
		    		        	isPlayAudio = true;
		    		        	Loggers.i(TAG, "AudioPlayThread: Start palying audio frame!");
		    		        }
	    				}
	    			}else{
	    				// Nothing queued: yield, then poll again.
	    				Thread.sleep(0);
	    			}
	            }
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	        Loggers.i(TAG, "AudioPlayThread: Thread exited!");
		}
	}
	
	
	/**
	 * 方法描述：终止CallThread线程
	 */
	public void stopRecord(){
		// Clearing the flag makes CallThread return at the top of its next pass.
		if(callThread != null){
			isRecordPlay = false;
			callThread = null;
		}
		if(audioRecord != null){
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
	}
	
	/**
	 * 方法描述：启动音频录制线程CallThread
	 */
	public synchronized void startRecord(){
		// Same guard as startAudioPlay: the static flag and the static thread field must both be
		// clear. The recorder is rebuilt with the stored buffer size when stopRecord has released
		// it.
		if (isRecordPlay == false) {
			if(audioRecord == null){
				audioRecord=new AudioRecord(MediaRecorder.AudioSource.MIC,iSampleFrequency,AudioFormat.CHANNEL_IN_MONO,
		                AudioFormat.ENCODING_PCM_16BIT,recBufSize);
			}
			if(callThread == null){
				isRecordPlay = true;
				callThread = new CallThread();
				callThread.setName("CallEnhancement CallThread");
				callThread.start();
			}
		} 
	}
	
	/**
	 * 类名称：CallThread
	 * 类描述：CallThread线程类
	 */
	private static CallThread callThread;
	private class CallThread extends Thread {
		@Override
		public void run(){
			// Gives this thread a Looper; Looper.loop at the end keeps the thread in a message
			// loop once the record loop has ended.
			Looper.prepare();
			try {
				// With bWriteFile set, three raw 16 kHz PCM dumps go to the external storage root:
				// mic input, far-end reference and echo-cancelled output.
				if (bWriteFile) {
					String strPath = Environment.getExternalStorageDirectory().getPath();
					Loggers.i(TAG, "Write file to " + strPath);
					fileMic = new File(strPath + "/sybetor_mic.pcm");
					fileDecode = new File(strPath + "/sybetor_decode.pcm");
					fileAEC = new File(strPath + "/sybetor_aec.pcm");

					if (!fileMic.exists()) {
						fileMic.createNewFile();
					}
					if (!fileDecode.exists()) {
						fileDecode.createNewFile();
					}

					if (!fileAEC.exists()) {
						fileAEC.createNewFile();
					}

					outMIC = new FileOutputStream(fileMic);
					outDecode = new FileOutputStream(fileDecode);
					outAEC = new FileOutputStream(fileAEC);

				}

				// Twenty silent frames (20 × 10 ms = 200 ms) are queued ahead of any played audio,
				// so the echo canceller has a reference before anything is played, and played
				// frames line up behind them.
				for (int iNull = 0; iNull < 20; iNull++) {
					listFarSpeech.add(audioRawData16KNull);
				}
				
			    // Recording and playback start together here, and lTimeRecordStart marks the
			    // moment.
			    audioRecord.startRecording();
			    audioTrack.play();
			    lTimeRecordStart = System.currentTimeMillis();
			    while(isRecording) {
			    	// Returning here leaves run directly, skipping the exit log and Looper.loop
			    	// below; those run only when isRecording goes false or an exception is caught.
			    	if(false == isRecordPlay ){
			    		return;
			    	}
			    	// Asks for 1764 bytes, 20 ms at 44.1 kHz; a zero or negative result skips the
			    	// pass.
			    	iRecordResult = audioRecord.read(bufferRead, 0, iSamplesBytes);
			    	
					if (iRecordResult >= 1) {
						// The first successful read is not processed: two frames with sequence 0,
						// size sEncodeResult (still 0) and the all-zero bufferDecodeInTemp are
						// sent instead, which CallVoiceInput treats as the start of audio;
						// numbering then begins at 1.
						if (sFrameSeq == 0) {
							CallVoiceOutput(sFrameSeq, sEncodeResult, bufferDecodeInTemp);
							CallVoiceOutput(sFrameSeq, sEncodeResult, bufferDecodeInTemp);
							sFrameSeq = 1;
							continue;
						}

						lTimeTestStart = System.currentTimeMillis();
						
						// 44K重采样为16K
						iReSampleResult = cntSQE.ReSample44kto16k(
				    			  bufferRead,
				    			  iSamplesPoint,
				    			  buffer16K,0);
						// 音量减半
						VolumeAdjustion2(buffer16K, 0.5);
						lTimeTestStop = System.currentTimeMillis();
				    	
						lTimeReSample = lTimeTestStop - lTimeTestStart;
						
						// Echo cancellation needs the EnableEcho flag, isEchoArrived and two
						// far-end frames, since one is removed for each 10 ms half of buffer16K;
						// otherwise the halved mic audio is copied straight through and doubled
						// back.
						if (isEchoCancel && isEchoArrived && (listFarSpeech.size() >= 2)) {
							// 分两帧分别进行回声消除处理
							audioDataEcho = listFarSpeech.remove(0);
							
							if (audioDataEcho != null) {
								System.arraycopy(buffer16K, 0, bufferSpeechOne, 0, iOneFrameBytes16K);
								// First half: mic bytes 0–319 against the oldest far frame, with
								// the result going to bytes 0–319 of bufferSpeechTwo.
								sEncodeResult = cntSQE.cntSqeProc(bufferSpeechOne, audioDataEcho.bData, bufferSpeechAEC, bufferVad);
								System.arraycopy(bufferSpeechAEC, 0, bufferSpeechTwo, 0, iOneFrameBytes16K);
								if (bWriteFile) {
									outMIC.write(buffer16K, 0, iTwoFrameBytes16K);
									outMIC.flush();
									outDecode.write(audioDataEcho.bData, 0, iOneFrameBytes16K);
									outDecode.flush();
								}
							}

							audioDataEcho = listFarSpeech.remove(0);
							if (audioDataEcho != null) {
								// Second half: mic bytes 320–639 against the next far frame, with
								// the result going to bytes 320–639.
								System.arraycopy(buffer16K, iOneFrameBytes16K, bufferSpeechOne, 0, iOneFrameBytes16K);
								sEncodeResult = cntSQE.cntSqeProc(bufferSpeechOne, audioDataEcho.bData, bufferSpeechAEC, bufferVad);
								System.arraycopy(bufferSpeechAEC, 0, bufferSpeechTwo, iOneFrameBytes16K, iOneFrameBytes16K);
								if (bWriteFile) {
									outDecode.write(audioDataEcho.bData, 0, iOneFrameBytes16K);
									outDecode.flush();
								}
							}
							// Undoes the 0.5 gain applied before AEC.
							VolumeAdjustion2(bufferSpeechTwo, 2);
							if (bWriteFile) {
								outAEC.write(bufferSpeechTwo, 0, iTwoFrameBytes16K);
								outAEC.flush();
							}
							
						} else {	
							System.arraycopy(buffer16K, 0, bufferSpeechTwo, 0, iTwoFrameBytes16K);
							// Halving then doubling truncates toward zero, so odd samples lose one
							// step: 3 → 1 → 2, and −3 → −1 → −2.
							VolumeAdjustion2(bufferSpeechTwo, 2);
						}
							
						lTimeSQE = System.currentTimeMillis() - lTimeTestStop;
						lTimeTestStop = System.currentTimeMillis();	
						// 逐帧输出处理后的数据
						for (iEncodeFor = 0; iEncodeFor < 2; iEncodeFor++) {
							// Sends the two 10 ms frames in order, each with the current sequence
							// number and size 320.
							System.arraycopy(bufferSpeechTwo, iEncodeFor* iOneFrameBytes16K, bufferSpeechOne, 0, iOneFrameBytes16K);
							CallVoiceOutput(sFrameSeq,(short)iOneFrameBytes16K , bufferSpeechOne);
							sFrameSeq++;
							// 帧序号到18000后从1重新开始
							if(sFrameSeq >= 18000){
								// Wraps to 1, not 0, so 0 stays reserved for the start marker:
								// after frame 17999 the counter reaches 18000 and is set to 1.
								sFrameSeq = 1;
							}
						}
				    	
				    	// Playback is driven from this loop: each 20 ms pass pulls up to two 10 ms
				    	// frames through GetAudioFrameFromJB, matching the two frames sent.
				    	PlayMediaData();
				    	lTimeDecodePlay = System.currentTimeMillis() - lTimeTestStop;
				    	lTimeTestStop = System.currentTimeMillis();		    	
					}			
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Throwable t) {
	        	t.printStackTrace();
	        }
	        // Reached when isRecording is false or after an exception; clears the flag so that
	        // startRecord can run again once callThread is null.
	        isRecordPlay = false;
	        Loggers.i(TAG, "CallThread: Thread exited!");
	        Looper.loop();
		}
	}
	
	/**
	 * 方法描述：公用接口方法，业务逻辑实现将处理后的音频数据发送到对端
	 * @param sFrameSeq：音频帧序号
	 * @param sDataSize：音频数据长度
	 * @param bData：音频数据
	 */
	public abstract void CallVoiceOutput(short sFrameSeq, short sDataSize, byte[] bData);

	/**
	 * 方法描述：对端音频数据送入jb，以准备播放。
	 * @param sFrameSeq:帧序号，为零时表示开始接收音频
	 * @param sDataSize 数据长度
	 * @param bData 数据内容
	 * @return 送入jb的结果，小于0表示失败
	 */
	public int CallVoiceInput(short sFrameSeq, short sDataSize, byte[] bData) {
		// Sequence 0 never enters the buffer; it only sets isReceiveAudio and returns 0.
		if (sFrameSeq == 0) {
			isReceiveAudio = true;
			return 0;
		} else {
			// Any other number is put in with its size; a negative result is logged and returned
			// to the caller, and the buffer size is logged on every call.
			iPutJBResult = jb.PutIntoJitterBuffer(sFrameSeq, sDataSize, bData);
			if (iPutJBResult < 0) {
				Loggers.e(TAG,"VoiceInput: Failed to put into JB, return " + iPutJBResult + ", FrameSeq " + sFrameSeq);
			}
			jb.GetJitterBufferState(jbState);
			Loggers.i(
					TAG,
					"VoiceInput: Put a audio frame into JB, No."+ sFrameSeq + ", JB size " + jbState.size);
			
			return iPutJBResult;
		}
	}
	
	/**
	 * Takes effect on the record thread's next pass; when it is off, mic audio passes through with
	 * only the halve-and-double gain.
	 */
	public void EnableEcho(boolean isEcho){
		if(isEcho){
			isEchoCancel = true;
		}
		else{
			isEchoCancel = false;
		}
	}
	
	/**
	 * 方法描述：设置呼叫音量大小
	 * @param volumeMultiple：音量增益值
	 */
	public void SetVolume(double volumeMultiple){
		// Read by DecodeAudio for each incoming frame, so a change applies from the next frame
		// queued for playback.
		fVolumeMultiple = volumeMultiple;
	}
	
	/**
	 * 方法描述：终止音频采集播放
	 */
	public void StopCall(){
		// Clearing isRecording ends both thread loops; the 500 ms sleep gives them time to see it
		// before Release frees the recorder, track and buffers.
		isRecording = false;
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Release();
		jb.JitterBufferDestroy();
		jb = null;
		// Both loops have ended; the next call starts threads of its own.
		audioPlayThread = null;
		callThread = null;
	}
	
	/**
	 * 方法描述：释放AudioRecord、AudioTrack实例、音频数据文件、清空链表
	 */
	private void Release(){
		try {
			// The track is stopped and released only while playing, and the recorder whenever it
			// exists; errors are printed so that file closing and cleanup still run.
			if( audioTrack != null && AudioTrack.PLAYSTATE_PLAYING == audioTrack.getPlayState()) {
				audioTrack.stop();
				audioTrack.release();
			}
			if(audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
			}
		}catch (Throwable t) {
	          t.printStackTrace();
		}
		if (bWriteFile) {
			try {
				if (outMIC != null) {
					outMIC.close();
				}

				if (outNS != null) {
					outNS.close();
				}

				if (outDecode != null) {
					outDecode.close();
				}

				if (outAEC != null) {
					outAEC.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		cntSQE.ReSampleExit();
		
		listFarSpeech.clear();
		
		// cntSQE and the capture buffers are nulled, so the instance is not reused after StopCall;
		// a new call needs a new instance, whose constructor resets the static flags.
		cntSQE = null;
		bufferRead   = null;
		buffer16K    = null;
		farSpeech    = null;
		bufferSpeechOne   = null;
	}
	
	/**
	 * 方法描述：从JB中取两帧数据准备播放
	 */
	private void PlayMediaData() {
		// Stops after the first failed pull, which happens only when the JitterBuffer field is
		// null or a negative type is returned.
		iPlaySize = 0;
		if (GetAudioFrameFromJB(1)) {			
			if(GetAudioFrameFromJB(2)){
				
			}
		}
	}

	/**
	 * 方法描述：从JB中取数据送入播放队列
	 */
	private boolean GetAudioFrameFromJB(int iAudioFrameIndex) {
		if (jb == null)
			return false;
		
		// Missing frames queue the 320 zero bytes of bufferDecodeInTemp, and normal frames queue
		// their data; prefetch and empty frames queue zeros only after the play thread has written
		// a frame. Every non-negative type returns true.
		iFrameType = jb.GetFromJitterBuffer(audioFrameFromJB);
		if (iFrameType < 0) {
			Loggers.e(TAG, "GetAudioFrameFromJB: Failed to get audio frame from JB");
			return false;
		} else if (iFrameType == JBFrameType.MISSING_FRAME) { // missing frame			
			Loggers.e(TAG, "GetAudioFrameFromJB: Lose a frame");
			lostframe = 1 ;
			DecodeAudio(bufferDecodeInTemp,0,iAudioFrameIndex);
		} else if (iFrameType == JBFrameType.NORMAL_FRAME) { // normal frame
			Loggers.i(TAG,
					"GetAudioFrameFromJB: Get a normal frame, No."+ (int) audioFrameFromJB.sFrameSeq);
			lostframe = 0 ;
			DecodeAudio(audioFrameFromJB.data,audioFrameFromJB.sFrameSize,iAudioFrameIndex);
		} else if (iFrameType == JBFrameType.ZERO_PREFETCH_FRAME) {
			Loggers.i(TAG, "GetAudioFrameFromJB: JB is prefetching frame");
			if(isPlayAudio == true){
				lostframe = 1 ;
				DecodeAudio(bufferDecodeInTemp,0,iAudioFrameIndex);
			}
		} else if (iFrameType == JBFrameType.ZERO_EMPTY_FRAME) {
			Loggers.i(TAG, "GetAudioFrameFromJB: Get a empty frame");
			if(isPlayAudio == true){
				lostframe = 1 ;
				DecodeAudio(bufferDecodeInTemp,0,iAudioFrameIndex);
			}
		}
		return true;
	}

	/**
	 * Copies a fixed iLen16K (320) bytes whatever size says, so decodeBuf must hold at least 320
	 * bytes; gain and cntSqeAdjFe act on the copy, and the result is what the play thread both
	 * plays and keeps as the echo reference.
	 */
	private void DecodeAudio(byte[] decodeBuf,int size,int iFrameNumber){
		System.arraycopy(decodeBuf, 0, bufferDecodeOutTemp, 0, iLen16K);
		
		VolumeAdjustion(bufferDecodeOutTemp,fVolumeMultiple);
		
		cntSQE.cntSqeAdjFe(bufferDecodeOutTemp,iLen16K/2);

		audioRawDataPlay =  audioDataPlayArray[(int) (lPlayAudioDataSize % 300L)];
		System.arraycopy(bufferDecodeOutTemp, 0, audioRawDataPlay.bData, 0, iLen16K);
		// Caps the queue at 300 frames (3 s) by dropping the oldest; the slot at
		// lPlayAudioDataSize mod 300 last held the frame written 300 calls earlier.
		if(listPlaySpeech.size() >= 300){
			listPlaySpeech.remove(0);
		}
		listPlaySpeech.add(audioRawDataPlay);
		lPlayAudioDataSize++;
	}
	
	/**
	 * 方法描述：音量大小调节
	 * @param buffer 16位PCM数据
	 * @param multipleTemp 音量倍数
	 */
	public void VolumeAdjustion(byte[] buffer,double multipleTemp){
		
		// Treats buffer as little-endian 16-bit samples and scales the first 160 (one 320-byte
		// frame), clamping to the short range: 20000 × 2.0 = 40000 becomes 32767.
		for(iVolumeFor=0;iVolumeFor < 160;iVolumeFor++){
			iVolumeTemp = (int)(((short)((buffer[iVolumeFor*2]&0xFF)|(buffer[iVolumeFor*2+1]&0xFF)<<8))*multipleTemp);
			if(iVolumeTemp > 32767){
				iVolumeTemp = 32767;
			}else if(iVolumeTemp < -32768){
				iVolumeTemp = -32768;
			}
			sVolumeTemp = (short)iVolumeTemp;
			buffer[iVolumeFor*2] = (byte) (sVolumeTemp&0xFF);
			buffer[iVolumeFor*2+1] = (byte) ((sVolumeTemp>>8)&0xFF);
		}	
	}
	
	/**
	 * Same scaling as VolumeAdjustion, but over iOneFrameBytes16K (320) samples, which is 640
	 * bytes, the two-frame buffers of the record loop; the buffer must hold at least 640 bytes.
	 */
	public void VolumeAdjustion2(byte[] buffer,double multipleTemp){
		
		for(iVolumeFor2=0;iVolumeFor2 < iOneFrameBytes16K;iVolumeFor2++){
			iVolumeTemp2 = (int) (((short)((buffer[iVolumeFor2 * 2] & 0xFF) | (buffer[iVolumeFor2 * 2 + 1] & 0xFF) << 8)) * multipleTemp);
			if(iVolumeTemp2 > 32767){
				iVolumeTemp2 = 32767;
			}else if(iVolumeTemp2 < -32768){
				iVolumeTemp2 = -32768;
			}
			sVolumeTemp2 = (short)iVolumeTemp2;
			buffer[iVolumeFor2 * 2] = (byte) (sVolumeTemp2 & 0xFF);
			buffer[iVolumeFor2 * 2 + 1] = (byte) ((sVolumeTemp2 >> 8) & 0xFF);
		}	
	}
	
	/**
	 * Values returned by GetFromJitterBuffer and compared in GetAudioFrameFromJB; only a negative
	 * return is treated as an error.
	 */
	interface JBFrameType{
		public static final int MISSING_FRAME        = 0;
		public static final int NORMAL_FRAME         = 1;
		public static final int ZERO_PREFETCH_FRAME  = 2;
		public static final int ZERO_EMPTY_FRAME     = 3;
	}
	
	interface RtpPacektType{
		public static final int RTP_PACKET_NONE    = 0;
		public static final int RTP_PACKET_AUDIO   = 1; 
		public static final int RTP_PACKET_VIDEO   = 2; 
		public static final int RTP_PACKET_DRAW    = 3; 
		public static final int RTP_PACKET_UNKNOWN = 4; 
	}
	
}
