/*
 * Plays one audio file once through a streaming AudioTrack set to 16 kHz, mono, 16-bit PCM. A
 * worker thread asks MutilMediaView.m_mediaMultiInface for the decoded PCM byte count of the file,
 * decodes the whole file into one array and writes it to the track in a single call.
 * m_isAudioPlaying is the flag the worker loop runs on, and m_AudioTrackRunnableExit is the flag
 * Stop polls to wait for the worker to end. Start always stops the previous playback first.
 * Destroy releases the track, and the next Start builds a new one.
 */
package com.telrerex.view;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.telrerex.util.Loggers;

/**
 * 多媒体播放类.
 * 
 */
public class AudioTrackerPlayer {
	
	private AudioTrack m_audioTrackPlayer;
	
	private final static int SAMPLE_RATE_HZ = 16000; // Hz  采样率
	private final static int CHANNEL_NUM = AudioFormat.CHANNEL_OUT_MONO;// 音频通道
	private final static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT; 
	
	private boolean m_isAudioPlaying = false;
	private Thread m_audioTrackPlayerThread = null;
	private AudioTrackPlayerRunnable m_audioTrackPlayerRunnable = null;
	private String m_playFileName = null;

	public AudioTrackerPlayer() {
		Init();
	}	

	private void Init() {
		CreatAudioTracker();
	}
	private void CreatAudioTracker() {
		int bufferSize = 0;
		if (m_audioTrackPlayer == null ) {
			bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE_HZ, CHANNEL_NUM, AUDIO_FORMAT);
			// The buffer is twice the minimum the platform reports for this rate, channel mask and
			// encoding.
			bufferSize = bufferSize * 2;
			m_audioTrackPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, 
					SAMPLE_RATE_HZ, CHANNEL_NUM, AUDIO_FORMAT, bufferSize,
					AudioTrack.MODE_STREAM); 
			
			m_audioTrackPlayer.setStereoVolume(1.0f, 1.0f);// 左右声道音量增益
		}
	}

	/** 播放文件 */
	public void AudioTrackerPlayer_Start(String filename) {
		if (filename == null)
		{
			return;
		}
		
		// Stopping first also nulls the runnable, so the null check below passes and a new thread
		// is started for this file.
		AudioTrackerPlayer_Stop();
		
		if (m_audioTrackPlayer == null) {
			CreatAudioTracker();
		}
		// This must be set before the thread starts, because run loops only while it is true.
		m_isAudioPlaying = true;
		if (m_audioTrackPlayerRunnable == null) {
			m_playFileName = filename;
			// The media layer is initialised on demand, before the worker asks it to decode.
			if(MutilMediaView.m_notifyHandle != null) {
				if (!MutilMediaView.m_notifyHandle.isMutilMediaInit())
				{
					MutilMediaView.m_notifyHandle.initMutilMedia();
				}
			}
			m_audioTrackPlayerRunnable = new AudioTrackPlayerRunnable();
			m_audioTrackPlayerThread = new Thread(m_audioTrackPlayerRunnable);
			m_audioTrackPlayerThread.setName("AudioTrackerPlayer thread");
			m_audioTrackPlayerThread.setPriority(Thread.MAX_PRIORITY);
			m_audioTrackPlayerThread.start();
			Loggers.e("AudioTrackerPlayer_Start", "+++++++++++++++++m_audioTrackPlayerThread.start()  new "+filename);
		}
	}
	
	/** 停止播放 */
	public void AudioTrackerPlayer_Stop() {
		if (m_audioTrackPlayer != null)  {
			Loggers.e("AudioTrackerPlayer_Stop", "+++++++++++++++++AudioTrackerPlayer_Stop");
			
			// Pause and flush, then clear the flag so run's loop ends, then poll every 10 ms until
			// the runnable reports that it has exited.
			if (m_isAudioPlaying)
			{
				if (m_audioTrackPlayerRunnable != null) {
					m_audioTrackPlayer.pause();
					m_audioTrackPlayer.flush();
					m_isAudioPlaying = false;
					// 等待播放线程退出
					while (!m_audioTrackPlayerRunnable.m_AudioTrackRunnableExit) {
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
				
			}
			
			// These are cleared even when nothing was playing, so the next Start always creates a
			// fresh runnable and thread.
			m_audioTrackPlayerRunnable = null;
			m_audioTrackPlayerThread = null;
			m_playFileName = null;
		}
	}
	
	/** 销毁AudioTrack */
	public void AudioTrackerPlayer_Destroy() {
		// Stops playback and releases the AudioTrack; the next start creates a new one.
		AudioTrackerPlayer_Stop();
		if (m_audioTrackPlayer != null) 
		{
			Loggers.e("AudioTrackerPlayer_Destroy", "AudioTrackerPlayer_Destroy.release:  +++++++++++++++AudioTrackerPlayer_Destroy ");
			m_audioTrackPlayer.release();
			m_audioTrackPlayer = null;
		}
	}
	
	 /** 播放语音 */
	 class AudioTrackPlayerRunnable implements Runnable {
		
		/**
		 * Set to true as run returns; Stop spins on it.
		 */
		public boolean m_AudioTrackRunnableExit = false;
		private boolean m_audioTrackBeginPlay = false;
		private int m_getDecoSize = 0;
		private byte[] m_audioDecoBuffer = null;
		private boolean m_audioDecoOK = false;
		
		@Override
		public void run() {
			m_AudioTrackRunnableExit = false;
			// The body runs at most once, because its last step clears m_isAudioPlaying.
			while (m_isAudioPlaying && m_audioTrackPlayer != null) {
				
				if (!m_audioTrackBeginPlay)
				{
					m_audioTrackBeginPlay = true;
					m_audioTrackPlayer.play();
					if(MutilMediaView.m_mediaMutilAppHandle != 0 && MutilMediaView.m_mediaMultiInface != null) {
						// If the handle is 0 or the interface is null, the size stays 0, no buffer
						// is made, m_audioDecoOK stays false and nothing is written.
						m_getDecoSize = (int) MutilMediaView.m_mediaMultiInface.GetG7221FileDecodePcmBytes(MutilMediaView.m_mediaMutilAppHandle, m_playFileName);
					}
				
					if (m_getDecoSize > 1)
					{
						m_audioDecoBuffer = new byte[m_getDecoSize];
					}
					if (m_audioDecoBuffer != null)
					{
						m_audioDecoOK = MutilMediaView.m_mediaMultiInface.DecodeG7221File(MutilMediaView.m_mediaMutilAppHandle,
								m_playFileName, m_audioDecoBuffer);
					}
				}
				
				if (m_audioDecoOK)
				{
					// In stream mode this call blocks until the whole decoded buffer has been
					// queued to the track.
					m_audioTrackPlayer
							.write(m_audioDecoBuffer, 0, m_getDecoSize);
				}
				
				m_isAudioPlaying = false; //只播放一次，不循环
			}
			m_AudioTrackRunnableExit = true;
		}
	}
}
