/*
 * Picks the implementation behind a set of static entry points and forwards each call to it. It
 * runs once when the class loads. If an update jar in the app's files directory carries a newer
 * version string, its classes are loaded and its implementation is used. Otherwise, or on any
 * failure, the built-in TssJavaMethodImp is used. Outcomes are reported as strings through
 * TssNativeMethod.
 */
package com.tencent.tersafe2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class TssJavaMethod {
	private static ITssJavaMethod m_methodImp;
	public static String runtime_sdk_version = "1.7.1.398486";

	static {
		init();
	}

	public static void collectSysInfo() {
		if (m_methodImp != null) {
			m_methodImp.collectSysInfo();
		}
	}

	public static void getCertModulus() {
		if (m_methodImp != null) {
			m_methodImp.getCertModulus();
		}
	}

	/**
	 * Any exception from tryUpdate or from loading the update class is logged and falls through to
	 * the built-in implementation. As a result, m_methodImp is normally set when init returns.
	 */
	private static void init() {
		if (m_methodImp == null) {
			try {
				if (!tryUpdate()) {
					TssNativeMethod.sendStr("*#06#, no update");
					m_methodImp = null;
				} else {
					TssNativeMethod.sendStr("*#06#, use update");
					String className = "com.tencent.tersafe2up.TssJavaMethodImp";
					Class loadedClass = EasyJNI.loadClass(className);
					if (loadedClass == null) {
						throw new Exception(className + " not found");
					}
					m_methodImp = (ITssJavaMethod)loadedClass.newInstance();
				}
			} catch (Exception e) {
				TssNativeMethod.logException(e);
			}
			if (m_methodImp == null) {
				m_methodImp = new TssJavaMethodImp();
			}
		}
	}

	public static void isScreenOn() {
		if (m_methodImp != null) {
			m_methodImp.isScreenOn();
		}
	}

	public static void sendCmd(String cmd) {
		// Null or empty commands are dropped here and never reach the implementation.
		if (m_methodImp != null && cmd != null && cmd.length() > 0) {
			m_methodImp.sendCmd(cmd);
		}
	}

	/**
	 * The update is refused if this class has been renamed, if there is no package info, or if the
	 * jar file is absent. Other exceptions that are not IOException propagate to init.
	 */
	private static boolean tryUpdate() {
		if (!TssJavaMethod.class.getName().equals("com.tencent.tersafe2.TssJavaMethod")) {
			return false;
		}
		if (TssSdkRuntime.getPackageInfo() == null) {
			return false;
		}
		String dataDir = TssSdkRuntime.getPackageInfo().applicationInfo.dataDir;
		File updateJar = new File(dataDir + "/files/tp2up.jar");
		if (!updateJar.exists()) {
			return false;
		}
		try (JarFile jarFile = new JarFile(updateJar.getAbsoluteFile(), true)) {
			ZipEntry versionEntry = jarFile.getJarEntry("version.txt");
			InputStream input = jarFile.getInputStream(versionEntry);
			byte[] buffer = new byte[128];
			// A read of -1 is clamped to 0 so the String constructor gets a valid length. At most
			// 128 bytes of the version text are used.
			int length = input.read(buffer);
			String version = new String(buffer, 0, Math.max(length, 0));
			// only load the update when it is newer than the built-in version
			if (runtime_sdk_version.compareTo(version) < 0) {
				EasyJNI.newDexClassLoader(updateJar.getAbsolutePath(), null);
				return true;
			}
		} catch (IOException e) {
			return false;
		}
		return false;
	}
}
