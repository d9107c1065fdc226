/*
 * Describes one zip archive to install: its path, its installation directory, and whether it is
 * packaged inside the app's assets or lies on the file system. open gives a ZipInputStream over
 * the archive. close must get that same stream back, because for packaged assets it also deletes a
 * file with the zip's name in the installation directory.
 */
package com.tencent.tmgp.QuestRush.assetsDownloader;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import com.tencent.tmgp.QuestRush.Main;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class AssetsInfo
{
	private String m_szInstallationPath = null;
	private String m_szZipFileName = null;
	private Main.EDT_AssetsType m_eAssetsType = null;
	
	public AssetsInfo(String i_szInstallationPath, String i_szZipFileName, Main.EDT_AssetsType i_eAssetsType)
	{
		m_szInstallationPath = i_szInstallationPath;
		m_szZipFileName = i_szZipFileName;
		m_eAssetsType = i_eAssetsType;
	}
	
	public String getInstallationPath() 
	{
		return m_szInstallationPath;
	}
	
	public String getZipFileName() 
	{
		return m_szZipFileName;
	}
	
	public Main.EDT_AssetsType getAssetsType() 
	{
		return m_eAssetsType;
	}
	
	/**
	 * Returns null, after logging, when the asset or file cannot be opened, so callers must check
	 * the result.
	 */
	public ZipInputStream open() 
	{
		try 
		{
			InputStream poInputStream = null;

 			// Packaged assets are read through an asset manager file descriptor. Any other type
 			// treats m_szZipFileName as a file system path.
 			if (m_eAssetsType == Main.EDT_AssetsType.DT_INTERNAL_ASSETS)
 			{
				AssetManager poAssetManager = Main.getAssetManager();
				AssetFileDescriptor poFileDescriptor = poAssetManager.openFd(m_szZipFileName);
				poInputStream = poFileDescriptor.createInputStream();
 			}
 			else
	 			poInputStream = new FileInputStream(m_szZipFileName);
 			
			if (poInputStream != null)
				return new ZipInputStream(poInputStream); 
		} 
		catch (Exception e) 
		{
			Log.e("open", "Exception = " + e.getMessage() + e.getCause());
		}
		return null;
	}
	
	public void close(ZipInputStream i_poZipInputStream) 
	{
		try 
		{
			i_poZipInputStream.close();
		} 
		catch (Exception e) 
		{
			Log.e("open", "Exception = " + e.getMessage() + e.getCause());
		}
		
		// The deletion runs only for packaged assets and only after the stream is closed. The path
		// joins installation path and zip name, so "/data/x" and "a.zip" give "/data/x/a.zip".
		if (m_eAssetsType == Main.EDT_AssetsType.DT_INTERNAL_ASSETS)
		{
			// Delete assets zip file
			AssetsDownloader.deleteFile(m_szInstallationPath + "/" + m_szZipFileName);
		}
	}
}
