/*
 * Serializes one object of type T to a file and reads it back with Java object streams. Errors are
 * logged and swallowed, so a failed read returns null and a failed save leaves no signal.
 */
package com.telrerex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectFileUtil<T> {
	
	public T getObject(File file) {
		ObjectInputStream in = null;
		T t = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			// The cast is unchecked, so a stored object of another type fails only where the
			// caller uses it as T.
			t = (T) in.readObject();
		} catch (Exception e) {
			Loggers.e("DataUtil", "read object error:\n", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return t;
	}

	public void saveObject(File file,T t) {
		ObjectOutputStream out = null;
		try {
			// The target file is overwritten, not appended to; T must be Serializable or
			// writeObject throws and is logged.
			out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(t);
		} catch (Exception e) {
			Loggers.e("DataUtil", "save object error:\n", e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
