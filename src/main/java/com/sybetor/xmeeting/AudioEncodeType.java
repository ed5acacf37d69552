/*
 * Integer codes for audio encodings, which AudioFrame uses to size its buffer.
 */
package com.sybetor.xmeeting;

/*
 * 声音编码类型
 * 
 * 
 */
interface AudioEncodeType {
	int AUDIO_ENCODE_TYPE_G729 = 0;
	int AUDIO_ENCODE_TYPE_ADPCM = 1;
	int AUDIO_ENCODE_TYPE_G711 = 2;
	int AUDIO_ENCODE_TYPE_RAW = 3; // 未编码的RAW数据
}
