/*
 * Declares hasFling, one int-returning method for implementers to supply.
 */
package com.telrerex.view;

public interface OnFlingEvent {
	public int hasFling();
}
