/*
 * Builds a "name=value" list of an object's public fields through reflection, joined by ", ", and
 * skips any field whose read throws.
 */
package com.pelvobex.android.postagram.util;

import java.lang.reflect.Field;

public class ReflectionStringify {
	public static String stringify(Object instance) {
		String toRet = "";
		
		Field[] attributes = instance.getClass().getFields();
		boolean hadError = false;
		
		for (int i = 0; i < attributes.length; i += 1) {
			try {
				// A failed read has already appended its ", ", so the next field skips its own
				// separator; for fields a, b (fails), c this gives "a=1, c=3".
				if (i > 0 && !hadError) toRet += ", ";
				
				String name = attributes[i].getName();
				Object obj = attributes[i].get(instance);
				// A null field value is printed as "null" by the concatenation below.
				String value = obj != null ? obj.toString() : null;
				toRet += name + "=" + value;

				hadError = false;
			} catch (Exception e) {
				hadError = true;
			}
		}
		
		return toRet;
	}
}
