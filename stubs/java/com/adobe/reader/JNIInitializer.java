/*
 * Stand-in for the Tetra PDF engine's native loader (com.adobe.reader), which cannot be had here.
 * It loads the given library and says whether that worked.
 */
package com.adobe.reader;

public class JNIInitializer {

	public static boolean ensureInit(String soPath) {
		try {
			System.load(soPath);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
