/*
 * Application subclass whose onCreate runs only the default Application setup.
 */
package com.tencent.tmgp.QuestRush;

import android.app.Application;

public class app extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		
	}
}
