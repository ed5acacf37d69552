/*
 * Wraps a single take-time string, with no format check.
 */
package com.telrerex.bean;

public class TakeTimes {
	private String takeTime;

	public String getTakeTime() {
		return takeTime;
	}

	public void setTakeTime(String takeTime) {
		this.takeTime = takeTime;
	}
}
