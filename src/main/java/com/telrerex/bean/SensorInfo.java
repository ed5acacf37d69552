/*
 * Groups a user name with a list of EnvData readings. The list is held by reference and is null
 * until it is set.
 */
package com.telrerex.bean;

import java.util.ArrayList;

public class SensorInfo {
	 private ArrayList<EnvData> envDatas;
	 private String userName;
	public ArrayList<EnvData> getEnvDatas() {
		return envDatas;
	}
	public void setEnvDatas(ArrayList<EnvData> envDatas) {
		this.envDatas = envDatas;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	 
}
