// Stand-in for Google's expansion-file downloader library (not the real library): starts the download
// service when the expansion files are missing, and carries its state changes to the client.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.android.vending.expansion.zipfile.APKExpansionSupport;

public class DownloaderClientMarshaller {
	public static final int MSG_STATE_CHANGED = 10;
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	/**
	 * The notification intent is ignored here, while the real library hands it on to the download
	 * service.
	 */
	public static int startDownloadServiceIfRequired(Context i_oContext, PendingIntent i_oNotificationClient, Class<?> i_oServiceClass)
			throws PackageManager.NameNotFoundException {
		return startIfRequired(i_oContext, i_oServiceClass);
	}

	public static int startDownloadServiceIfRequired(Context i_oContext, Intent i_oAlarm, Class<?> i_oServiceClass)
			throws PackageManager.NameNotFoundException {
		return startIfRequired(i_oContext, i_oServiceClass);
	}

	private static int startIfRequired(Context i_oContext, Class<?> i_oServiceClass) throws PackageManager.NameNotFoundException {
		int iVersionCode = i_oContext.getPackageManager().getPackageInfo(i_oContext.getPackageName(), 0).versionCode;
		if (APKExpansionSupport.getAPKExpansionFiles(i_oContext, iVersionCode, iVersionCode).length > 0)
			return NO_DOWNLOAD_REQUIRED;
		i_oContext.startService(new Intent(i_oContext, i_oServiceClass));
		return DOWNLOAD_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient i_oClient, final Class<?> i_oServiceClass) {
		final Messenger oMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message i_oMessage) {
				// Only state changes reach the client, so this stub never calls
				// onDownloadProgress, unlike the real library, which also passes progress.
				if (MSG_STATE_CHANGED == i_oMessage.what)
					i_oClient.onDownloadStateChanged(i_oMessage.arg1);
			}
		});
		final ServiceConnection oConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName i_oName, IBinder i_oService) {
				i_oClient.onServiceConnected(new Messenger(i_oService));
			}

			public void onServiceDisconnected(ComponentName i_oName) {
			}
		};
		return new IStub() {
			public Messenger getMessenger() {
				return oMessenger;
			}

			public void connect(Context i_oContext) {
				i_oContext.bindService(new Intent(i_oContext, i_oServiceClass), oConnection, Context.BIND_AUTO_CREATE);
			}

			public void disconnect(Context i_oContext) {
				i_oContext.unbindService(oConnection);
			}
		};
	}
}
