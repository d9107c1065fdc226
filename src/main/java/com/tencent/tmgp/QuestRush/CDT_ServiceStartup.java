package com.tencent.tmgp.QuestRush;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Fetches a 32-character service config once per process and caches it in a file.
 */
public class CDT_ServiceStartup {
	
	public boolean Start() {
		// Once any instance holds a valid config, no task starts and false is returned.
		if (true == s_bIdObtained)
			return false;
		
		this.m_bStopped = false;
		this.m_poTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
            }
            
            @Override
            protected Integer doInBackground(Void... params) {
            	// Look for service config. If a valid one is stored, no request is needed
            	String szConfig = ReadServiceConfig();
            	// ReadServiceConfig returns the default with local states when no stored config
            	// validates, so equality means nothing valid is on disk.
            	if (szConfig.equalsIgnoreCase(addLocalStates(FirstRequest))) {
            		// No valid stored config. Ask server
            		try {
            			final String szURL = Main.composeProductionUrl(Main.nativeGetGameName(), StringTable.getServiceStartup2()) + StringTable.getServiceStartup3() + URLEncoder.encode(szConfig);

            			URL poUrl = new URL(szURL);
            			HttpURLConnection oUrlConnection = (HttpURLConnection)poUrl.openConnection();
            			oUrlConnection.setConnectTimeout(Main.SERVER_CONNECTION_TIMEOUT);
            			oUrlConnection.setReadTimeout(Main.SERVER_READ_TIMEOUT);
            			DataInputStream dataStream = new DataInputStream(oUrlConnection.getInputStream());
            			
            			// Store the received string
            			String szReceived = dataStream.readLine();
            			dataStream.close();
            			File saveRoot = Main.getInstance().getFilesDir();
            			// The file name is appended directly to the path, so it must carry its own
            			// separator.
            			final FileOutputStream poFileOutputStream = new FileOutputStream(saveRoot.getAbsolutePath() + ConfigurationFileName);
            			DataOutputStream poDataOutputStream = new DataOutputStream(poFileOutputStream);
            			final byte[] aBytes = szReceived.getBytes();
            			poDataOutputStream.write(aBytes, 0, aBytes.length);
            			poDataOutputStream.close();
            		} catch (Exception e) {
            			// Any network or file failure falls through to the re-read, which then
            			// finds no valid config.
            			;
            		}
            	}

            	// Read again
            	szConfig = ReadServiceConfig();
            	// Only a config that passed validation differs from the default.
            	if (!szConfig.equalsIgnoreCase(addLocalStates(FirstRequest))) {
            		Main.nativeSetArcadeSupport(); // Valid config available
            		s_bIdObtained = true;
            	}
            	
            	m_bStopped = true;
            	return 1;
            }
            
