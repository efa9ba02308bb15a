package com.pelvobex.android.postagram.util;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wrapper class around SharedPreferences.Editor.apply
 * 
 * Uses apply (an asynchronous write) when it is available,
 * otherwise falls back to commit.
 */
public class SharedPrefsCompat {
	/**
	 * Looked up once, when the class loads. It stays null where Editor has no apply method.
	 */
	private static final Method sApplyMethod = findApplyMethod();

	private static Method findApplyMethod() {
		Method method = null;
		try {
			Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
			method = cls.getMethod("apply");
		} catch (NoSuchMethodException unused) {
			// if the method doesn't exist, use commit.
		}
		return method;
	}

	public static void apply(SharedPreferences.Editor editor) {
		if (sApplyMethod != null) {
			try {
				// Called through reflection so this class still loads where apply does not exist.
				sApplyMethod.invoke(editor);
				return;
			} catch (InvocationTargetException unused) {
				// fall through and let commit do the job
			} catch (IllegalAccessException unused) {
				// fall through and let commit do the job
			}
		}
		// commit writes synchronously. It runs when apply is missing or the reflective call
		// failed.
		editor.commit();
	}
}
