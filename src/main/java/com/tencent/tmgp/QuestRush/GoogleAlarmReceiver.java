/*
 * Receives the downloader's alarm broadcasts and asks the expansion library to start
 * DownloaderGoogle when a download is still required.
 */
package com.tencent.tmgp.QuestRush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class GoogleAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, DownloaderGoogle.class);
		} catch (PackageManager.NameNotFoundException e) {
			// A failed package lookup is only logged, and no service is started.
			e.printStackTrace();
		}
    }
}