            @Override
            protected void onPostExecute(Integer result) {
                m_poTask = null;
                m_bStopped = true;
            }
		};
		this.m_poTask.execute();
		return true;
	}
	
	/**
	 * Spins until the background work or Stop sets m_bStopped, so it may run on the main thread.
	 */
	public void WaitEnd() {
		while (!this.m_bStopped) {
			// Wait for the value being achieved (or stopped)
		}
	}
	
	// Stop service obtention
	public void Stop() {
		if (null != this.m_poTask) {			
			// A cancelled AsyncTask skips onPostExecute, so m_bStopped is set below instead.
			this.m_poTask.cancel(true);
			this.m_poTask = null;
		}
		
		this.m_bStopped = true;
	}
	
	/**
	 * These fields are static, so every instance shares and reassigns them.
	 */
	public CDT_ServiceStartup() {
		FirstRequest = StringTable.getServiceStartup0();
		ConfigurationFileName = StringTable.getServiceStartup1();
	}
	
	/**
	 * Missing or unreadable files leave the default in place; either result gets local states
	 * added.
	 */
	private String ReadServiceConfig() {
		String szConfig = FirstRequest;
		File saveRoot = Main.getInstance().getFilesDir();
		
		try {
			// Open file from which we want to read services config
			File oTargetFile = new File (saveRoot.getAbsolutePath() + ConfigurationFileName);
			FileInputStream poFileInputStream = new FileInputStream(oTargetFile);
			try (DataInputStream poDataStream = new DataInputStream(poFileInputStream)) {
				int iSize = (int)oTargetFile.length();
				byte[] aFileContents = new byte[iSize];
				poDataStream.readFully(aFileContents, 0, iSize);
				String szReadedCode = new String(aFileContents);
				if (ValidateServiceConfig(szReadedCode)) {
					szConfig = szReadedCode;
				}
			}
		} catch (FileNotFoundException e) {}
		catch (IOException e) {}
		
		return addLocalStates(szConfig);		
	}
	
	/**
	 * Positions 0, 4, ..., 28 take device id characters 0 to 7. The input needs at least 29
	 * characters and the id at least 8, or the calls throw.
	 */
	private String addLocalStates (String i_szServicesFlags) {
		// Put the first 8 device id characters into every fourth position of the services flags
		final String szDeviceId = Main.getDeviceIdCRC();
		final StringBuilder szRet = new StringBuilder(i_szServicesFlags);
		szRet.setCharAt(0,  szDeviceId.charAt(0));
		szRet.setCharAt(4,  szDeviceId.charAt(1));
		szRet.setCharAt(8,  szDeviceId.charAt(2));
		szRet.setCharAt(12, szDeviceId.charAt(3));
		szRet.setCharAt(16, szDeviceId.charAt(4));
		szRet.setCharAt(20, szDeviceId.charAt(5));
		szRet.setCharAt(24, szDeviceId.charAt(6));
		szRet.setCharAt(28, szDeviceId.charAt(7));
		
		return szRet.toString();
	}
	
	/**
	 * Valid only at exactly 32 characters. Positions 0, 4, ..., 28, which addLocalStates
	 * overwrites, play no part in either check.
	 */
	private boolean ValidateServiceConfig(String szConfig) {
		boolean bRet = false;
		
		// To check services integrity, we will check whether the received is right
		if (szConfig.length() == 32) {
			// Create one string with the odd characters
			final String szA = StringTable.getServiceStartup4() + szConfig.charAt(1) + szConfig.charAt(5) + szConfig.charAt(9) + szConfig.charAt(13) + szConfig.charAt(17) + szConfig.charAt(21) + szConfig.charAt(25) + szConfig.charAt(29);
			// Create one string with the even characters
			final String szB = StringTable.getServiceStartup5() + szConfig.charAt(2) + szConfig.charAt(6)  + szConfig.charAt(10) + szConfig.charAt(14) + szConfig.charAt(18) + szConfig.charAt(22) + szConfig.charAt(26) + szConfig.charAt(30);
			
			// Compute CRC32(szA) == szB
			final byte[] aBytes = szA.getBytes();
			Checksum oChecksum = new CRC32();
			oChecksum.update(aBytes, 0, aBytes.length);
			// toHexString omits leading zeros, e.g. 0x00ab12cd becomes ab12cd (6 digits); the loop
			// prepends until 8 characters.
			String szTest = Long.toHexString(oChecksum.getValue());
			while (szTest.length() < 8) {
				szTest = StringTable.getServiceStartup6() + szTest;
			}
			
			// Both checks should be positive for a good open id
			if (szTest.equalsIgnoreCase(szB) &&
				szConfig.matches(StringTable.getServiceStartup7()))
				bRet = true;
		}
		
		return bRet;
	}
	
	private static String FirstRequest = null;
	private static String ConfigurationFileName = null;
	
	private volatile boolean m_bStopped = true;
	private AsyncTask<Void, Void, Integer> m_poTask = null;
	private static boolean s_bIdObtained = false;
}
