// Stand-in for Google's expansion-file downloader service (not the real library). Its licence check
// always refuses: it downloads nothing, and tells each client that connects that it is unlicensed.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	private final Messenger m_oMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message i_oMessage) {
			// Every client update is answered with the unlicensed state, while the real service
			// answers with its actual download state.
			if (DownloaderServiceMarshaller.MSG_CLIENT_UPDATED == i_oMessage.what && null != i_oMessage.replyTo) {
				try {
					i_oMessage.replyTo.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED,
							IDownloaderClient.STATE_FAILED_UNLICENSED, 0));
				} catch (RemoteException e) {
				}
			}
		}
	});

	@Override
	public int onStartCommand(Intent i_oIntent, int i_iFlags, int i_iStartId) {
		Log.w("DownloaderService", "licence check refused: no expansion file is downloaded");
		stopSelf(i_iStartId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent i_oIntent) {
		return m_oMessenger.getBinder();
	}
}
