package com.tornezo.tornezo;

/**
 * The app's application class (android:name=".Application" in the manifest).
 */
public class Application extends android.app.Application {

	/**
	 * Set by MainActivity when back is pressed on a tab.
	 */
	public boolean endApp;
}
