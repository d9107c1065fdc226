/*
 * Downloads one or more asset archives over HTTP into an installation directory, extracts them
 * there, and exposes phase, percent progress and result for a DownloadTask to poll.
 * DownloadAndUnzipAssets drives the flow: downloadFromUrl learns each archive's size and
 * timestamp, compares it with a small per-archive info file, resumes or restarts each transfer,
 * and queues each finished file into m_poAssetsInstallPackage. unzip then extracts the queued
 * archives, and the archives and info files are deleted. OverwriteDataFiles reuses unzip for a
 * bundled internal asset. Both paths call m_poOwnerTask.isCancelled(), so SetOwner must be called
 * before either.
 */
package com.tencent.tmgp.QuestRush.assetsDownloader;

import android.content.OperationApplicationException;
import android.util.Log;

import com.tencent.tmgp.QuestRush.Main;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetsDownloader
{
	/**
	 * Reads fill this buffer, and it is written out once more than 20 KiB has built up, so each
	 * read still has at least 12 KiB of room.
	 */
	protected static final int BUFFER_SIZE               = 32 * 1024;

	/**
	 * Shared by all instances: when set, the next downloader built with the three-argument
	 * constructor wipes the installation directory, then clears the flag.
	 */
	private static boolean s_bDeletePreviousAssets = false;
	private static String BASE_ASSETS_PREFIX = "";

	private String m_szInstallationPath = null;
	private AssetsInstallPackage m_poAssetsInstallPackage = null;
	/**
	 * Set per transferred file to the response length plus the resume offset; a value of zero
	 * aborts that download.
	 */
	private long m_iArchiveSize = 0;
	/**
	 * Whole-number percent for the current phase, reset to 0 on every failure path and at the
	 * start of unzip.
	 */
	private int m_iProgress = 0;
	private EDT_Phase m_ePhase = EDT_Phase.DT_NONE;
	private EDT_Result m_eResult = EDT_Result.DT_NONE;
	private DownloadTask m_poOwnerTask = null;
	/**
	 * Becomes null after a successful multi-archive install or after cleanup in unzip's generic
	 * failure handler.
	 */
	private AssetsDownloadPackage m_poAssetsDownloadPackage = null;
	private Main.EDT_AssetsGraphicType m_eAssetsGraphicType;

	public enum EDT_Phase
	{
		DT_DOWNLOAD,
		DT_UNZIP,
		DT_NONE
	}

	public enum EDT_Result
	{
		DT_NONE,
		DT_OK,
		DT_NETWORK_ERROR,
		DT_STORAGE_ERROR
	}

	/**
	 * Leaves the download package and graphic type unset, which suits OverwriteDataFiles because
	 * that path never reads the download package.
	 */
	public AssetsDownloader(String i_szBaseInstallationPath)
	{
		m_szInstallationPath = i_szBaseInstallationPath;
		m_poAssetsInstallPackage = new AssetsInstallPackage();
	}

	public AssetsDownloader(String i_szBaseInstallationPath, AssetsDownloadPackage i_poAssetsDownloadPackage, Main.EDT_AssetsGraphicType i_eAssetsGraphicType)
	{
		m_szInstallationPath        = i_szBaseInstallationPath;
		m_poAssetsDownloadPackage   = i_poAssetsDownloadPackage;
		m_poAssetsInstallPackage    = new AssetsInstallPackage();
		m_eAssetsGraphicType		= i_eAssetsGraphicType;

		// Delete assets and zip files
		if(s_bDeletePreviousAssets)
		{
			deleteAssetsAndZipFiles();
			s_bDeletePreviousAssets = false;
		}
	}

	public int GetProgress(){ return m_iProgress; }
	public EDT_Phase GetCurrentPhase() { return m_ePhase; }
	public EDT_Result GetResult(){ return m_eResult; }
	protected static void enablePreviousAssetsDeletion(){ s_bDeletePreviousAssets = true; }
	public void SetOwner(DownloadTask i_poOwnerTask){ m_poOwnerTask = i_poOwnerTask; }

	public void DownloadAndUnzipAssets( DownloadTask i_poDownloadTask )
    {
		// Reset download result and start the downloading phase
		m_eResult = EDT_Result.DT_NONE;


        if( downloadFromUrl(m_poAssetsDownloadPackage, i_poDownloadTask) )
        {
			boolean bNeedUnzip;
			// Only a package with more than one archive is extracted here; with a single archive
			// the download alone counts as success.
			bNeedUnzip = m_poAssetsDownloadPackage.getSize()>1;
			if( bNeedUnzip )
			{
                if( unzip(m_poAssetsInstallPackage, i_poDownloadTask, true) )
                {
					// Delete Zip File
					for( int iIndex = 0; iIndex < m_poAssetsDownloadPackage.getSize(); ++ iIndex )
					{
						DownloadAssetsInfo poDownloadAssetInfo = m_poAssetsDownloadPackage.getDownloadAssetInfo( iIndex );
						String szDestinationFileWithPath = m_szInstallationPath + "/" + poDownloadAssetInfo.getFileNameDest();
                        String szZipInfoFileWithPath = m_szInstallationPath + "/" + poDownloadAssetInfo.getZipInfoFileName();
						deleteFile( szDestinationFileWithPath );
                        deleteFile(szZipInfoFileWithPath);
					}

					// Clearing and dropping the package prevents reuse by later calls; another
					// DownloadAndUnzipAssets on this instance would have no package to read.
					m_poAssetsDownloadPackage.clearAll();
					m_poAssetsDownloadPackage = null;


					// All OK
					m_eResult = EDT_Result.DT_OK;
					m_ePhase = EDT_Phase.DT_NONE;
					Main.setGameCanExit( false );
				}
			}
			else
			{
				// All OK
				m_eResult = EDT_Result.DT_OK;
				m_ePhase = EDT_Phase.DT_NONE;
				Main.setGameCanExit( false );
			}
		}
	}

	/**
	 * Appends the bundled data entry to the install package and extracts everything queued there,
	 * passing false so unzip writes no check file and does not read the download package.
	 */
	public void OverwriteDataFiles( DownloadTask i_poDownloadTask )
	{
		m_poAssetsInstallPackage.addAssetInfo(m_szInstallationPath, BASE_ASSETS_PREFIX + "DataFiles.mp3", Main.EDT_AssetsType.DT_INTERNAL_ASSETS);
		if(unzip(m_poAssetsInstallPackage, i_poDownloadTask, false) )
		{
			m_eResult = EDT_Result.DT_OK;
			m_ePhase = EDT_Phase.DT_NONE;
		}
	}

    /**
     * Returns true if any archive's stored timestamp differs from the server's or cannot be read;
     * outside the distribution PHP mode it always returns true.
     */
    private boolean isOutOfDate(AssetsDownloadPackage i_poAssetsDownloadPackage)
    {
        boolean result = true;

        if( Main.USE_PHP_ON_DISTRIBUTION && Main.nativeCppTargetIsDistribution() )
        {
            // PHP
            for (int iIndex  = 0;  iIndex < i_poAssetsDownloadPackage.getSize(); ++iIndex)
            {
                DownloadAssetsInfo poDownloadAssetsInfo = i_poAssetsDownloadPackage.getDownloadAssetInfo( iIndex );
                try
                {

                    FileInputStream poFileInputStream = new FileInputStream (m_szInstallationPath + "/" + poDownloadAssetsInfo.getZipInfoFileName());
                    if( poFileInputStream != null )
                    {
                        DataInputStream poDataStream = new DataInputStream (poFileInputStream);
                        // The info file begins with the timestamp written by downloadFromUrl,
                        // followed by the byte size.
                        long iOldTimeStamp = poDataStream.readLong();

                        poDataStream.close();
                        if (iOldTimeStamp != poDownloadAssetsInfo.getTimestamp())
                            return true;
                    }

                }
                catch( IOException e )
                {
                   // A missing or short info file makes the whole package count as out of date.
                   return true;
                }

            }

            return false;

        }

        return result;
    }
	/**
	 * Fills in each archive's size, start offset and (in distribution mode) timestamp, refreshes
	 * info files if out of date, downloads or resumes each archive, and queues it for extraction;
	 * returns false with a result code on any failure.
	 */
	private boolean downloadFromUrl( AssetsDownloadPackage i_poAssetsDownloadPackage, DownloadTask i_poStatusReceiver )
    {
		m_ePhase = EDT_Phase.DT_DOWNLOAD;

		try
		{
			long lTotalBytes = 0L;


			// Distribution mode fetches every size and timestamp in one request, naming archives
			// as pack0, pack1, and so on in the query.
			if( Main.USE_PHP_ON_DISTRIBUTION && Main.nativeCppTargetIsDistribution() )
			{
				// GET FILE SIZE (in bytes)
				String szRemoteTimeStampListUrl = Main.composeProductionUrl( Main.nativeGetGameName(), "downloadSizeList" );

				for(int iIndex = 0; iIndex < i_poAssetsDownloadPackage.getSize(); ++ iIndex )
				{
					DownloadAssetsInfo poDownloadAssetInfo = i_poAssetsDownloadPackage.getDownloadAssetInfo( iIndex );
					String szTimeStampPack = poDownloadAssetInfo.getFileNameDest();
					szRemoteTimeStampListUrl += "&pack" + iIndex + "=" + URLEncoder.encode( szTimeStampPack );
				}

				HttpURLConnection oUrlConnection = (HttpURLConnection)(new URL(szRemoteTimeStampListUrl)).openConnection();
				oUrlConnection.setConnectTimeout( Main.SERVER_TIMESTAMP_CONNECTION_TIMEOUT );
				oUrlConnection.setReadTimeout( Main.SERVER_TIMESTAMP_READ_TIMEOUT );
				DataInputStream dataStream = new DataInputStream(oUrlConnection.getInputStream());

				for( int iIndex = 0; iIndex < i_poAssetsDownloadPackage.getSize(); ++ iIndex )
				{
					DownloadAssetsInfo poDownloadAssetInfo = i_poAssetsDownloadPackage.getDownloadAssetInfo( iIndex );
					// Offsets accumulate so overall progress spans all archives: sizes 300 and 700
					// give offsets 0 and 300 and a total of 1000.
					poDownloadAssetInfo.setStartOffset( lTotalBytes );

					// File Size
					long lByteSize = Long.parseLong( dataStream.readLine() );
					poDownloadAssetInfo.setByteSize( lByteSize );
					lTotalBytes += lByteSize;

					// timestamp
					long lTimeStamp = Long.parseLong( dataStream.readLine() );
					poDownloadAssetInfo.setTimestamp( lTimeStamp );
				}

				dataStream.close();
			}

			else
			{
				// Outside distribution mode each archive's source URL is opened once just to read
				// its length, and no timestamps are fetched here.
				Main.updateRemoteTimeStamp();

				for( int iIndex = 0; iIndex < i_poAssetsDownloadPackage.getSize(); ++ iIndex )
				{
					 DownloadAssetsInfo poDownloadAssetInfo = i_poAssetsDownloadPackage.getDownloadAssetInfo( iIndex );
					poDownloadAssetInfo.setStartOffset( lTotalBytes );

					// GET FILE SIZE (in bytes)
					HttpURLConnection oUrlConnection = (HttpURLConnection) new URL(poDownloadAssetInfo.getUrlSrc()).openConnection();
					oUrlConnection.setConnectTimeout( Main.SERVER_CONNECTION_TIMEOUT );
					oUrlConnection.setReadTimeout( Main.SERVER_READ_TIMEOUT );
					// Opening the input stream forces the request so getContentLength reflects the
					// actual response.
					oUrlConnection.getInputStream();

					long lByteSize = oUrlConnection.getContentLength();
					poDownloadAssetInfo.setByteSize( lByteSize );
					lTotalBytes += lByteSize;
				}
			}

			i_poAssetsDownloadPackage.setTotalBytes( lTotalBytes );


            // With a single archive every file is saved under this fixed name; with several, each
            // uses its own destination name.
            String szFileName = "Data.zip";

			// When stale, each archive file is deleted and its info file rewritten with the new
			// timestamp and size, so the resume check below compares against the fresh size.
			if( isOutOfDate(i_poAssetsDownloadPackage) )
			{
				// Delete Zip Data
				for( int iIndex = 0; iIndex < m_poAssetsDownloadPackage.getSize(); ++ iIndex )
				{
					DownloadAssetsInfo poDownloadAssetInfo = m_poAssetsDownloadPackage.getDownloadAssetInfo( iIndex );

					if (i_poAssetsDownloadPackage.getSize()>1)
						szFileName = poDownloadAssetInfo.getFileNameDest();

					Log.v("com.tencent.tmgp", "szFileName = " + szFileName + "\tIntallationPath = " + this.m_szInstallationPath);
					Log.v("com.tencent.tmgp", "oldFileName = " + poDownloadAssetInfo.getFileNameDest() );
					deleteFile( m_szInstallationPath + "/" + szFileName );

					// Update Timestamp ZIP file and file size (Byte)
					FileOutputStream poInfoFile = new FileOutputStream (m_szInstallationPath + "/" + poDownloadAssetInfo.getZipInfoFileName());
					DataOutputStream poDataStream = new DataOutputStream (poInfoFile);
					poDataStream.writeLong( poDownloadAssetInfo.getTimestamp() ); // writeLong Timestamp on the file
					poDataStream.writeLong( poDownloadAssetInfo.getByteSize() );  // writeLong file size  on the file
					poDataStream.close();
				}
			}


			// Start Downloading Assets
			for(int iIndex = 0; iIndex < i_poAssetsDownloadPackage.getSize(); ++ iIndex )
			{
				DownloadAssetsInfo poDownloadAssetsInfo = i_poAssetsDownloadPackage.getDownloadAssetInfo( iIndex );

				long lDownloadStartFrom = 0L;
				if (i_poAssetsDownloadPackage.getSize() > 1)
					szFileName = poDownloadAssetsInfo.getFileNameDest();

				String szDestinationFileWithPath =  m_szInstallationPath + "/" + szFileName;
				File poFile = new File (szDestinationFileWithPath);

				if( Main.USE_PHP_ON_DISTRIBUTION && Main.nativeCppTargetIsDistribution() )
				{

					if( poFile != null )
					{
						try
						{
							// Resuming applies only in distribution mode: a non-empty partial file
							// is either complete (skipped) or continued from its current length.
							lDownloadStartFrom = poFile.length();
							if( 0 != lDownloadStartFrom )
							{
								FileInputStream poFileInputStream = new FileInputStream (m_szInstallationPath + "/" + poDownloadAssetsInfo.getZipInfoFileName());
								if( poFileInputStream != null )
								{
									// check the expected size and real size of the zip file
									DataInputStream poDataStream = new DataInputStream (poFileInputStream);
									poDataStream.readLong();
									// Skips the timestamp and reads the expected byte size, the
									// second long in the info file.
									long lOldFileSize = poDataStream.readLong();
									poDataStream.close();
									// A file already at its expected size is queued for extraction
									// without downloading again.
									if (lDownloadStartFrom == lOldFileSize)
									{
										// We will proceed to unzip the file
										m_poAssetsInstallPackage.addAssetInfo( m_szInstallationPath, szDestinationFileWithPath, Main.EDT_AssetsType.DT_DOWNLOADED_ASSETS );
										continue;
									}
								}
								else
								{
									//if ZipInfoFile doesn't found we will download from the very beginning
									lDownloadStartFrom = 0L;
								}
							}
						}
						catch( IOException e )
						{
							// Starting from zero
							lDownloadStartFrom = 0L;
						}
					}

				}


				URL poUrl;
				FileOutputStream poFileOutputStream;

				// A fresh download deletes any leftover file first; a resume appends to it
				// instead.
				if( 0L == lDownloadStartFrom )
				{
					deleteFile( szDestinationFileWithPath );

					poUrl = new URL(poDownloadAssetsInfo.getUrlSrc());
					poFileOutputStream = new FileOutputStream(poFile);
				}
				else
				{
					// The resume offset is passed to the server as a from parameter appended to
					// the source URL.
					poUrl = new URL( poDownloadAssetsInfo.getUrlSrc() + "&from=" + lDownloadStartFrom );
					poFileOutputStream = new FileOutputStream(poFile, true);
				}


				// Start connecting
				long iDataTransferred = 0L;
				HttpURLConnection oUrlConnection = (HttpURLConnection)(poUrl).openConnection();
				oUrlConnection.setConnectTimeout( Main.SERVER_CONNECTION_TIMEOUT );
				oUrlConnection.setReadTimeout( Main.SERVER_READ_TIMEOUT );

				InputStream poBufferedInputStream = oUrlConnection.getInputStream();
				// The response length covers only the remaining bytes, so the offset is added back
				// to get the full archive size.
				m_iArchiveSize = oUrlConnection.getContentLength() + lDownloadStartFrom;

				if( 0 == m_iArchiveSize )
                {
					throw new OperationApplicationException("Unable to get file size");
                }


				// Read all bytes
                byte[] poByteArrayBuffer = new byte[ BUFFER_SIZE ];
                int iCurrent = 0, iBufferData = 0;

                while( iCurrent != -1 )
                {
                	// Cancellation is checked before every read and surfaces as a network error
                	// through the outer handler.
                	if( m_poOwnerTask.isCancelled() )
                		throw new OperationApplicationException("Operation canceled");

                    iCurrent = poBufferedInputStream.read( poByteArrayBuffer, iBufferData, BUFFER_SIZE - iBufferData );
                    if( iCurrent > 0 )
                    {
                    	iBufferData += iCurrent;
                    	// Writing in chunks above 20 KiB reduces write calls and progress updates
                    	// compared with writing every read.
                    	if( iBufferData > (20 * 1024) )
						{
							try
							{
								poFileOutputStream.write(poByteArrayBuffer, 0, iBufferData);
								iDataTransferred += iBufferData;

								iBufferData = 0;
							}
							catch( IOException e )
							{
								// A failed write is reported as a storage error, unlike connection
								// failures, which become network errors.
								m_iProgress = 0;
								m_eResult = EDT_Result.DT_STORAGE_ERROR;
								m_ePhase = EDT_Phase.DT_NONE;
								i_poAssetsDownloadPackage.setTotalBytes(0);
								return false;
							}

							// Update progress
							int iPreviousValue = m_iProgress;
							// Percent of all archives: with 5,000,000 total bytes the divisor is
							// 50,000, so offset 1,000,000 plus 500,000 written plus 0 resumed
							// gives 30.
							m_iProgress = (int)((poDownloadAssetsInfo.getStartOffset() + iDataTransferred + lDownloadStartFrom)/(i_poAssetsDownloadPackage.getTotalBytes()/100));

							if( iPreviousValue != m_iProgress )
							{
								// Send download status update
								i_poStatusReceiver.updateDownloadStatus();
							}
						}
                    }
                    else if( iBufferData > 0 )
                    {
						try
						{
							poFileOutputStream.write(poByteArrayBuffer, 0, iBufferData);
							iDataTransferred += iBufferData;

							int iPreviousValue = m_iProgress;
							m_iProgress = (int)((poDownloadAssetsInfo.getStartOffset() + iDataTransferred + lDownloadStartFrom)/(i_poAssetsDownloadPackage.getTotalBytes()/100));

							if( iPreviousValue != m_iProgress )
							{
								// Send download status update
								i_poStatusReceiver.updateDownloadStatus();
							}
						}
						catch( IOException e )
						{
							m_iProgress = 0;
							m_eResult = EDT_Result.DT_STORAGE_ERROR;
							m_ePhase = EDT_Phase.DT_NONE;
							i_poAssetsDownloadPackage.setTotalBytes(0);
							return false;
						}
                    }
                }

				poFileOutputStream.close();
				// Each completed archive is added to the install package that unzip later walks.
				m_poAssetsInstallPackage.addAssetInfo( m_szInstallationPath, szDestinationFileWithPath, Main.EDT_AssetsType.DT_DOWNLOADED_ASSETS );
			}

			// For a single archive the check file is written here, because DownloadAndUnzipAssets
			// does not extract it.
			if (1 == i_poAssetsDownloadPackage.getSize())
			{
				// Store downloading date information
				Calendar poCalendar = new GregorianCalendar();

				int   iWeekOfYear           = poCalendar.get ( Calendar.WEEK_OF_YEAR );
				int   iYear			        = poCalendar.get ( Calendar.YEAR );
				int   iApplicationVersion   = Main.getInstance().getPackageManager().getPackageInfo( Main.getInstance().getPackageName(), 0 ).versionCode;
				int   iDayOfWeek            = poCalendar. get ( Calendar.DAY_OF_WEEK );

				FileOutputStream poFileOutputStream = new FileOutputStream( m_szInstallationPath + "/" + Main.CHECK_FILENAME );
				DataOutputStream poDataStream = new DataOutputStream(poFileOutputStream);

				// Check file layout: week of year, year, app version code and day of week as ints,
				// then the device id CRC as a UTF string.
				poDataStream.writeInt( iWeekOfYear );
				poDataStream.writeInt( iYear );
				poDataStream.writeInt( iApplicationVersion );
				poDataStream.writeInt( iDayOfWeek );
				poDataStream.writeUTF( Main.getDeviceIdCRC() );

				poDataStream.close();
			}

			return true;
		}

 		catch ( OperationApplicationException | IOException | NumberFormatException e)
		{
			m_iProgress = 0;
			m_eResult = EDT_Result.DT_NETWORK_ERROR;
			m_ePhase = EDT_Phase.DT_NONE;
			i_poAssetsDownloadPackage.setTotalBytes( 0 );
		}

        catch ( Exception e )
        {
            m_iProgress = 0;
            m_eResult = EDT_Result.DT_NETWORK_ERROR;
            m_ePhase = EDT_Phase.DT_NONE;
            i_poAssetsDownloadPackage.setTotalBytes( 0 );
        }

		return false;
	}

	/**
	 * Extracts every queued archive into its installation path and returns true on success; when
	 * i_bWriteTimeStamp is set it also writes the check file and requires
	 * m_poAssetsDownloadPackage to be non-null.
	 */
	private boolean unzip( AssetsInstallPackage i_poAssetsInstallPackage, DownloadTask i_poStatusReceiver, boolean i_bWriteTimeStamp )
	{
		m_ePhase = EDT_Phase.DT_UNZIP;
		m_iProgress = 0;
		int iPreviousValue;

		// The receiver is told at once so it can show the unzip phase before the first entry
		// finishes.
		i_poStatusReceiver.updateDownloadStatus();


		try
        {
			// Progress is based on compressed sizes: remaining bytes start at the package total
			// and drop by each entry's compressed size.
			long lRemainingBytes = i_poAssetsInstallPackage.getTotalBytes();
			for( int iCurrentAsset = 0;  iCurrentAsset < i_poAssetsInstallPackage.getSize(); ++ iCurrentAsset )
	        {
				AssetsInfo poAssetsInfo = i_poAssetsInstallPackage.getAssetInfo( iCurrentAsset );
		        ZipInputStream poZipInputStream = poAssetsInfo.open();

				if( null == poZipInputStream )
				{
					// An archive that cannot be opened returns false without setting a result, so
					// the result stays as it was.
					return false;
				}

		        for( ZipEntry poZipEntry = poZipInputStream.getNextEntry();
		        				poZipEntry != null;
		        				poZipEntry = poZipInputStream.getNextEntry() )
		        {
					if( m_poOwnerTask.isCancelled() )
						throw new OperationApplicationException("Unzip Canceled");

		            // Directory entries only create folders; files are written under the same
		            // installation path.
		            if( poZipEntry.isDirectory() )
		            {
		            	_dirChecker( poAssetsInfo.getInstallationPath(), poZipEntry.getName() );
		            	continue;
		            }


		            // Read all bytes
		            byte[] poByteArrayBuffer = new byte[ BUFFER_SIZE ];
		            String szName = poZipEntry.getName();

		            File poEntryFile = new File( poAssetsInfo.getInstallationPath() + "/" + szName );
		            // Reject entries that would be written outside the installation path
		            if( !poEntryFile.getCanonicalPath().startsWith( new File( poAssetsInfo.getInstallationPath() ).getCanonicalPath() + File.separator ) )
		            	throw new IOException("Invalid zip entry: " + szName);

		            FileOutputStream poFileOutputStream = new FileOutputStream( poEntryFile );

		            int iCurrent = 0, iBufferData = 0;
		            while( iCurrent != -1 )
		            {
		                // Same buffering as the download loop: flush above 20 KiB, then flush the
		                // rest at end of entry.
		                iCurrent = poZipInputStream.read( poByteArrayBuffer, iBufferData, BUFFER_SIZE - iBufferData );
		                if( iCurrent > 0 )
		                {
		                	iBufferData += iCurrent;
		                	if( iBufferData > (20 * 1024) )
		                	{
		                		poFileOutputStream.write( poByteArrayBuffer, 0, iBufferData );
		                		iBufferData = 0;
		                	}
		                }
		                else if( iBufferData > 0 )
		                {
		                	poFileOutputStream.write( poByteArrayBuffer, 0, iBufferData );
		                }
		            }


		            // Update progress
		            iPreviousValue = m_iProgress;

		            lRemainingBytes -= poZipEntry.getCompressedSize();
		            // With 1,000,000 total compressed bytes the divisor is 10,000, so 750,000
		            // remaining gives 100 minus 75, or 25 percent.
		            m_iProgress = (int)(100L - lRemainingBytes/(i_poAssetsInstallPackage.getTotalBytes()/100));


					if( iPreviousValue != m_iProgress )
	    			{
						// Send download status update
	    				i_poStatusReceiver.updateDownloadStatus();
	    			}

		            // The entry and its output file are closed before the next getNextEntry.
		            poZipInputStream.closeEntry();
		            poFileOutputStream.close();
		        }

		        poAssetsInfo.close( poZipInputStream );

			}


			if (true == i_bWriteTimeStamp)
			{
				// Get max timeStamp from assets downloaded
				long timeStamp = 0;
				// Finds the newest timestamp among the downloaded archives; the check file below
				// records only the date fields, version and device id.
				for( int iIndex = 0; iIndex < m_poAssetsDownloadPackage.getSize(); ++ iIndex )
				{
					DownloadAssetsInfo poDownloadAssetInfo = m_poAssetsDownloadPackage.getDownloadAssetInfo( iIndex );
					long timeStampCurrent = poDownloadAssetInfo.getTimestamp();
					if (timeStamp < timeStampCurrent)
					{
						timeStamp = timeStampCurrent;
					}
				}

				// Store downloading date information
				Calendar poCalendar = new GregorianCalendar();

				int   iWeekOfYear           = poCalendar.get ( Calendar.WEEK_OF_YEAR );
				int   iYear			        = poCalendar.get ( Calendar.YEAR );
				int   iApplicationVersion   = Main.getInstance().getPackageManager().getPackageInfo( Main.getInstance().getPackageName(), 0 ).versionCode;
				int   iDayOfWeek            = poCalendar. get ( Calendar.DAY_OF_WEEK );

				// The check file goes into the first queued asset's installation path, so at least
				// one asset must be queued.
				FileOutputStream poFileOutputStream = new FileOutputStream( i_poAssetsInstallPackage.getAssetInfo(0).getInstallationPath() + "/" + Main.CHECK_FILENAME );
				DataOutputStream poDataStream = new DataOutputStream(poFileOutputStream);

				poDataStream.writeInt( iWeekOfYear );
				poDataStream.writeInt( iYear );
				poDataStream.writeInt( iApplicationVersion );
				poDataStream.writeInt( iDayOfWeek );
				poDataStream.writeUTF( Main.getDeviceIdCRC() );

				poDataStream.close();
			}

			return true;
   		}
		catch( OperationApplicationException e )
		{
			m_iProgress = 0;
			m_ePhase = EDT_Phase.DT_NONE;
			m_eResult = EDT_Result.DT_STORAGE_ERROR;
		}

       catch ( Exception e )
        {
            deleteAssets();

            if( m_poAssetsDownloadPackage!= null )
            {
                for (int iIndex = 0; iIndex < m_poAssetsDownloadPackage.getSize(); ++iIndex)
                {
                    DownloadAssetsInfo poDownloadAssetInfo = m_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex);
                    String szDestinationFileWithPath = m_szInstallationPath + "/" + poDownloadAssetInfo.getFileNameDest();
                    deleteFile(szDestinationFileWithPath);
                    deleteFile(m_szInstallationPath + "/" + poDownloadAssetInfo.getZipInfoFileName());
                }

                m_poAssetsDownloadPackage.clearAll();
                m_poAssetsDownloadPackage = null;
            }
            m_iProgress = 0;
            m_ePhase = EDT_Phase.DT_NONE;
            m_eResult = EDT_Result.DT_STORAGE_ERROR;
        }

		return false;
	}

  /**
   * Creates the directory for a zip directory entry, including missing parents, if it does not
   * already exist.
   */
  private void _dirChecker(String i_szInstallationPath, String dir)
  {
    File f = new File(i_szInstallationPath + "/" + dir);

    if(!f.isDirectory())
    {
      f.mkdirs();
    }
  }

    /**
     * Removes the file if present; a missing file is not an error.
     */
    public static void deleteFile( String i_szZipFileName )
    {
        File poFile = new File( i_szZipFileName );
        if( poFile.exists() )
        {
        	poFile.delete();
        }
    }

    /**
     * Deletes every entry in the installation directory except the current package's archives and
     * info files, so a partial download survives.
     */
    private void deleteAssets()
    {
		File poFile = new File( m_szInstallationPath );
		if( poFile.exists() )
		{
			String[] children = poFile.list();

			for (int i = 0; i < children.length; i++)
			{
				boolean bDoNotDelete = false;

				if( m_poAssetsDownloadPackage!= null )
				{
					for (int iIndex = 0; iIndex < m_poAssetsDownloadPackage.getSize(); ++iIndex)
					{
						DownloadAssetsInfo poDownloadAssetInfo = m_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex);

						String szDestinationFileWithPath = m_szInstallationPath + "/" + poDownloadAssetInfo.getFileNameDest();
						String szZipInfoFileWithPath = m_szInstallationPath + "/" + poDownloadAssetInfo.getZipInfoFileName();

						// An entry is kept when its name ends the full path of any archive or info
						// file in the package.
						bDoNotDelete |= szDestinationFileWithPath.endsWith(children[i]);
						bDoNotDelete |= szZipInfoFileWithPath.endsWith(children[i]);
					}
				}

				if( !bDoNotDelete )
				{
					// Recursive delete
					 File poChildFile = new File(poFile, children[i]);
					 deleteRecursive(poChildFile);
				}

			}

		}


	}

    /**
     * Deletes a directory's children depth-first before the directory itself, since a non-empty
     * directory cannot be deleted.
     */
    private void deleteRecursive( File i_poDir )
    {
        if( i_poDir.isDirectory() )
        {
            String[] children = i_poDir.list();
            for( int i = 0; i < children.length; i++ )
            {
                File poChildFile = new File( i_poDir, children[i] );
                deleteRecursive(poChildFile);
            }
        }
    	i_poDir.delete();
    }

    /**
     * Wipes everything in the installation directory, including the archives and info files that
     * deleteAssets keeps, so the next download starts fresh.
     */
    private void deleteAssetsAndZipFiles()
    {
		deleteAssets();

		// Delete Zip File
		for( int iIndex = 0; iIndex < m_poAssetsDownloadPackage.getSize(); ++ iIndex )
		{
			DownloadAssetsInfo poDownloadAssetInfo = m_poAssetsDownloadPackage.getDownloadAssetInfo( iIndex );

   			String szDestinationFileWithPath	= m_szInstallationPath + "/" + poDownloadAssetInfo.getFileNameDest();
   			String szZipInfoFileWithPath 		= m_szInstallationPath + "/" + poDownloadAssetInfo.getZipInfoFileName();

   			deleteFile( szDestinationFileWithPath );
   			deleteFile( szZipInfoFileWithPath );
		}
	}

}
