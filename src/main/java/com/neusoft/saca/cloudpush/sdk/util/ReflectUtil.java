/*
 * Reflection helper that walks a class chain to call a method by name and argument count.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import java.lang.reflect.Method;

public class ReflectUtil {

	/**
	 * 反射调用对象（含父类）上的同名方法，如 attachBaseContext
	 */
	public static Object init(Object target, String methodName, Object... args) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Only the name and argument count are checked, so among same-arity overloads the
				// first one listed wins, and the order of getDeclaredMethods is unspecified.
				if (m.getName().equals(methodName) && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target, args);
					} catch (Exception e) {
						// Any invocation failure, including an exception thrown inside the method,
						// is rethrown as IllegalStateException with the cause kept.
						throw new IllegalStateException("invoke " + methodName + " failed", e);
					}
				}
			}
		}
		throw new IllegalArgumentException("no method " + methodName);
	}
}
