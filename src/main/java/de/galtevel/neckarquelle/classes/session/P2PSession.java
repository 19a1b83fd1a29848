package de.galtevel.neckarquelle.classes.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.backend.BackendConnection;
import de.galtevel.neckarquelle.classes.backend.PostValues;

/**
 * The login session at the backend. A session without user is expired (logged out). A successful
 * login is kept in the preferences until kill.
 */
public class P2PSession {

	private static final String PREF_USER = "session_user";
	private static final String PREF_PASSWORD = "session_password";

	private static final String LABEL_LOGIN = "Anmelden";
	private static final String LABEL_LOGOUT = "Abmelden";

	private static volatile P2PSession currentSession = new P2PSession(null, null);

	private final String user;
	private final String password;

	private P2PSession(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public static P2PSession currentSession() {
		return currentSession;
	}

	public boolean isExpired() {
		return user == null;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Logs in off the UI thread. On success the session is kept and the listener told; a refused
	 * login leaves the session expired.
	 */
	public static void getSession(final Button button, final String user, final String password,
			final LoginStatusChangeListener listener) {
		final String url = P2PApplication.getURLString(R.string.BACKEND_LOGIN);
		final PostValues postValues = new PostValues();
		postValues.addPostValue("user", user);
		postValues.addPostValue("password", password);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean loggedIn = BackendConnection.post(url, postValues) != null;
				Log.i("P2PSession.getSession", String.format("Login %s: %b", user, loggedIn));
				if (loggedIn) {
					currentSession = new P2PSession(user, password);
					P2PApplication.getPreferences(Context.MODE_PRIVATE).edit().putString(PREF_USER, user)
							.putString(PREF_PASSWORD, password).apply();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateButton(button);
						if (loggedIn)
							listener.loginStatusChangedToOnline(true);
					}
				});
			}
		}).start();
	}

	/**
	 * Restores the session kept in the preferences, if any.
	 */
	public static void loadLastSession(Button button) {
		SharedPreferences prefs = P2PApplication.getPreferences(Context.MODE_PRIVATE);
		String user = prefs.getString(PREF_USER, null);
		if (user != null)
			currentSession = new P2PSession(user, prefs.getString(PREF_PASSWORD, null));
		updateButton(button);
	}

	/**
	 * Ends the session and forgets it in the preferences.
	 */
	public void kill(Button button) {
		currentSession = new P2PSession(null, null);
		P2PApplication.getPreferences(Context.MODE_PRIVATE).edit().remove(PREF_USER).remove(PREF_PASSWORD).apply();
		updateButton(button);
	}

	private static void updateButton(final Button button) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				button.setText(currentSession.isExpired() ? LABEL_LOGIN : LABEL_LOGOUT);
			}
		});
	}

	private static void runOnUiThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper())
			runnable.run();
		else
			new Handler(Looper.getMainLooper()).post(runnable);
	}
}
