package de.galtevel.neckarquelle.classes.session;

/**
 * Told on the UI thread when a login succeeded.
 */
public interface LoginStatusChangeListener {
	void loginStatusChangedToOnline(boolean status);
}
