// Stand-in for Google's expansion-file downloader library (not the real library).
package com.google.android.vending.expansion.downloader;

public class Helpers {
	/** The stand-in library has no strings of its own: every state is shown with the framework's. */
	public static int getDownloaderStringResourceIDFromState(int i_iState) {
		return IDownloaderClient.STATE_COMPLETED == i_iState ? android.R.string.ok : android.R.string.unknownName;
	}
}
