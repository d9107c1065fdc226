/*
 * Keeps the list of files to download, each a destination name and a source URL, plus an overall
 * byte count that callers set separately. Entries are numbered in the order they are added, and
 * that number names each entry's zip info file.
 */
package com.tencent.tmgp.QuestRush.assetsDownloader;

import java.util.ArrayList;

public class AssetsDownloadPackage 
{
	private long m_lTotalBytes = 0;
	private ArrayList<DownloadAssetsInfo> m_poDownloadAssetsInfoArray;
	
	public AssetsDownloadPackage()
	{
		m_poDownloadAssetsInfoArray = new ArrayList<DownloadAssetsInfo>();
	}
	
	public void addDownloadAssetInfo(String i_szFileNameDest, String i_szUrlSrc)
	{
		// The current list size becomes the new entry's index, so the first entry gets 0 and its
		// info file is "zip_infos_0.bin". After clearAll the numbering starts again at 0.
		m_poDownloadAssetsInfoArray.add(new DownloadAssetsInfo(i_szFileNameDest, i_szUrlSrc, m_poDownloadAssetsInfoArray.size()));
	}
	
	public DownloadAssetsInfo getDownloadAssetInfo(int i_iIndex)
	{
		return m_poDownloadAssetsInfoArray.get(i_iIndex);
	}
	
	public void setTotalBytes(long i_lSize)
	{
		m_lTotalBytes = i_lSize;
	}
	
	public long getTotalBytes()
	{
		return m_lTotalBytes;
	}
	
	public int getSize()
	{
		return m_poDownloadAssetsInfoArray.size();
	}
	
	public void clearAll()
	{
		// Leaves m_lTotalBytes as it was.
		m_poDownloadAssetsInfoArray.clear();
	}
}
