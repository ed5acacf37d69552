/*
 * Holds one environment reading: its type, its measurement time and its value. All three are kept
 * as strings, with no parsing or conversion here.
 */
package com.telrerex.bean;

/**
 *  详细设备时 由接口传回json数据 json解析的信息
 */
public class EnvData {
	private String envType;
	private String measureTime;
	private String value;
	public String getEnvType() {
		return envType;
	}
	public void setEnvType(String envType) {
		this.envType = envType;
	}
	public String getMeasureTime() {
		return measureTime;
	}
	public void setMeasureTime(String measureTime) {
		this.measureTime = measureTime;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

}
