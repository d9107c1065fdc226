/*
 * An AsyncTask base whose subclasses supply updateDownloadStatus. Unless overridden, the
 * background step does nothing and returns 1.
 */
package com.tencent.tmgp.QuestRush.assetsDownloader;

import android.os.AsyncTask;

public abstract class DownloadTask extends AsyncTask<Void, Void, Integer>
{
	public abstract void updateDownloadStatus();
	
    @Override
    protected Integer doInBackground(Void... params)
    {
    	return 1;
    }
}
