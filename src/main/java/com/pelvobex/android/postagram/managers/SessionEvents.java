/*
 * Serves as a process-wide relay for Facebook session changes. Listeners register in two static
 * lists, and each login or logout method calls every listener in its list in the order they were
 * added. Because the lists are static, a registration outlives the screen that made it until it is
 * removed.
 */
package com.pelvobex.android.postagram.managers;

import java.util.LinkedList;

/**
 * Hands Facebook login and logout outcomes to every registered listener.
 */
public class SessionEvents {

	private static final String TAG = "Postagram/SessionEvents";

	/**
	 * A listener must not add or remove listeners from inside its own callback, because the loops
	 * below iterate these lists directly, and a LinkedList iterator throws
	 * ConcurrentModificationException on such a change.
	 */
	private static LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	private static LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

	public interface AuthListener {
		public void onAuthSucceed();
		public void onAuthFail(String error);
	}

	public interface LogoutListener {
		public void onLogoutBegin();
		public void onLogoutFinish();
	}

	public static void addAuthListener(AuthListener listener) {
		// Duplicates are kept, so a listener added twice is called twice; remove drops only its
		// first occurrence.
		mAuthListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		mAuthListeners.remove(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		mLogoutListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutFinish();
		}
	}
}
