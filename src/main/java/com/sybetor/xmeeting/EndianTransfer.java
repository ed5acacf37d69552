/*
 * Always swaps byte order, whatever the host order, so each NTOH method reuses its HTON twin. For
 * example, HTONL(0x12345678) returns 0x78563412.
 */
package com.sybetor.xmeeting;

/*
 * 大小端转换
 * 
 */
class EndianTransfer {
	public short HTONS(short value) {
		return (short) ((value & 0x00FF) << 8 | (value >> 8 & 0x00FF));
	}

	public short NTOHS(short value) {
		return HTONS(value);
	}

	public int HTONL(int value) {
		return (value & 0xFF) << 24 | (value & 0xff0000) >> 8
				| (value & 0xff00) << 8 | value >> 24 & 0x0FF;
	}

	public int NTOHL(int value) {
		return HTONL(value);
	}
}
