// Stand-in for Google's expansion-file downloader library (not the real library): download progress in bytes.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;

	public DownloadProgressInfo(long i_lOverallTotal, long i_lOverallProgress) {
		mOverallTotal = i_lOverallTotal;
		mOverallProgress = i_lOverallProgress;
	}
}
