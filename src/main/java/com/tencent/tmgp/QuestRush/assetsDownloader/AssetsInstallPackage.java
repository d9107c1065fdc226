/*
 * Collects the zip archives to install and adds up their sizes as they are added. getTotalBytes
 * gives the combined size of every archive added so far, before any of them is opened.
 */
package com.tencent.tmgp.QuestRush.assetsDownloader;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import com.tencent.tmgp.QuestRush.Main;

import java.io.File;
import java.util.ArrayList;

public class AssetsInstallPackage 
{
	private long m_lTotalBytes = 0;
	private ArrayList<AssetsInfo> m_poAssetsInfoArray = null;
	
	public AssetsInstallPackage()
	{
		m_poAssetsInfoArray = new ArrayList<AssetsInfo>();
	}
	
	/**
	 * The entry is stored before its size is read, so an archive whose size cannot be read still
	 * counts in getSize but adds nothing to the total. For packaged assets the length comes from
	 * the asset file descriptor, which is closed right away; otherwise File.length is used, and it
	 * gives 0 for a missing file.
	 */
	public void addAssetInfo(String i_szInstallationPath, String i_szZipFileName, Main.EDT_AssetsType i_eAssetType)
	{
		m_poAssetsInfoArray.add(new AssetsInfo(i_szInstallationPath, i_szZipFileName, i_eAssetType));
		
		try 
		{
			if (i_eAssetType == Main.EDT_AssetsType.DT_INTERNAL_ASSETS)
			{
				AssetManager poAssetManager = Main.getAssetManager();
				AssetFileDescriptor poFileDescriptor = poAssetManager.openFd(i_szZipFileName);
				m_lTotalBytes += poFileDescriptor.getLength();
				poFileDescriptor.close();
			}
			else
			{
				File poFile = new File(i_szZipFileName);
				m_lTotalBytes += poFile.length();
			}
		} 
		catch (Exception e) 
		{
			Log.e("AddAssetsInfo" , e.getMessage() + " " + e.getCause());
		}
	}
	
	public AssetsInfo getAssetInfo(int i_iIndex)
	{
		return m_poAssetsInfoArray.get(i_iIndex);
	}
	
	public long getTotalBytes()
	{
		return m_lTotalBytes;
	}
	
	public int getSize()
	{
		return m_poAssetsInfoArray.size();
	}
}
