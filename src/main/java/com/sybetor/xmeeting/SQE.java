/*
 * Declares Java bindings to a native library that is loaded when the class first initializes. One
 * group of methods takes near and far audio byte arrays plus a filter-parameter array. The
 * ReSample methods each take an input array and its size and fill an output array of a given size.
 */
package com.sybetor.xmeeting;

public class SQE
{
	static
	{
		// Runs once, when the class initializes. If the library cannot be found, this throws
		// UnsatisfiedLinkError and none of the native methods can be called.
		System.loadLibrary("SQEfltV151");
	}

	/**
	 * Each body lives in the loaded library, and the short each one returns has the meaning that
	 * library gives it.
	 */
	public native short cntSqeInit(int inByteNumPerSec,int outByteNumPerSec,int nSqeFlag,int nMethodFlag);
	public native short cntSqeProc(byte[] pNearAudio, byte[] pFarAudio, byte[] pAudioAfterSqe,byte[] sqeFilterPara);
	public native short cntSqeAdjFe(byte[] pFarAudio,int nVoiceThreshold);

	public native short ReSampleExit();
	public native short ReSample16kto8k(byte[] input,int inSize,byte[] output,int outSize);
	public native short ReSample8kto16k(byte[] input,int inSize,byte[] output,int outSize);
	public native short ReSample16kto48k(byte[] input,int inSize,byte[] output,int outSize);
	public native short ReSample16kto44k(byte[] input,int inSize,byte[] output,int outSize);
	public native short ReSample48kto16k(byte[] input,int inSize,byte[] output,int outSize);
	public native short ReSample48kto8k(byte[] input,int inSize,byte[] output,int outSize);
	public native short ReSample44kto16k(byte[] input,int inSize,byte[] output,int outSize);
	public native short ReSample44kto8k(byte[] input,int inSize,byte[] output,int outSize);
	public native short ReSample8kto48k(byte[] input,int inSize,byte[] output,int outSize);
	public native short ReSample8kto44k(byte[] input,int inSize,byte[] output,int outSize);
}
