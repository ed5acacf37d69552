/*
 * Runnable base holding its target only through a WeakReference; subclasses supply run.
 */
package com.telrerex.util;

import java.lang.ref.WeakReference;

public abstract class WeakRunnable<U> implements Runnable{
	protected WeakReference<U> weakReference; 
	public WeakRunnable(U u) { 
		weakReference=new WeakReference<U>(u);
	}
	
}
