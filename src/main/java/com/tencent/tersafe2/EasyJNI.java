/*
 * Loads classes by name through a DexClassLoader over an update jar once newDexClassLoader has
 * run, and through the app's own loader before that.
 */
package com.tencent.tersafe2;

import android.content.Context;

import dalvik.system.DexClassLoader;

public class EasyJNI {
	private static ClassLoader m_updateLoader = null;

	// through the update's loader once newDexClassLoader made one, else the app's; null when not found
	public static Class loadClass(String name) {
		ClassLoader loader = m_updateLoader != null ? m_updateLoader : EasyJNI.class.getClassLoader();
		try {
			return Class.forName(name, true, loader);
		} catch (Throwable e) {
			return null;
		}
	}

	public static void newDexClassLoader(String jarPath, String libPath) {
		Context context = TssSdkRuntime.getAppContext();
		// Optimized dex output goes to the app-private tp2dex directory; with no app context this
		// directory is null.
		String optimizedDir = context == null ? null : context.getDir("tp2dex", Context.MODE_PRIVATE).getAbsolutePath();
		m_updateLoader = new DexClassLoader(jarPath, optimizedDir, libPath, EasyJNI.class.getClassLoader());
	}
}
