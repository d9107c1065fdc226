// Stand-in for Google's expansion-file downloader library (not the real library): the service's side.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	void onClientUpdated(Messenger clientMessenger);
}
