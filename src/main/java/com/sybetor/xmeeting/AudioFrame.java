/*
 * One audio packet: a sequence number, a frame size and a data buffer sized by encoding type. For
 * example, ADPCM gets 40 bytes, and any unknown type gets 320, the same as RAW.
 */
package com.sybetor.xmeeting;

/*
 * 单个语音包信息
 * 
 * 
 */

class AudioFrame {
	public short sFrameSeq; // 此包的序列号
	public short sFrameSize; // 每一帧语音包的数据大小
	public byte[] data; // 此包的语音数据

	// 构造函数，按编码类型分配语音数据缓冲区
	public AudioFrame(int iEncodeType) {
		if (iEncodeType == AudioEncodeType.AUDIO_ENCODE_TYPE_G729)
			data = new byte[10];
		else if (AudioEncodeType.AUDIO_ENCODE_TYPE_G711 == iEncodeType)
			data = new byte[80];
		else if (AudioEncodeType.AUDIO_ENCODE_TYPE_ADPCM == iEncodeType)
			data = new byte[40];
		else
			data = new byte[320]; // RAW原始音频
	}
}
