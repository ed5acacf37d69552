/*
 * Serializable holder for one service endpoint: its address, port, code and a free-text note.
 */
package com.telrerex.bean;

import java.io.Serializable;

public class ServiceAddress implements Serializable {

	/**
	 * Because the serialVersionUID is fixed, deserialization checks only whether the fields are
	 * compatible, instead of comparing a hash computed from the class.
	 */
	private static final long serialVersionUID = -3384030691598270240L;
	private String note;
	private int port;
	private String serviceAddr;
	private String serviceCode;
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getServiceAddr() {
		return serviceAddr;
	}
	public void setServiceAddr(String serviceAddr) {
		this.serviceAddr = serviceAddr;
	}
	public String getServiceCode() {
		return serviceCode;
	}
	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}
	
}
