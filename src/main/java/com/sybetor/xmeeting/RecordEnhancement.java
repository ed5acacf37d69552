/*
 * Records 16 kHz mono 16-bit microphone audio on its own thread, runs each 320-byte frame through
 * SQE's cntSqeProc and hands the result to the subclass's RecordVoiceOutput. The constructor sets
 * up SQE, the frame buffers and the AudioRecord. StartRecord starts the thread, and StopRecord
 * clears isRecording, after which the thread releases the recorder, the files and the buffers.
 * Because Release frees the recorder and nulls the buffers, each instance serves one recording
 * session. With writeFile on, the raw and processed frames also go to two PCM files.
 */
package com.sybetor.xmeeting;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import com.telrerex.util.Loggers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class RecordEnhancement {
	protected final static String TAG = "RecordEnhancement";
	public final static int iSampleFrequency = 16000;
	int iNsLevel = 2;
	boolean bWriteFile = false;

	/**
	 * 160 samples of 2 bytes each make a 320-byte frame, which is 10 ms of audio at 16000 Hz.
	 */
	int iSamplesPoint = 160;
	int iOneFrameBytes16K = iSamplesPoint * 2;
	byte bufferVad[] = new byte[1];
	byte[] buffer16K = null;
	byte[] farSpeech = null;
	byte[] nsSpeech = null;

	int iRecordResult = 0;
	short sNSResult = 0;

	int recBufSize = 0;
	AudioRecord audioRecord = null;

	SQE cntSQE = null;
	/**
	 * Written by StopRecord on the caller's thread and read by the record loop; volatile makes the
	 * change visible to the loop.
	 */
	volatile boolean isRecording = true;

	File fileMic = null;
	File fileNS = null;
	
	FileOutputStream outMIC = null;
	FileOutputStream outNS = null;
		
	/**
	 * Each of these holds 10 ms of 16-bit mono audio: 80 samples at 8 kHz give 160 bytes, and 441
	 * samples at 44.1 kHz give 882 bytes.
	 */
	class AudioRawData8K 
	{
		public byte [] bData;
		
		public AudioRawData8K()
		{
			bData = new byte[160];
		}
	}
	
	class AudioRawData16K
	{
		public byte[] bData = new byte[320];
		public AudioRawData16K()
		{
			
		}
	}
	
	class AudioRawData44K
	{
		public byte [] bData;
		public AudioRawData44K()
		{
			bData = new byte[882];
		}
	}
	public RecordEnhancement(int nsLevel, boolean writeFile) {
		// Initialize para
		iNsLevel = nsLevel;
		bWriteFile = writeFile;

		// Init enhancement
		cntSQE = new SQE();
		int NO_VOICE = 0;
		cntSQE.cntSqeInit(1, NO_VOICE, iNsLevel, 0);

		buffer16K = new byte[iOneFrameBytes16K];
		farSpeech = new byte[iOneFrameBytes16K];
		nsSpeech = new byte[iOneFrameBytes16K];

		int SEAK_MULTI = 5; // Hold more buffers to avoid data overflow
		// For example, a 1280-byte platform minimum becomes 6400 bytes.
		recBufSize = AudioRecord.getMinBufferSize(iSampleFrequency,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
				* SEAK_MULTI;
		Loggers.i(TAG, "Microphone received buffer size: " + recBufSize);

		audioRecord = new AudioRecord(
				MediaRecorder.AudioSource.MIC
				, iSampleFrequency, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, recBufSize);
	}

	public void StartRecord() {
		new RecordThread().start();
	}

	public void StopRecord() {
		isRecording = false;
		// Wait for 500ms
		try {
			// Does not join the thread; the pause only gives the loop time to see the flag, finish
			// its current frame and release.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// Output function
	public abstract void RecordVoiceOutput(short sLen, byte[] bVoice);

	// Resource releasing
	private void Release() {
		try {
			if (null != audioRecord) {
				audioRecord.stop();
				audioRecord.release();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// To close the files
		if (bWriteFile) {
			try {
				if (null != outMIC)
					outMIC.close();
				if (null != outNS)
					outNS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		cntSQE = null;

		// To release the buffers
		buffer16K = null;
		farSpeech = null;
		nsSpeech = null;
	}

	// Record thread
	private class RecordThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();

			try {
				if (bWriteFile) {
					String strPath = Environment.getExternalStorageDirectory()
							.getPath();
					Loggers.i(TAG, "Write file to " + strPath);
					fileMic = new File(strPath + "/sybetor_mic.pcm");
					fileNS = new File(strPath + "/sybetor_ns.pcm");

					if (!fileMic.exists())
						fileMic.createNewFile();
					if (!fileNS.exists())
						fileNS.createNewFile();

					// FileOutputStream without append truncates, so each session overwrites the
					// previous files at the storage root.
					outMIC = new FileOutputStream(fileMic);
					outNS = new FileOutputStream(fileNS);
				}

				audioRecord.startRecording();

				// The flag is checked once per frame, so stopping takes effect after the current
				// read. nsSpeech is reused for every frame, so RecordVoiceOutput must copy the
				// bytes if it keeps them.
				while (isRecording) {

					// Read one 320-byte frame
					iRecordResult = audioRecord.read(buffer16K, 0,
							iOneFrameBytes16K);

					// Process
					if (iRecordResult < 1) {
						// A zero or negative read, such as an error code from AudioRecord, skips
						// the frame and reads again at once.
						Loggers.e(TAG, "Audio record error, result "
								+ iRecordResult);
						continue;
					}

					// Enhancement
					sNSResult = cntSQE.cntSqeProc(buffer16K, farSpeech,
							nsSpeech, bufferVad);

					// Output
					if (bWriteFile) {
						// Write(Output) the voice data
						outMIC.write(buffer16K, 0, iOneFrameBytes16K);
						outMIC.flush();
					
						outNS.write(nsSpeech, 0, iOneFrameBytes16K);
						outNS.flush();
					}

					// Hand the processed frame to the subclass
					RecordVoiceOutput((short) iOneFrameBytes16K, nsSpeech);
				}
			} catch (IOException e) {
				// An I/O failure, like any other Throwable caught below, ends the loop and still
				// falls through to Release.
				e.printStackTrace();
			} catch (Throwable t) {
				t.printStackTrace();
			}

			// Stop and release the resource
			Release();
			Loggers.i(TAG, "RecordThread: Thread exited!");

			Looper.loop(); // Start the looper
		};
	}
}
