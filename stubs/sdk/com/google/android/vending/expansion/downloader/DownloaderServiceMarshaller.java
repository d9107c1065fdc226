// Stand-in for Google's expansion-file downloader library (not the real library): talks to the service.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	public static final int MSG_CLIENT_UPDATED = 1;

	public static IDownloaderService CreateProxy(final Messenger i_oService) {
		return new IDownloaderService() {
			public void onClientUpdated(Messenger i_oClient) {
				Message oMessage = Message.obtain(null, MSG_CLIENT_UPDATED);
				oMessage.replyTo = i_oClient;
				try {
					i_oService.send(oMessage);
				} catch (RemoteException e) {
				}
			}
		};
	}
}
