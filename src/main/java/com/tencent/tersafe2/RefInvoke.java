/*
 * Looks up a declared member of a class named by a string, makes it accessible, then invokes or
 * reads it; the static variants pass a null receiver. Lookup uses getDeclared*, so inherited
 * members are not found, and every reflection failure propagates to the caller.
 */
package com.tencent.tersafe2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reflection by class name: hidden framework members (ActivityThread) and optional classes (UnityPlayer). */
public class RefInvoke {
	public static Object invokeStaticMethod(String className, String methodName, Class[] types, Object[] args) throws Exception {
		return invokeMethod(className, methodName, null, types, args);
	}

	public static Object invokeMethod(String className, String methodName, Object obj, Class[] types, Object[] args) throws Exception {
		// types must match the declared parameter types exactly, because getDeclaredMethod does no
		// widening.
		Method method = Class.forName(className).getDeclaredMethod(methodName, types);
		method.setAccessible(true);
		return method.invoke(obj, args);
	}

	public static Object getFieldObject(String className, Object obj, String fieldName) throws Exception {
		Field field = Class.forName(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(obj);
	}

	public static Object getStaticFieldObject(String className, String fieldName) throws Exception {
		return getFieldObject(className, null, fieldName);
	}
}
