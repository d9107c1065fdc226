/*
 * Hosts a game whose engine lives in native code, and prepares everything it needs before that
 * engine starts. onCreate registers the screen receiver, gets the sensor manager, creates the wake
 * lock and passes the device-ID CRC to native code. onResume then waits for the glCaps activity to
 * finish, and for the custom installer it runs manageAssets in the background to pick one of three
 * outcomes: start the game, download an asset pack, or reattach to a running download. Once the
 * assets are ready, the login layout is shown if MSDKWrapper needs a login; otherwise initGame
 * builds the GL view, the players and billing. Native code reaches files through readFile, and
 * other helpers through the static s_poGame, so every static helper requires onCreate to have run.
 */
package com.tencent.tmgp.QuestRush;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.tencent.tmgp.QuestRush.assetsDownloader.AssetsDownloadPackage;
import com.tencent.tmgp.QuestRush.assetsDownloader.AssetsDownloader;
import com.tencent.tmgp.QuestRush.assetsDownloader.DownloadAssetsInfo;
import com.tencent.tmgp.QuestRush.assetsDownloader.DownloadTask;
import com.tencent.tmgp.QuestRush.services.GoogleInAppBilling;
import com.tencent.tmgp.QuestRush.services.InAppBillingInterface;
import com.tencent.tmgp.QuestRush.services.MidasInAppBilling;
import com.tencent.tmgp.QuestRush.services.MusicPlayer;
import com.tencent.tmgp.QuestRush.services.VideoPlayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.IntBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class Main extends Activity implements SensorEventListener, SurfaceHolder.Callback, IDownloaderClient, MSDKWrapper.MSDKWrapperCallback
{
	/**
	 * The current game activity. onCreate sets it only for an instance that MSDKWrapper accepts.
	 * Static helpers such as readFile, getDeviceIdCRC, composeProductionUrl and the player getters
	 * dereference it without a null check.
	 */
	static protected Main s_poGame = null;
	
	/**
	 * Loads both native libraries, in this order, when the class is first loaded. A failure is
	 * only logged, so any later call to a native method on this class would then throw
	 * UnsatisfiedLinkError.
	 */
	static
	{
		try
		{
			System.loadLibrary("OpenAL_Android");
			System.loadLibrary("Main");
		}
		catch( Error e )
		{
			Log.e("Error", e.getMessage());
		}
	}
	
	public enum EDT_InstallerType { eIT_Google, eIT_CustomFTP };
	/**
	 * Fixed to the custom installer. Because of this, the expansion-file branches in onCreate,
	 * onStart, onResume and onStop are never taken, and the asset flow goes through resumeApp and
	 * manageAssets.
	 */
	public final static EDT_InstallerType s_eInstallerType = EDT_InstallerType.eIT_CustomFTP;
	/**
	 * Used only when nativeCppTargetIsDistribution is true. When this flag is also true, pack URLs
	 * and timestamps come from composeProductionUrl and the server. When it is false, URLs use
	 * BASE_URL and every pack timestamp is set to 1.
	 */
	public static boolean USE_PHP_ON_DISTRIBUTION = false;
	protected boolean IsAlive() { return m_bAlive; }
	protected EDT_ActivityState GetActivityState() { return m_eActivityState; }
	public enum EDT_AssetsType { DT_INTERNAL_ASSETS, DT_DOWNLOADED_ASSETS, DT_NO_STORAGE_SELECTED };
	protected enum EDT_ActivityState { DT_PAUSE, DT_RESUME, DT_START, DT_STOP, DT_INVALID_STATE };
	
	private enum EDT_AssetsStatus { DT_ASSETS_INSTALLED, DT_ASSETS_NOT_INSTALLED };
	private enum EDT_AssetAction { DT_INIT_GAME, DT_DOWNLOAD_ASSET, DT_SHOW_UPDATE_DIALOG, DT_DO_NOTHING };
	/**
	 * Parsed as a float by getApplicationDataVersion and sent as the ver parameter in
	 * composeProductionUrl.
	 */
	private static final String       REMOTE_DATA_VERSION = "1.00";
	public static enum EDT_AssetsGraphicType { DT_HIGH_RES, DT_LOW_RES };
	private static final String       LOCAL_HOST = "http://192.168.1.18";
	/**
	 * Marker file in the downloaded-assets folder. It holds week of year, year, version code and
	 * day of week as four ints, then the device-ID CRC as a UTF string. The same name with ".awb"
	 * appended, found among the APK assets, marks the data as internal.
	 */
	public static final String CHECK_FILENAME = "downloaded.txt";
	/**
	 * Timeouts in milliseconds. The plain connection and read pair is used by debugRemoteLog; the
	 * timestamp pair is used by updateRemoteTimeStamp.
	 */
	public static final int SERVER_CONNECTION_TIMEOUT = 10000;
    	public static final int SERVER_READ_TIMEOUT = 30000;
	public static final int SERVER_TIMESTAMP_CONNECTION_TIMEOUT = 10000;
	public static final int SERVER_TIMESTAMP_READ_TIMEOUT = 10000;
	
	/**
	 * Prefix for pack URLs in distribution builds without the PHP endpoint. BASE_PATH is appended
	 * with a slash only when it is non-null and non-empty.
	 */
	private String BASE_URL = "http://cdn.example/apps/APP_ID/res/";
	private String BASE_PATH = "";
		
	/**
	 * A partial wake lock. The download task acquires it in onPreExecute and releases it in
	 * onPostExecute, so the CPU keeps running while a pack downloads.
	 */
	private PowerManager.WakeLock m_poWakeLock;

	// Owner del dialog di download: puo' essere un'activity diversa da quella corrente
	private static Main                      s_poDownloadDialogOwner = null;
	/**
	 * Static, so it outlives a recreated activity. A non-null value means a custom download is
	 * running. resumeApp and manageAssets then reattach to it rather than start a second one. It
	 * is cleared on success or when retry is pressed.
	 */
	private static DownloadTask              s_poDownloadTask        = null;
	/**
	 * manageAssets treats this exactly like s_poDownloadTask: while it is non-null, no new asset
	 * action is taken.
	 */
	private static DownloadTask              s_poOverwriteTask       = null;
	/**
	 * Packs to download. Created once per process in onCreate and filled by chooseRemoteDataPack
	 * only while it is empty, so repeated checks do not add the same pack twice.
	 */
	private static AssetsDownloadPackage     s_poAssetsDownloadPackage = null;
	
	/**
	 * Static flag initialised to true.
	 */
	static boolean isFirstTime = true;
	
	/**
	 * Set when the expansion download service starts and cleared on STATE_COMPLETED. While it is
	 * true, onResume shows the download layout instead of starting the game.
	 */
	private static boolean s_bDownloadingData = false;
	/**
	 * Set once the assets decision has been made, which stops onResume from rerunning the asset
	 * check or the expansion-file flow.
	 */
	private        boolean m_bAssetsManaged = false;
	/**
	 * Set at the end of initGame. Until then touch, key and accelerometer input is not passed to
	 * native code, and onResume keeps running its first-time setup.
	 */
	private        boolean m_bInit = false;
	
	/**
	 * Device-ID CRC read from the check file. checkAssetsStatusAndSetAssetsType compares it with
	 * getDeviceIdCRC to detect data copied from another device.
	 */
	private String m_szDeviceId = null;
	
	private SensorManager mSensorManager;
	private ScreenReceiver m_poScreenReceiver = null;
	private MusicPlayer m_oMusicPlayer = null;
	private VideoPlayer m_poVideoPlayer = null;
	private InAppBillingInterface m_poInAppBillingInterface = null;
	/**
	 * When true, the back key opens the exit dialog. executeDownload sets it, native code can
	 * change it through setGameCanExit, and it is kept across recreation through the saved bundle.
	 */
	private boolean m_bGameCanExit = false;
	private enum EDT_LayoutType 
	{ 
		DT_DOWNLOAD_LAYOUT, 
		DT_SPLASH_LAYOUT, 
		DT_MIDAS_LOGIN_LAYOUT,
		DT_GAME_LAYOUT, 
		DT_NO_LAYOUT };	
	/**
	 * Tracks which layout is on screen. initGame and surfaceCreated read it to avoid calling
	 * setContentView again when the game layout is already shown.
	 */
	private EDT_LayoutType m_eLayoutType = EDT_LayoutType.DT_NO_LAYOUT;
	private RelativeLayout m_poGameLayout = null;
	
	private CDT_ServiceStartup m_poServiceTask = null;
	/**
	 * Becomes true only once the assets are ready. OnMSDKLoginDone checks it, so a login that
	 * finishes earlier does not start the game before its data is installed.
	 */
	private boolean m_bReadyToShowLogin = false;
	/**
	 * True from the first onResume after glCaps is initialised (or on the manufacturer path) until
	 * onDestroy. Every path that calls initGame checks it first.
	 */
	private boolean m_bAlive = false;
	private boolean m_bPurchaseFlag = false;
	private EDT_ActivityState m_eActivityState = EDT_ActivityState.DT_INVALID_STATE;
	/**
	 * Time of the first expansion-download progress callback, used to advance iCurrentImage every
	 * 8 seconds.
	 */
	private long m_lDownloadTimeStart = 0;
	private String m_szDownloadedAssetsPath = null;
	/**
	 * Values from the check file. manageAssets resets them on each check, and they are filled
	 * again when a check file is read.
	 */
	private long   m_iDownloadedDataTimeStamp = 0;
	private int    m_iLastCheckWeekOfYear = -1;
	private int    m_iLastCheckYear = 0;
	private int    m_iLastVersionCode = 0;
	private int    m_iLastCheckDay = -1;
	/**
	 * Selects where readFile looks. Internal means APK assets with ".awb" names; downloaded means
	 * m_szDownloadedAssetsPath. With no storage selected, relative names are not found.
	 */
	private EDT_AssetsType       m_eAssetsType = EDT_AssetsType.DT_NO_STORAGE_SELECTED;
	private EDT_AssetsGraphicType m_eAssetsGraphicType = EDT_AssetsGraphicType.DT_LOW_RES;
	/**
	 * Non-null while an asset check is running. onResume starts resumeApp only when this is null,
	 * onStop cancels it, and onPostExecute clears it.
	 */
	private AsyncTask<Void, Void, Integer> m_poResumeTask;
	
	/**
	 * The raw identifier chosen by getDeviceIdCRC, cached for the life of the process. Only its
	 * CRC leaves that method.
	 */
	private static String            s_szDeviceID = null;
	/**
	 * Makes deleteAssets start its delete task at most once per process.
	 */
	private static boolean           s_bDeleteAssetsDone = false;
	
	public static Main getInstance() 
	{
		return s_poGame;
	}
	
	/**
	 * Expansion-file paths for the current version code; only the first entry is passed to native
	 * code.
	 */
	String[] m_aszExpansionFileName;
	
	public boolean IsActivityInBackground()
	{
		return m_eActivityState == EDT_ActivityState.DT_PAUSE || m_eActivityState == EDT_ActivityState.DT_STOP;
	}
	
	/**
	 * A second activity instance, as reported by MSDKWrapper, finishes at once without touching
	 * s_poGame, so the running instance stays in charge.
	 */
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if( MSDKWrapper.GetInstance().IsDifferentActivity(this) == true )
		{
			Log.d("Publisher", "Warning!Reduplicate game activity was detected.Activity will finish immediately.");
			finish();
		}
		else
		{
			// Must happen before getDeviceIdCRC runs below, because that method reaches the
			// context through getInstance.
			s_poGame = this;
			
			// On devices whose Build.MANUFACTURER equals the checked string, an alert is shown
			// whose only button exits the process. bKindle also allows saved state to be restored
			// here and lets onResume skip the glCaps check.
			boolean bKindle = false;
			if("Amazon".equals(Build.MANUFACTURER)) 
			{
				ShowKindleAlert();
				bKindle = true;
			}

			// Registers this activity with the wrapper and makes it the listener, so
			// OnMSDKLoginDone and OnNeedLogout reach this instance. onDestroy undoes this only for
			// the registered instance.
			MSDKWrapper.GetInstance().onCreate(this);
			MSDKWrapper.GetInstance().m_listener = this;
			
			// Registro il ricevitore screen off / user present
			IntentFilter poFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			poFilter.addAction(Intent.ACTION_USER_PRESENT);
			// Registered once per instance and unregistered in onDestroy.
			if (null == m_poScreenReceiver)
			{
				m_poScreenReceiver = new ScreenReceiver();
				registerReceiver(m_poScreenReceiver, poFilter);
			}
			
			mSensorManager =  (SensorManager)getSystemService(SENSOR_SERVICE);
			
			// Only the custom installer uses the pack list. It is static, so a recreated activity
			// keeps the packs already chosen.
			if(EDT_InstallerType.eIT_CustomFTP == s_eInstallerType && null == s_poAssetsDownloadPackage )
				s_poAssetsDownloadPackage = new AssetsDownloadPackage();
			
			PowerManager poPowerManager = (PowerManager)getSystemService(POWER_SERVICE);
			m_poWakeLock = poPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DoNotDimScreen");
			
			// Passed to native code before any asset check. The same CRC is later compared with
			// the check file and mixed into composeProductionUrl.
			String hexDeviceId = getDeviceIdCRC();
			nativeSetDeviceIDCRC(hexDeviceId);

			// Saved fields are read back only when a bundle exists and either glCaps restored its
			// own state or the manufacturer check matched. The keys match those written by
			// onSaveInstanceState.
			if(( glCaps.restoreFromBundle(savedInstanceState) || bKindle ) &&  null != savedInstanceState )
			{
				m_eAssetsType         = EDT_AssetsType.valueOf( savedInstanceState.getString("Main::m_eAssetsType") );
				m_szDownloadedAssetsPath = savedInstanceState.getString("Main::m_szDownloadedAssetsPath");
				m_bGameCanExit        = savedInstanceState.getBoolean("Main::m_bGameCanExit");
			}
			
			if(EDT_InstallerType.eIT_Google == s_eInstallerType )
			{
				try 
				{
					Context appContext = getApplicationContext();
					// The same version code is passed as both the main and the patch version to
					// look up the expansion files.
					int versionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
					// Build the full path to the app's expansion files
					m_aszExpansionFileName = APKExpansionSupport.getAPKExpansionFiles(getApplicationContext(), versionCode, versionCode);
					// When an expansion file is present, its path goes straight to native code and
					// no download is needed.
					if( m_aszExpansionFileName.length > 0 )
					{
						Log.i("STUDIO", "expansion file name"+m_aszExpansionFileName[0]);
						nativeSetObbFileName(m_aszExpansionFileName[0]);
					}
					else
					{
						Log.i("STUDIO", "expansion pack not present");
						
						// Builds an intent that reopens this activity from the download
						// notification, copying the launch action and categories. CLEAR_TOP avoids
						// stacking a new instance.
						Intent launchIntent = getIntent();
						Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
						intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
						if (launchIntent.getCategories() != null) {
							for (String category : launchIntent.getCategories()) {
								intentToLaunchThisActivityFromNotification.addCategory(category);
							}
						}

						// Build PendingIntent used to open this activity from Notification
						PendingIntent pendingIntent = PendingIntent.getActivity(this,
								0, intentToLaunchThisActivityFromNotification,
								PendingIntent.FLAG_UPDATE_CURRENT);
						// Request to start the download
						int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
								pendingIntent, DownloaderGoogle.class);

						// When the library reports that a download is needed, the stub is created
						// here and connected in onStart. The download layout is shown with the
						// text for stage 0 and "0%".
						if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) 
						{
							mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DownloaderGoogle.class);
							s_bDownloadingData = true;
							setContentView(R.layout.main);
							Log.i("STUDIO", "DT_DOWNLOAD_LAYOUT called cause of startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED");
							m_eLayoutType = EDT_LayoutType.DT_DOWNLOAD_LAYOUT;
							String szStatusChar      = getString(R.string.downloading0);
							String szPercentageChar  = "0%";
							// Inizializzo i componenti del download
							ProgressBar poProgressBar = (ProgressBar)s_poGame.findViewById(R.id.progressBar);
							if(null != poProgressBar)
								poProgressBar.setProgress(0);
							TextView poStatusTextView = (TextView)s_poGame.findViewById(R.id.status);
							if(null != poStatusTextView)
								poStatusTextView.setText(szStatusChar);
							TextView poPercentageTextView = (TextView)s_poGame.findViewById(R.id.percentage);
							if(null != poPercentageTextView)
								poPercentageTextView.setText(szPercentageChar);
						} 
					}
				} catch (PackageManager.NameNotFoundException e) 
				{
				}
			}
		}
	}
	
	/**
	 * Forwards new intents to the wrapper, which may carry login results.
	 */
	protected void onNewIntent(Intent intent)
	{
		Log.d("Publisher", "onNewIntent");
		super.onNewIntent(intent);
		MSDKWrapper.GetInstance().onNewIntent(intent);
	}
	
	/**
	 * Connects the downloader stub so progress callbacks reach this activity; onStop disconnects
	 * it.
	 */
	protected void onStart()
	{
		m_eActivityState = EDT_ActivityState.DT_START;
		if(EDT_InstallerType.eIT_Google == s_eInstallerType && null != mDownloaderClientStub )
			mDownloaderClientStub.connect(this);
		super.onStart();
	}

   	/**
   	 * Marks the activity as paused, then stops the accelerometer, wrapper, GL view and music, and
   	 * tells native code last. Video is skipped rather than paused.
   	 */
   	@Override protected void onPause()
	{
   	
		m_eActivityState = EDT_ActivityState.DT_PAUSE;
 		super.onPause();
 		
		// per ascoltare l'accelerometro
		mSensorManager.unregisterListener(this);
		MSDKWrapper.GetInstance().onPause();
		if (mGLView != null)
			mGLView.onPause();
		if(null != m_oMusicPlayer )
			m_oMusicPlayer.pause();
		if(null != m_poVideoPlayer )
			m_poVideoPlayer.skip();
		nativeOnPause();
	}
   	
   	protected void onRestart()
   	{
   		super.onRestart();
		MSDKWrapper.GetInstance().onRestart();
   	}
	
    /**
     * Game work starts only after glCaps is initialised, or on the manufacturer path. Otherwise
     * the glCaps activity is launched, and when it returns, onResume runs again with its results.
     */
    protected void onResume()
    {
    	m_eActivityState = EDT_ActivityState.DT_RESUME;
    	super.onResume();
    	
	    boolean bKindle = false;
	    if("Amazon".equals(Build.MANUFACTURER))
	    {
		  ShowKindleAlert();
		  bKindle = true;
	    }
    	
    	if( bKindle || glCaps.IsInit())
    	{	    	
    		m_bAlive =true;
    		if (mGLView != null)
    		    mGLView.onResume();
    		if( null != m_oMusicPlayer )
    			m_oMusicPlayer.resume();
 	    	nativeOnResume();

 	    	// First-time setup repeats on each resume until initGame sets m_bInit;
 	    	// m_bAssetsManaged and m_poResumeTask prevent duplicate work meanwhile.
 	    	if(false == m_bInit )
	    	{
	 	    	if( EDT_InstallerType.eIT_Google == s_eInstallerType )
	 	    	{
					// Expansion-file path. While the download runs, the download layout is shown.
					// Otherwise the splash is shown, then the login screen or the game.
					if(false == m_bAssetsManaged && glCaps.IsInit())
					{
						if(s_bDownloadingData)
						{
							setContentView(R.layout.main);
							m_eLayoutType = EDT_LayoutType.DT_DOWNLOAD_LAYOUT;
							Log.i("STUDIO", "DT_DOWNLOAD_LAYOUT called inside if( EDT_InstallerType.eIT_Google == s_eInstallerType )");
						}
						else
						{
							showSplashScreen();
													
							m_bAssetsManaged = true;
							m_bReadyToShowLogin = true;
							if(MSDKWrapper.GetInstance().NeedLogin() == true)
							{
								showMidasLogin();
							}
							else
							{
								if(s_poGame.IsAlive())
									s_poGame.initGame();
							}
						}
					}
	 	    	}
	    		else if( EDT_InstallerType.eIT_CustomFTP == s_eInstallerType )
	    		{
	    			// A download error dialog owned by an earlier Main instance means its task
	    			// belongs to that instance. Dropping both makes resumeApp run a fresh asset
	    			// check here instead of reattaching to the old task.
	    			boolean bOwnerMismatch = null != s_poDownloadDialogOwner && s_poGame != s_poDownloadDialogOwner;
    				if( bOwnerMismatch )
    				{
    					s_poDownloadTask     = null;
    					s_poDownloadDialogOwner = null;
    				}

    				// A fresh check is also forced on an owner mismatch, even when assets were
    				// already managed.
    				if( bOwnerMismatch || (false == m_bAssetsManaged && glCaps.IsInit()))
	        		{
	  		    		showSplashScreen();
	  		    					  		    		
		    			// Only one resume task runs at a time; a resume while a check is pending
		    			// just shows the splash.
		    			if( null == m_poResumeTask )
		    				resumeApp();
	        		}
	    		}
	    	}
 	    	
 	    	// Registered on every resume and unregistered in onPause, so accelerometer events
 	    	// arrive only while the activity is in the foreground.
 	    	Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
 	    	mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);	
 	    }
    	else
    	{
    		// Avvio una sola volta l'activity che rileva le capacita' OpenGL
    		if( false == glCaps.isAlreadyCalled() )
    		{
    			// Marked before launching, so further resumes while the glCaps activity is running
    			// do not launch it again.
    			glCaps.setAlreadyCalled();
    			Intent intent = new Intent(this, glCaps.class);
    			startActivity(intent);
    		}
    	}
    	
		// The wrapper is resumed on every path, including while glCaps is still pending.
		MSDKWrapper.GetInstance().onResume();
    }        
    
    /**
     * Shows the download or splash layout at once, then runs manageAssets on a worker thread. It
     * acts on the result in onPostExecute on the UI thread.
     */
    private void resumeApp( )
    {
    	if( null != s_poDownloadTask) // Controllo se sono in fase di download
    	{	
    		setContentView(R.layout.main);
    		Log.i("STUDIO", "DT_DOWNLOAD_LAYOUT called on resume app if(null != s_poDownloadTask)");
    		m_eLayoutType = EDT_LayoutType.DT_DOWNLOAD_LAYOUT;
    		s_poDownloadTask.updateDownloadStatus();
    	}
    	else
    		showSplashScreen();
    	
    	m_poResumeTask = new AsyncTask<Void, Void, Integer>()
    	{
    		// Defaults to DT_DO_NOTHING in onPreExecute. If the task is cancelled in onStop,
    		// onPostExecute does not run and no action is taken.
    		private EDT_AssetAction m_eAssetAction;

				@Override protected void onPreExecute()
				{
					m_eAssetAction = EDT_AssetAction.DT_DO_NOTHING;
				}
				
				@Override protected Integer doInBackground( Void... params )
				{
					// controllo se c'e' da fare assetsdownload
					m_eAssetAction = s_poGame.manageAssets();
					return 1;
				}

				@Override protected void onPostExecute( Integer result )
				{
					// Data is in place: mark login as allowed, then either show the login screen
					// or start the game if the activity is still alive.
					if(m_eAssetAction == EDT_AssetAction.DT_INIT_GAME )
					{
	     				m_bReadyToShowLogin = true;
						if(MSDKWrapper.GetInstance().NeedLogin() == true)
						{
							showMidasLogin();
						}
						else
						{
	     					if(s_poGame.IsAlive())
	     						s_poGame.initGame();
	     				}
			    	}
			    	else if(m_eAssetAction == EDT_AssetAction.DT_SHOW_UPDATE_DIALOG )
			    	{
			    		AlertDialog.Builder oAlertDialog = new AlertDialog.Builder(Main.this);
			    		oAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			    		oAlertDialog.setTitle(R.string.app_name);
			    		oAlertDialog.setMessage(R.string.dlg_gamedataupdate_available);

			    		oAlertDialog.setNegativeButton(R.string.dlg_gamedataupdate_to_game, new DialogInterface.OnClickListener() 
			    		{
			    			public void onClick(DialogInterface dialog, int which) 
			    			{
			    				if(MSDKWrapper.GetInstance().NeedLogin() == true)
								{
									showMidasLogin();
								}
								else
								{
			    					if(s_poGame.IsAlive())
		     							s_poGame.initGame();
			    				}
			    			}
			    	    });
			    		
			    		oAlertDialog.setPositiveButton(R.string.dlg_gamedataupdate_do_update, new DialogInterface.OnClickListener() 
			    		{
			    			public void onClick(DialogInterface dialog, int which) 
			    			{
			    				setContentView(R.layout.main);
								Log.i("STUDIO", "DT_DOWNLOAD_LAYOUT called onClick oAlertDialog.setPositiveButton");
			    				m_eLayoutType = EDT_LayoutType.DT_DOWNLOAD_LAYOUT;
			    				s_poGame.downloadAssets();
			    			}
			    		});

			    		showSplashScreen();
			    		oAlertDialog.show();
			    	}
    				// if the assets have to be downloaded
			    	else if(m_eAssetAction == EDT_AssetAction.DT_DOWNLOAD_ASSET)
			    	{
			    		if( s_poGame.IsAlive() )
			    		{
			    			setContentView(R.layout.main);
							Log.i("STUDIO", "DT_DOWNLOAD_LAYOUT called else if(m_eAssetAction == EDT_AssetAction.DT_DOWNLOAD_ASSET) protected void onPostExecute(Integer result)");
			    			m_eLayoutType = EDT_LayoutType.DT_DOWNLOAD_LAYOUT;
			    			s_poGame.downloadAssets();
			    		}
			    	}
			    	else
			    	{
			    		if( null != s_poDownloadTask)
					    {
					    	setContentView(R.layout.main);
					    	Log.i("STUDIO", "DT_DOWNLOAD_LAYOUT called else if(m_eAssetAction == EDT_AssetAction.DT_DOWNLOAD_ASSET) on else{ if(null != s_poDownloadTask)");
							m_eLayoutType = EDT_LayoutType.DT_DOWNLOAD_LAYOUT;
					    	s_poDownloadTask.updateDownloadStatus();
					    }
					    else
							showSplashScreen();
			    	}

					// Cleared last, so a later onResume can start a new check.
					m_poResumeTask = null;
				}
		 };
		 
		 m_poResumeTask.execute();
    }
        
	 /**
	  * The pending asset check is cancelled with interruption. Its onPostExecute then never runs,
	  * so the reference is cleared here instead.
	  */
	 protected void onStop()
	 {
		 MSDKWrapper.GetInstance().onStop();
		 m_eActivityState = EDT_ActivityState.DT_STOP;
			
		 if( EDT_InstallerType.eIT_CustomFTP == s_eInstallerType )
		 {
  		 	if( null != m_poResumeTask )
	 		 {
  				m_poResumeTask.cancel(true);
	 			m_poResumeTask = null;
	 		}
		 }
		 else if(EDT_InstallerType.eIT_Google == s_eInstallerType && null != mDownloaderClientStub )
			mDownloaderClientStub.disconnect(this);
		super.onStop();
	 }    
       
		/**
		 * Only the instance registered with MSDKWrapper detaches the listener and destroys the
		 * wrapper, so a rejected duplicate that finishes does not tear down the running one.
		 */
		protected void onDestroy()
		{
		 	super.onDestroy();
			if( false == MSDKWrapper.GetInstance().IsDifferentActivity(this) )
			{
				MSDKWrapper.GetInstance().m_listener = null;
				MSDKWrapper.GetInstance().onDestroy();
			}
		 	
		 	
		 	if( null != m_oMusicPlayer )
		 		m_oMusicPlayer.release();
		 	
			if(null != m_poInAppBillingInterface )
				m_poInAppBillingInterface.destroyService();
			
			if (m_poScreenReceiver != null) 
				unregisterReceiver(m_poScreenReceiver);

			// Removing the callback stops surfaceCreated from reaching this destroyed instance.
			if (m_poSurfaceHolder != null) 
			{
				m_poSurfaceHolder.removeCallback(this);
				m_poSurfaceHolder = null;
			}
			m_bAlive = false;
		}	
       
    /**
     * Writes the three fields that onCreate restores, under the same keys, next to the glCaps
     * state.
     */
    @Override   
    protected void onSaveInstanceState( Bundle outState )
    {
		glCaps.saveToBundle(outState);
		outState.putString("Main::m_eAssetsType", m_eAssetsType.toString() );
		outState.putString("Main::m_szDownloadedAssetsPath", m_szDownloadedAssetsPath );
		outState.putBoolean("Main::m_bGameCanExit", m_bGameCanExit);
   }
    
	 /**
	  * The wrapper always sees the result. super.onActivityResult is called only when a billing
	  * interface exists and reports that it did not handle the result; with no billing interface,
	  * super is not called.
	  */
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	    {
	        { 
	        	MSDKWrapper.GetInstance().onActivityResult(requestCode, resultCode, data);
	        	if( m_poInAppBillingInterface != null && !m_poInAppBillingInterface.HandleActivityResult(requestCode, resultCode, data))
	        	{
	                super.onActivityResult(requestCode, resultCode, data);
	        	}
	        }
	    }
	 
	 /**
	  * Creates the GL view, players, billing and game layout on first use and reuses them on later
	  * calls. The game layout is set only if it is not already showing.
	  */
	 private void initGame()
	 {
		 	if (mGLView == null)
	    	{	
		 		mGLView = new gameGLSurfaceView(s_poGame);
		 		// Registering this activity as the holder callback makes surfaceCreated run when
		 		// the GL surface appears.
		 		if (m_poSurfaceHolder == null) 
				{
					// Register as a listener for changes in the view. 
					m_poSurfaceHolder = mGLView.getHolder();
					m_poSurfaceHolder.addCallback(this);			    	
				}
			}

			if( null == m_oMusicPlayer )
				m_oMusicPlayer = new MusicPlayer(s_poGame);
			if( null == m_poVideoPlayer )
				m_poVideoPlayer = new VideoPlayer(s_poGame);

			// Per evitare che, se la musica è in pausa, vada in play non appena
			// tolgo lo screensaver.
			if( false == ScreenReceiver.IsLocked())
				m_oMusicPlayer.resume();
			
			// The billing class depends on which native customer flag is true. If neither is true
			// it stays null, and getInAppBillingInterface would exit the process.
			if( null == m_poInAppBillingInterface )
			{
				if(nativeIsCustomerDTales())
				{
					m_poInAppBillingInterface = new GoogleInAppBilling(s_poGame);
				}
				else if(nativeIsCustomerTencent())
				{
					m_poInAppBillingInterface = new MidasInAppBilling(s_poGame);
				}
			}
			
			// Built once, wrapping the GL view to fill the parent; surfaceCreated builds the same
			// layout if it is still missing.
			if( null == m_poGameLayout  )
			{			
		    		RelativeLayout.LayoutParams poLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		    		m_poGameLayout = new RelativeLayout(getApplicationContext());
		    		m_poGameLayout.setLayoutParams(poLayoutParams);
		    		m_poGameLayout.addView(mGLView);	    		
			}
								
			if( EDT_LayoutType.DT_GAME_LAYOUT != m_eLayoutType)			
			{
				setContentView(m_poGameLayout);
				
				Log.i("Studio", "DT_GAME_LAYOUT");
				m_eLayoutType = EDT_LayoutType.DT_GAME_LAYOUT;
			}
			// Set last, so input and the first-time path in onResume switch over only after every
			// object above exists.
			m_bInit = true;
	 }
	 
	 /**
	  * Shows the loading layout with the gear image spinning endlessly, and records it as the
	  * splash layout.
	  */
	 private void showSplashScreen()
	 {
		 Log.i("Studio", "showSplashScreen");
		 
		 setContentView(R.layout.load);
		 Animation poRotation = AnimationUtils.loadAnimation(this, R.anim.rotation);
		 poRotation.setRepeatCount(Animation.INFINITE);
		 ImageView poGear = (ImageView)findViewById(R.id.gear);
		 poGear.startAnimation(poRotation);
		 
		 m_eLayoutType = EDT_LayoutType.DT_SPLASH_LAYOUT;
	 }

	/**
	 * Login finished. The game starts only if the activity is alive and the assets were already
	 * marked ready.
	 */
	public void OnMSDKLoginDone()
	{
		if( s_poGame.IsAlive() && m_bReadyToShowLogin)
				s_poGame.initGame();
	}
	
	public void OnNeedLogout()
	{
		showMidasLogin();
	}

	private Button login_btn_mobileqq;
	private Button login_btn_wechat;
	private Button login_btn_guest;
	/**
	 * Posted to the UI thread so callers on any thread can use it. NeedLogin is checked again when
	 * the runnable runs, and if no login is needed the current layout stays.
	 */
	private void showMidasLogin()
	{
		runOnUiThread(new  Runnable () 
		{
			public void run()
			{
				if(MSDKWrapper.GetInstance().NeedLogin() == true)
				{
					setContentView(R.layout.midas_login);

					login_btn_mobileqq = (Button) findViewById(R.id.midas_btn_mobileqq);
					login_btn_wechat = (Button) findViewById(R.id.midas_btn_wechat);
					login_btn_guest = (Button) findViewById(R.id.midas_btn_guest);
			
					login_btn_mobileqq.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
							MidasLoginQQ();
						}
					});

					login_btn_wechat.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v) 
						{
							MidasLoginWeChat();
						}
					});

					login_btn_guest.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
							// A guest login starts the game at once, without waiting for
							// OnMSDKLoginDone.
							MSDKWrapper.GetInstance().LoginGuest();
							
							if( s_poGame.IsAlive() )
							{
			    				// The main layout is set briefly; initGame then replaces it with
			    				// the game layout, because the recorded layout type is still the
			    				// login one.
			    				setContentView(R.layout.main);
			    							    	
				    			s_poGame.initGame();
				    		}							
						}
					});

					m_eLayoutType = EDT_LayoutType.DT_MIDAS_LOGIN_LAYOUT;
				}
			}
		});
	}
	
	public void MidasLoginQQ()
	{
		Log.d("Main", "MidasLoginQQ");
		MSDKWrapper.GetInstance().LoginQQ();
	}
	
	public void MidasLoginWeChat()
	{
		Log.d("Publisher", "MidasLoginWeChat");
		MSDKWrapper.GetInstance().LoginWeChat();
	}
	
	public void MidasLoginGuest()
	{
		Log.d("Publisher", "MidasLoginGuest");
		MSDKWrapper.GetInstance().LoginGuest();
	}
	
	/**
	 * Created in initGame; every method that uses it checks for null first.
	 */
	private GLSurfaceView mGLView = null;
	private SurfaceHolder m_poSurfaceHolder = null;
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
	}

	/**
	 * Runs when the GL surface is created. If a login is still needed, the login screen takes the
	 * content view; otherwise the game layout is shown if it is not already.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		if( null == m_poGameLayout  )
		{			
	    		RelativeLayout.LayoutParams poLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	    		m_poGameLayout = new RelativeLayout(this);
	    		m_poGameLayout.setLayoutParams(poLayoutParams);
	    		m_poGameLayout.addView(mGLView);	    		
		}
							
		if(MSDKWrapper.GetInstance().NeedLogin() == true)
		{
			showMidasLogin();
		}
		else
		{
			if(EDT_LayoutType.DT_GAME_LAYOUT != m_eLayoutType)
			{
				setContentView(m_poGameLayout);
				
				Log.i("Studio", "DT_GAME_LAYOUT");
				m_eLayoutType = EDT_LayoutType.DT_GAME_LAYOUT;	
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
	}
    
    /**
     * Resumes music once the screen is unlocked, if a player exists.
     */
    public void onUnlockedScreen()
	{
		if( null!= m_oMusicPlayer )
			m_oMusicPlayer.resume();
	}
	
	/**
	 * Shows or hides the GL view; does nothing before initGame creates it.
	 */
	public void resumeGameView()
	{
		if( null != mGLView )
			mGLView.setVisibility(View.VISIBLE);
	}
	
	public void pauseGameView()
	{
		if( null != mGLView )
			mGLView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Converts m/s² to g by dividing by 9.8 and remaps the axes to the current screen rotation.
	 * For example, at ROTATION_0 with values (2.0, 4.9, 8.0), native code receives (0.5, 0.204,
	 * 0.816). The default case covers ROTATION_270.
	 */
	public void onSensorChanged(SensorEvent event) 
	{
		synchronized (this) 
		{
			if(m_bInit && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) 
			{
				switch(getWindowManager().getDefaultDisplay().getRotation())
				{
					case Surface.ROTATION_0:
						nativeInputAccelerometers(event.timestamp, 
								event.values[1]/9.8f, 
								event.values[0]/9.8f, 
								event.values[2]/9.8f);
					break;
					case Surface.ROTATION_90:
						nativeInputAccelerometers(event.timestamp, 
								-event.values[0]/9.8f, 
								-event.values[1]/9.8f, 
								event.values[2]/9.8f);
					break;
					case Surface.ROTATION_180:
						nativeInputAccelerometers(event.timestamp, 
								-event.values[1]/9.8f, 
								-event.values[0]/9.8f, 
								event.values[2]/9.8f);
					break;
					default:
						nativeInputAccelerometers(event.timestamp, 
								event.values[0]/9.8f, 
								event.values[1]/9.8f, 
								event.values[2]/9.8f);
				}
				
			}		
		}
	}

	/**
	 * The exit dialog opens before native code sees the key. Before initGame, false is returned,
	 * so the system's default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if( m_bGameCanExit && keyCode == KeyEvent.KEYCODE_BACK )
			showExitDialog();
		return m_bInit && nativeInputKeyDown(keyCode);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return m_bInit && nativeInputKeyUp(keyCode);
	}

	/**
	 * Long-press, multiple and shortcut key events are consumed only when native code reports that
	 * the key is not a system key.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		return m_bInit && !nativeInputSystemKeyTest(keyCode);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		return m_bInit && !nativeInputSystemKeyTest(keyCode);
	}

	@Override
	public boolean onKeyShortcut(int keyCode, KeyEvent event)
	{
		return m_bInit && !nativeInputSystemKeyTest(keyCode);
	}

	/**
	 * Any touch skips a playing video, even before the game has started.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if( null != m_poVideoPlayer )
			m_poVideoPlayer.skip();

		if( false == m_bInit )
			return false;

		// Each event becomes one native frame. Historical samples come first, oldest first, then
		// the current positions, each sent for every pointer with the action and the id of the
		// pointer that caused it. For example, 2 pointers with 3 historical samples give 6 plus 2
		// calls to nativeInputUpdate.
		nativeInputStartFrame();
		int historySize = event.getHistorySize();
		int pointerCount = event.getPointerCount();
		int iAction = event.getActionMasked();
		int iActionIndex = event.getActionIndex();
		int iActionPointerId = event.getPointerId(iActionIndex);

		// Prima i punti storici, poi quelli correnti
		for( int h = 0; h < historySize; h++ )
		{
			long lHistoryTime = event.getHistoricalEventTime(h);
			for( int p = 0; p < pointerCount; p++ )
				nativeInputUpdate(lHistoryTime, iAction, iActionPointerId, event.getPointerId(p), event.getHistoricalX(p, h), event.getHistoricalY(p, h));
		}

		long lTime = event.getEventTime();
		for( int p = 0; p < pointerCount; p++ )
			nativeInputUpdate(lTime, iAction, iActionPointerId, event.getPointerId(p), event.getX(p), event.getY(p));

		nativeInputEndFrame(lTime, iAction);
		return true;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
		
	/**
	 * Decides the asset action. It returns DT_DO_NOTHING when a task exists. If nothing is
	 * installed, it chooses a pack if none is listed, refreshes timestamps and returns download.
	 * For downloaded data it checks that installation finished. Internal data goes straight to
	 * init.
	 */
	private EDT_AssetAction manageAssets()
	{
			
		Log.i("Studio", "manageAsset");
		m_iDownloadedDataTimeStamp = 0;
		m_iLastCheckWeekOfYear = -1;
		m_iLastCheckYear = 0;
		m_iLastVersionCode = 0;
		EDT_AssetAction eAction = EDT_AssetAction.DT_DO_NOTHING;
		if( null != s_poDownloadTask || null != s_poOverwriteTask)
		{
			m_bAssetsManaged = true;
			eAction = EDT_AssetAction.DT_DO_NOTHING;
		}
		else
		{
			// Besides its return value, this call sets m_eAssetsType and m_szDownloadedAssetsPath
			// and reads the check file; isInstallationCompleted relies on that path.
			if( EDT_AssetsStatus.DT_ASSETS_NOT_INSTALLED == checkAssetsStatusAndSetAssetsType() )
			{
				if( 0 == s_poAssetsDownloadPackage.getSize() )					
					chooseRemoteDataPack();
				
				updateRemoteTimeStamp();				

				eAction = EDT_AssetAction.DT_DOWNLOAD_ASSET;				
			}
			else if( EDT_AssetsType.DT_INTERNAL_ASSETS != m_eAssetsType )
			{
				if( 0 == s_poAssetsDownloadPackage.getSize() )
					chooseRemoteDataPack();
				if(false == isInstallationCompleted())					
				{
					updateRemoteTimeStamp();
					eAction = EDT_AssetAction.DT_DOWNLOAD_ASSET;					
				}
				else
					eAction = EDT_AssetAction.DT_INIT_GAME;
			}
			else
				eAction = EDT_AssetAction.DT_INIT_GAME;
			
		}

		return eAction;
	}
	
	/**
	 * Returns true only when today's day of week equals the stored day and the week or year
	 * differs; it then rewrites the check file with the current week and year. For example, stored
	 * day 2 in week 10, checked on day 2 of week 11 of the same year, gives true and stores week
	 * 11. A write failure returns false.
	 */
	private boolean oneWeekHasPassedSinceTheLastCheck( )
	{
		boolean bRet = true;
		Calendar oCalendar = new GregorianCalendar();
		int iCurrentWeekOfYear = oCalendar.get(Calendar.WEEK_OF_YEAR);
		int iCurrentYear = oCalendar.get(Calendar.YEAR);
		int iCurrentDayOfWeek = oCalendar.get(Calendar.DAY_OF_WEEK);
		if( iCurrentDayOfWeek != m_iLastCheckDay || (iCurrentWeekOfYear == m_iLastCheckWeekOfYear && iCurrentYear == m_iLastCheckYear) ) 
			bRet = false;
		else// Correggo la data del file di collaudo con quella attuale
		{
			try
			{	
				FileOutputStream poFileOutputStream = new FileOutputStream( m_szDownloadedAssetsPath + "/" + CHECK_FILENAME );
				DataOutputStream poDataStream       = new DataOutputStream(poFileOutputStream);
				poDataStream.writeInt(iCurrentWeekOfYear);
				poDataStream.writeInt(iCurrentYear );
				poDataStream.writeInt( m_iLastVersionCode );
				poDataStream.writeInt( m_iLastCheckDay );
				poDataStream.writeUTF( m_szDeviceId );
				poDataStream.close();
			}
			catch( IOException e )  
			{
				bRet = false; 
			} 
		}
		
		return bRet;
	}
	
	/**
	 * True as soon as any listed pack has a timestamp newer than m_iDownloadedDataTimeStamp. With
	 * an empty list, it is false.
	 */
	private boolean isPackOutOfDate()
	{
		Log.i("Studio", "isPackOutOfDate");
		boolean bRet = false;
		for( int iIndex = 0; iIndex < s_poAssetsDownloadPackage.getSize(); ++ iIndex )
		{
			DownloadAssetsInfo poDownloadAssetInfo = s_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex);
			if( poDownloadAssetInfo.getTimestamp() > m_iDownloadedDataTimeStamp )
			{
				bRet = true;
				break;
			}
		}
		return bRet;
	}
	
	
	 public static float getApplicationDataVersion( )
	 {
		return Float.parseFloat(REMOTE_DATA_VERSION);
	 }
	 
	 /**
	  * Builds the pack name as "Assets_", then the resolution, then the texture format, then
	  * ".zip". For example, high resolution with PVRTC gives "Assets_HighResPVRTC4.zip"; low
	  * resolution with neither format gives "Assets_LowRes.zip". Native code decides the
	  * resolution from the screen size, and the choice is remembered in m_eAssetsGraphicType for
	  * the downloader.
	  */
	 private void chooseRemoteDataPack()
	 {
		Log.i( "Studio", "chooseRemoteDataPack" );
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		float fHeight = displaymetrics.heightPixels;
		float fWidth  = displaymetrics.widthPixels;
		
		String sz2DGraphicsPack = ".zip";
		
		// PVRTC takes precedence over Index8; when glCaps reports neither, the name carries no
		// format.
		if( glCaps.IsPVRTCSupported() )
			sz2DGraphicsPack = "PVRTC4" + sz2DGraphicsPack;
		else if( glCaps.IsIndex8Supported() )
			sz2DGraphicsPack = "Index8"+sz2DGraphicsPack;
		
		String szResolution;

		if(nativeWillBeFlashInHiRes(fWidth, fHeight))
		{
			szResolution = "HighRes";
			m_eAssetsGraphicType = EDT_AssetsGraphicType.DT_HIGH_RES;
		}
		else
		{
			szResolution = "LowRes";
			m_eAssetsGraphicType = EDT_AssetsGraphicType.DT_LOW_RES;
		}
		
		String szProductName = nativeGetGameName();
		String szUrlPrefix;
		// Three URL prefixes: the PHP endpoint with a pack parameter for distribution builds using
		// the PHP flag, BASE_URL for other distribution builds, and the local host plus the game
		// name for other build targets.
		if(USE_PHP_ON_DISTRIBUTION && nativeCppTargetIsDistribution())
		{
			szUrlPrefix = composeProductionUrl(szProductName, "download") + "&pack=";
		}
		else if(nativeCppTargetIsDistribution())
		{
			szUrlPrefix = BASE_URL + "/";
			if(null != BASE_PATH && !BASE_PATH.isEmpty())
				szUrlPrefix += BASE_PATH+"/";
		}
		else
		{
			szUrlPrefix = LOCAL_HOST+"/"+szProductName + "/";
		}
		
		final String szAssetsPack = "Assets_"+szResolution+sz2DGraphicsPack;
		
		Log.v( "com.tencent.tmgp","Url = "+szUrlPrefix+URLEncoder.encode(szAssetsPack));
		
		// Only the encoded pack name is appended to the prefix, so the PHP form ends as "&pack="
		// followed by the name.
		s_poAssetsDownloadPackage.addDownloadAssetInfo( szAssetsPack, szUrlPrefix+URLEncoder.encode(szAssetsPack));
		Log.e( "com.tencent.tmgp","Url = "+szUrlPrefix+URLEncoder.encode(szAssetsPack) );
	 }
	 
	 // L'installazione e' completa se esistono sia "downloaded.txt" che "Data.zip".
	 // Se esiste solo "downloaded.txt" cancello i pacchetti scaricati e il file di controllo.
	 private boolean isInstallationCompleted()
	 {
		 // A check file without Data.zip counts as an interrupted install. Each pack's destination
		 // and zip-info files are deleted along with the check file, so the next download starts
		 // from nothing.
		 Log.i("Studio", "isInstallationCompleted");
		 boolean bRet = false;
		 String szCheckFileNameWithPath = m_szDownloadedAssetsPath+"/"+CHECK_FILENAME;
		 File f = new File(szCheckFileNameWithPath);
		 if(f.exists())
		 {
			 File f1 = new File( m_szDownloadedAssetsPath+"/Data.zip");
			 if(f1.exists())
				 bRet = true;
			 else
			 {
				 for( int iIndex = 0; iIndex < s_poAssetsDownloadPackage.getSize(); ++ iIndex )
				 {
					 DownloadAssetsInfo poDownloadAssetInfo = s_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex);
					 String szDestinationFileWithPath = m_szDownloadedAssetsPath + "/" + poDownloadAssetInfo.getFileNameDest();
					 String szZipInfoFileWithPath = m_szDownloadedAssetsPath + "/" + poDownloadAssetInfo.getZipInfoFileName();
					 f1 = new File(szDestinationFileWithPath);
					 if(f1.exists())
						 AssetsDownloader.deleteFile(szDestinationFileWithPath);
					 f1 = new File(szZipInfoFileWithPath);
					 if(f1.exists())
						 AssetsDownloader.deleteFile(szZipInfoFileWithPath);
				 }
				 AssetsDownloader.deleteFile(szCheckFileNameWithPath);
			 }
		 }
		 Log.i("Studio", "isInstallationCompleted return "+bRet);
		 return bRet;
	 }
	
	/**
	 * Static; it works on the shared pack list. On the PHP path it sends the pack names as pack0,
	 * pack1 and so on, then reads one line per pack and parses it as a long. For example, two
	 * packs answered with "120" and "340" get those timestamps. Any failure sets every timestamp
	 * to 0. The other path sets every timestamp to 1.
	 */
	public static void updateRemoteTimeStamp( )
	{
		Log.i("Studio", "updateRemoteTimeStamp");
		if(USE_PHP_ON_DISTRIBUTION && nativeCppTargetIsDistribution())
		{
			String szProductName = nativeGetGameName();
			
			String szRemoteTimeStampListUrl = composeProductionUrl(szProductName, "downloadInfoList");			
			int iIndex;
			for( iIndex = 0; iIndex < s_poAssetsDownloadPackage.getSize(); ++ iIndex )
			{
				DownloadAssetsInfo poDownloadAssetInfo = s_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex);
				String szTimeStampPack = poDownloadAssetInfo.getFileNameDest();
				szRemoteTimeStampListUrl+= "&pack"+iIndex+"="+URLEncoder.encode(szTimeStampPack);
			}
						
			DataInputStream readStream = null;
			boolean bDataCorrupted         = false;
			try 
			{
				URL poUrl = new URL(szRemoteTimeStampListUrl);
				HttpURLConnection oUrlConnection = (HttpURLConnection)poUrl.openConnection();
				oUrlConnection.setConnectTimeout(SERVER_TIMESTAMP_CONNECTION_TIMEOUT);
				oUrlConnection.setReadTimeout(SERVER_TIMESTAMP_READ_TIMEOUT);											
				readStream = new DataInputStream( oUrlConnection.getInputStream() );							 	
				iIndex = 0;
				try 
				{
					// Reads exactly as many lines as there are packs. A missing line makes
					// parseLong fail and marks the data as corrupted.
					while( iIndex < s_poAssetsDownloadPackage.getSize() )
					{
						DownloadAssetsInfo poDownloadAssetInfo = s_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex);
						String szTimeStamp = readStream.readLine();
						long lTimeStamp = Long.parseLong(szTimeStamp);
						poDownloadAssetInfo.setTimestamp(lTimeStamp);
						iIndex ++;
					}
				} 
				catch (NumberFormatException e) 
				{
					bDataCorrupted = true;
				}
				finally 
				{
					// Closes the stream whether parsing succeeded or not; errors from the
					// connection itself land in the outer catch.
					readStream.close();
				}																 	
			} 
			catch (Exception e1) 
			{
				bDataCorrupted = true;
			} 

			// Se i timestamp non sono stati letti correttamente,
			// mi preparo a ricominciare tutto dal principio.
			if(bDataCorrupted)
			{
				for( iIndex = 0; iIndex < s_poAssetsDownloadPackage.getSize(); ++ iIndex )
				{
					DownloadAssetsInfo poDownloadAssetInfo = s_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex);
					poDownloadAssetInfo.setTimestamp(0);
				}
			}
		}
		else
		{
			for( int iIndex = 0; iIndex < s_poAssetsDownloadPackage.getSize(); ++ iIndex )
			{
				DownloadAssetsInfo poDownloadAssetInfo = s_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex);
				poDownloadAssetInfo.setTimestamp(1); // In questo modo ho dei timestamp validi
			}
		}
	 }
					
	/**
	 * Sends a message to the debugLog endpoint in PHP distribution builds. The response body is
	 * ignored and every exception is swallowed. It blocks on the network, so it must not run on
	 * the UI thread.
	 */
	private void debugRemoteLog(String i_szMsg)
	{
		if(USE_PHP_ON_DISTRIBUTION && nativeCppTargetIsDistribution())
		{
			try 
			{
				String szProductName = nativeGetGameName();
				String szURL = composeProductionUrl(szProductName, "debugLog")+"&msg="+URLEncoder.encode(i_szMsg);
				DataInputStream readStream = null;
				URL poUrl = new URL( szURL );
				HttpURLConnection oUrlConnection = (HttpURLConnection)poUrl.openConnection();
		        oUrlConnection.setConnectTimeout(SERVER_CONNECTION_TIMEOUT);
		        oUrlConnection.setReadTimeout(SERVER_READ_TIMEOUT);
		        
				readStream = new DataInputStream( oUrlConnection.getInputStream() );
				readStream.close();			
			} 
			catch (Exception e1) 
			{
				e1.getCause();
			}

		}
		
	 }
		
		/**
		 * Picks the storage with more free bytes; on a tie, external is chosen. For example, 500
		 * MB free inside and 2 GB outside gives the "assets" folder under getExternalFilesDir.
		 * Casting the block count to long before multiplying keeps large volumes from overflowing
		 * int.
		 */
		private void setPathForDownloadedData(  )
		{
			long lFreeSpaceInternal = 0;			
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			lFreeSpaceInternal = (long)stat.getAvailableBlocks() * stat.getBlockSize();			
			long lFreeSpaceExternal = 0;
			path = Environment.getExternalStorageDirectory();
			if(null != path)
			{
				stat = new StatFs(path.getPath());
				lFreeSpaceExternal = (long)stat.getAvailableBlocks() * stat.getBlockSize();
			}
								
			File poFilesDir;
			if(lFreeSpaceInternal > lFreeSpaceExternal )
				poFilesDir = s_poGame.getDir("assets", 0);					
			else
			{
				File poExternalDir = s_poGame.getExternalFilesDir(null); 					
				poFilesDir = new File(poExternalDir.getAbsolutePath()+"/assets");
				poFilesDir.mkdirs();
			}
			m_szDownloadedAssetsPath = poFilesDir.getAbsolutePath();
		
		}
		
		/**
		 * The assets type is switched to downloaded right after the task starts, so readFile looks
		 * in the new folder from then on.
		 */
		private void downloadAssets() 
		{

			setPathForDownloadedData();
					
			executeDownload();
			m_eAssetsType = EDT_AssetsType.DT_DOWNLOADED_ASSETS;
		}

		/**
		 * Allows the back key to quit while downloading, then starts the static task that
		 * downloads and unzips the packs.
		 */
		private void executeDownload() 
		{
			m_bGameCanExit = true;

			s_poDownloadTask = new DownloadTask() 
			 {	 
				 // Field initialisers run on the UI thread when the task is created, capturing the
				 // path, pack list and graphics type chosen earlier.
				 AssetsDownloader poAssetsDownloader = new AssetsDownloader(m_szDownloadedAssetsPath, s_poAssetsDownloadPackage, m_eAssetsGraphicType );
				 String szStatusChar      = getString(R.string.downloading0);
				 String szPercentageChar  = "0%";
				 Handler poTextHandler = null;
				 // Keeps the instance that started the download, so the wake lock is released on
				 // the same object it was acquired from.
				 Main m_poGameLauncher = s_poGame;

				 @Override protected void onPreExecute()
				 {
					 m_poWakeLock.acquire();
					 
					 poAssetsDownloader.SetOwner(this);
					 
					 ProgressBar poProgressBar = (ProgressBar)s_poGame.findViewById(R.id.progressBar);

					 if(poProgressBar!=null)
					 {
						 poProgressBar.setMax(100);
						 poProgressBar.setProgress(0);    		   
					 }
			    		   
					   // Refreshes the status text, percentage and progress bar, then posts itself
					   // again every 100 ms until onPostExecute removes message 0. The texts come
					   // from fields updated by updateDownloadStatus.
					   poTextHandler = new Handler()
					   {
						   @Override public void handleMessage(Message msg) 
						   {
							   super.handleMessage(msg);
			    					
							   TextView poStatusTextView = (TextView)s_poGame.findViewById(R.id.status);
							   if( null != poStatusTextView )
								   poStatusTextView.setText(szStatusChar);   		   	
			    					
							   TextView poPercentageTextView = (TextView)s_poGame.findViewById(R.id.percentage);
							   if( null != poPercentageTextView )
								   poPercentageTextView.setText(szPercentageChar);
			    					
							   poTextHandler.sendEmptyMessageDelayed(0, 100);
			    					
							   ProgressBar poProgressBar = (ProgressBar)s_poGame.findViewById(R.id.progressBar);
			    					
							   if(poProgressBar!=null)
								   poProgressBar.setProgress(poAssetsDownloader.GetProgress());
			    					
						   }
			    		   };
			    		   
			    		   poTextHandler.sendEmptyMessage(0);
			    		   super.onPreExecute();
				 }
		    	
				 @Override protected Integer doInBackground( Void... params )
				 {   		   
					 // Blocking download and unzip on the worker thread; the outcome is read back
					 // through GetResult.
					 poAssetsDownloader.DownloadAndUnzipAssets(this);
					 if( AssetsDownloader.EDT_Result.DT_OK == poAssetsDownloader.GetResult() )
					 {
					 }
					 return super.doInBackground(params);
				 }
				 			    
				 // On success, the task reference is cleared and the game or login is started. A
				 // storage error gets a dialog that only exits. Any other error offers retry or
				 // exit. Each error dialog records this instance as its owner, for onResume's
				 // owner check.
				 @Override protected void onPostExecute( Integer result )
				 {
					 if( AssetsDownloader.EDT_Result.DT_OK == poAssetsDownloader.GetResult() )
					 {
						 s_poDownloadTask = null;
						 m_bReadyToShowLogin = true;
						 
						 if(MSDKWrapper.GetInstance().NeedLogin() == true)
						 {
							 showMidasLogin();
						 }
						 else
						 {
			 				if(s_poGame.IsAlive())
			 					s_poGame.initGame();
						 }
					 }
					 else 
					 {							
						 ProgressBar poProgressBar = (ProgressBar)s_poGame.findViewById(R.id.progressBar);
						 if( null != poProgressBar )							
							 poProgressBar.setProgress(0);
						 
						 if( AssetsDownloader.EDT_Result.DT_STORAGE_ERROR == poAssetsDownloader.GetResult() )
						 {
							 s_poDownloadDialogOwner = Main.this;
							 AlertDialog.Builder oAlertDialog = new AlertDialog.Builder(s_poDownloadDialogOwner);
							 oAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
							 oAlertDialog.setTitle(R.string.app_name);
							 oAlertDialog.setMessage(R.string.dlg_no_storage_title);

							 oAlertDialog.setNegativeButton(R.string.dlg_no_storage_close, new DialogInterface.OnClickListener() 
							 {
								 public void onClick(DialogInterface dialog, int which) 
								 {
                 s_poDownloadDialogOwner = null;
                 s_poGame.finish();
								 System.exit(0);								  
								 }
							 });
							 oAlertDialog.show();
						 }
						 else
						 {
							 s_poDownloadDialogOwner = Main.this;
			    		   	AlertDialog.Builder oAlertDialog = new AlertDialog.Builder(s_poDownloadDialogOwner);
			    		   	oAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			    		   	oAlertDialog.setTitle(R.string.app_name);
							 oAlertDialog.setMessage(R.string.dlg_network_error_title);

							 oAlertDialog.setNegativeButton(R.string.dlg_network_error_close, new DialogInterface.OnClickListener() 
							 {
								 public void onClick(DialogInterface dialog, int which) 
								 {
                 s_poDownloadDialogOwner = null;
			    					  s_poGame.finish();
			    					  System.exit(0);
			    				 }
			    			});
							 
							 oAlertDialog.setPositiveButton(R.string.dlg_network_error_retry, new DialogInterface.OnClickListener() 
							 {
								 // Retry clears the task so downloadAssets creates a new one; the
								 // pack list and its URLs are reused.
								 public void onClick(DialogInterface dialog, int which) 
								 {
            				  s_poDownloadDialogOwner = null;
			    					  s_poDownloadTask = null;
			    					  s_poGame.downloadAssets();
			    				 }
			    			});

			    		   oAlertDialog.show();
						 }						
					 }
					 // Stops the refresh loop and releases the wake lock on every outcome,
					 // including errors.
					 poTextHandler.removeMessages(0);
				
					 m_poGameLauncher.m_poWakeLock.release();  
					 
					 super.onPostExecute(result);
				 }
		    	
				 // Refreshes the bar and the percentage text from the downloader. The status
				 // switches to the installing text once the downloader reports the unzip phase.
				 public void updateDownloadStatus( )
				 {
					 int iProgress = poAssetsDownloader.GetProgress();
					 ProgressBar poProgressBar = (ProgressBar)s_poGame.findViewById(R.id.progressBar);
					 if( null != poProgressBar )
					 {
						 poProgressBar.setProgress(iProgress);
					 }
					 szPercentageChar = Integer.toString(iProgress)+"%";
					 if( AssetsDownloader.EDT_Phase.DT_UNZIP == poAssetsDownloader.GetCurrentPhase() )
						 szStatusChar = getString(R.string.installing);
				 }
		 	};
		 	
		 	s_poDownloadTask.execute();
		}

	 /**
	  * Checks in order: the ".awb" marker among the APK assets means internal data; otherwise the
	  * check file in the internal "assets" directory, then in the external one. A device-ID CRC
	  * that differs from this device's calls ShowMarket and reports not installed.
	  * m_szDownloadedAssetsPath is left at the last directory tried.
	  */
	 private EDT_AssetsStatus checkAssetsStatusAndSetAssetsType()
	 {
			Log.i("Studio", "checkAssetsStatusAndSetAssetsType");
	    AssetManager assets = s_poGame.getAssets();
	    try 
	    {
		    AssetFileDescriptor assFD = assets.openFd(CHECK_FILENAME + ".awb");
		    if( null != assFD )
		    {	
		    	assFD.close();
		    	// Internal data needs no check file, so all values read from it are reset.
		    	m_eAssetsType = EDT_AssetsType.DT_INTERNAL_ASSETS;
		    	m_iDownloadedDataTimeStamp = 0;
				m_iLastCheckWeekOfYear = -1;
				m_iLastCheckYear = 0;
				m_iLastVersionCode = 0;
				m_iLastCheckDay = -1;
				m_szDeviceId = null;
				Log.i("Studio", "checkAssetsStatusAndSetAssetsType return ASSETS_INSTALLED");
		    	return EDT_AssetsStatus.DT_ASSETS_INSTALLED;
		    }
	    } 
	    catch (IOException e) 
	    {
	    }
	    

		EDT_AssetsStatus eStatus = EDT_AssetsStatus.DT_ASSETS_NOT_INSTALLED;

    	try 
    	{	    	
    		// Read the check file of the data downloaded in internal memory
       		File poFilesDir = s_poGame.getDir("assets", 0); 
    		
       		m_szDownloadedAssetsPath = poFilesDir.getAbsolutePath();

       		FileInputStream poFileInputStream = new FileInputStream( m_szDownloadedAssetsPath + "/" + CHECK_FILENAME );
    		if(poFileInputStream!=null)
    		{
    			// The values must be read in the order they are written: four ints, then the UTF
    			// device ID. A short file throws an IOException, which moves the check on to
    			// external storage.
    			try (DataInputStream poDataStream = new DataInputStream(poFileInputStream))
    			{
    				m_iLastCheckWeekOfYear = poDataStream.readInt();
    				m_iLastCheckYear = poDataStream.readInt();
    				m_iLastVersionCode = poDataStream.readInt();
    				m_iLastCheckDay = poDataStream.readInt();
    				m_szDeviceId = poDataStream.readUTF();
    			}
    			if(null!=m_szDeviceId && false == m_szDeviceId.equalsIgnoreCase(getDeviceIdCRC()))
    			{
    				ShowMarket();    				
    				Log.i("Studio", "checkAssetsStatusAndSetAssetsType return DT_ASSETS_NOT_INSTALLED");
    				return EDT_AssetsStatus.DT_ASSETS_NOT_INSTALLED;
    			}    			
    		}
    		
    		m_eAssetsType = EDT_AssetsType.DT_DOWNLOADED_ASSETS;	
    		Log.i("Studio", "checkAssetsStatusAndSetAssetsType return DT_ASSETS_INSTALLED");
    		eStatus = EDT_AssetsStatus.DT_ASSETS_INSTALLED;
    		
    	} 
    	catch (IOException e) 
    	{
    		// Reached when the internal check file is missing or unreadable; if external storage
    		// is also unavailable or has no check file, not installed is returned.
    		try 
    		{
    			// If not found on internal memory try the
    			// external devices memory
    			File poExternalDir =s_poGame.getExternalFilesDir(null);
    				 				
    			if(null != poExternalDir )
    			{
    				File poFilesDir = new File(poExternalDir.getAbsoluteFile()+"/assets");
    				m_szDownloadedAssetsPath = poFilesDir.getAbsolutePath();
    				FileInputStream poFileInputStream = new FileInputStream( m_szDownloadedAssetsPath + "/" + CHECK_FILENAME );
    				if(poFileInputStream!=null)
    				{
    					try (DataInputStream poDataStream = new DataInputStream(poFileInputStream))
    					{
    						m_iLastCheckWeekOfYear = poDataStream.readInt();
    						m_iLastCheckYear = poDataStream.readInt();
    						m_iLastVersionCode = poDataStream.readInt();
    						m_iLastCheckDay = poDataStream.readInt();
    						m_szDeviceId = poDataStream.readUTF();
    					}
    					if(null!=m_szDeviceId && false == m_szDeviceId.equalsIgnoreCase(getDeviceIdCRC()))
    					{
    	    				ShowMarket();
    	    				
    	    				Log.i("Studio", "checkAssetsStatusAndSetAssetsType return DT_ASSETS_NOT_INSTALLED");
        					return EDT_AssetsStatus.DT_ASSETS_NOT_INSTALLED;
    					}    			
    		    		m_eAssetsType = EDT_AssetsType.DT_DOWNLOADED_ASSETS;
    		    		Log.i("Studio", "checkAssetsStatusAndSetAssetsType return DT_ASSETS_INSTALLED");
    					return EDT_AssetsStatus.DT_ASSETS_INSTALLED;
    				}
    			}
    		}
    		catch( IOException ex )
    		{   		
    		}
    		Log.i("Studio", "checkAssetsStatusAndSetAssetsType return DT_ASSETS_NOT_INSTALLED");
    		return eStatus;
    	}
    	
    	return eStatus;

    }
    
    /**
     * Interleaves the eight hex characters of three CRC32 strings into a 24-character code: the
     * combined CRC, the device ID and the title. For example, "a1b2c3d4", "00112233" and
     * "ffeeddcc" give a code starting "a0f10f". getCRC32Hex's zero-padding guarantees that
     * charAt(7) exists.
     */
    public static String composeProductionUrl(String i_szProductName, String i_szCommand)
    {
    	String hexDeviceId = getDeviceIdCRC();
    	String hexTitle = getCRC32Hex(i_szProductName);
    	String hexCRC = getCRC32Hex(hexTitle+hexDeviceId);
    	String szCode = "";
    	szCode += hexCRC.charAt(0);
    	szCode += hexDeviceId.charAt(0);
    	szCode += hexTitle.charAt(0);
    	szCode += hexCRC.charAt(1);
    	szCode += hexDeviceId.charAt(1);
    	szCode += hexTitle.charAt(1);
    	szCode += hexCRC.charAt(2);
    	szCode += hexDeviceId.charAt(2);
    	szCode += hexTitle.charAt(2);
    	szCode += hexCRC.charAt(3);
    	szCode += hexDeviceId.charAt(3);
    	szCode += hexTitle.charAt(3);
    	szCode += hexCRC.charAt(4);
    	szCode += hexDeviceId.charAt(4);
    	szCode += hexTitle.charAt(4);
    	szCode += hexCRC.charAt(5);
    	szCode += hexDeviceId.charAt(5);
    	szCode += hexTitle.charAt(5);
    	szCode += hexCRC.charAt(6);
    	szCode += hexDeviceId.charAt(6);
    	szCode += hexTitle.charAt(6);
    	szCode += hexCRC.charAt(7);
    	szCode += hexDeviceId.charAt(7);
    	szCode += hexTitle.charAt(7);

    	// Falls back to "unknown" when the package info cannot be read.
    	String szAppVersion = "unknown";
    	try 
    	{
    		szAppVersion = s_poGame.getPackageManager().getPackageInfo(s_poGame.getPackageName(), 0 ).versionName;
		} 
    	catch (PackageManager.NameNotFoundException e) 
		{
		}
    	
    	String szURL = "http://games.example/gamespack/"+i_szProductName+"/"+i_szCommand+".php?code="+URLEncoder.encode(szCode)+"&ver="+URLEncoder.encode(REMOTE_DATA_VERSION)+"&mk_ver="+URLEncoder.encode(szAppVersion);      
        
    	return szURL;
    }
	 
	 /**
	  * Yes finishes the activity and ends the process; the neutral button only closes the dialog.
	  */
	 private void showExitDialog()
	 {
		   AlertDialog.Builder oAlertDialog = new AlertDialog.Builder(this);
		   oAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		   oAlertDialog.setTitle(R.string.app_name);
		   oAlertDialog.setMessage(R.string.exit_dialog_really_quit);
		   oAlertDialog.setPositiveButton(R.string.exit_dialog_yes, new DialogInterface.OnClickListener() {

			    public void onClick(DialogInterface dialog, int which) 
			    {
			    	finish();
			    	System.exit(0);
			    }
		   });

		   oAlertDialog.setNeutralButton(R.string.exit_dialog_no, null);
		    
		   oAlertDialog.show();	   
	 }
	 /**
	  * The dialog cannot be cancelled, and its only button ends the process.
	  */
	 private void ShowKindleAlert()
	 {
			AlertDialog.Builder oAlertDialog = new AlertDialog.Builder(this);
			oAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			oAlertDialog.setTitle(R.string.app_name);
			oAlertDialog.setMessage(R.string.kindle_alert);
			oAlertDialog.setCancelable(false);

			oAlertDialog.setPositiveButton(R.string.kindle_alert_ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{  						 
					finish();
					System.exit(0);
				}
			});
			oAlertDialog.show();
	 }
		/**
		 * Called when the check file's device ID does not match this device; it has no body.
		 */
		public static void ShowMarket() 
		{
		}
		public static void ShowLoading()
		{

		}
	/**
	 * Open an asset file and give its descriptor to the assets user.
	 * 
	 * @param i_poAssetsUser
	 *   The object that receives the file source.
	 * @param i_szFileName
	 *   The asset filename
	 * @return
	 *   TRUE on success false otherwise
	 */
	protected boolean internalOpenAssetFile(AssetsUser i_poAssetsUser, String i_szFileName)
	{
		boolean bResult = false;
		AssetManager assetManager = s_poGame.getAssets();
		AssetFileDescriptor assFD;
		try
		{
			assFD = assetManager.openFd( i_szFileName );
			
			if( null != assFD )
			{
				long offset = assFD.getStartOffset();
	    	long fileSize = assFD.getLength();
	    	FileDescriptor fd = assFD.getFileDescriptor();
	    	bResult = i_poAssetsUser.setSource(fd, offset, fileSize);
	    	assFD.close();
	    }
		}
		catch (IOException e) 
		{
		}

		return bResult;
	}
	
	/**
	 * Let the native code read a file directly through its file descriptor.
	 * Absolute paths are opened as they are, other names are looked up in the
	 * internal assets or in the downloaded assets folder.
	 * 
	 * @param i_szFileName
	 *   The filename of the file the native code wants to read.
	 * @param io_ppBuffer
	 *   Passed unchanged to the native reader.
	 * @param io_pSize
	 *   Passed unchanged to the native reader.
	 * @param i_iOffset
	 *   Passed unchanged to the native reader.
	 * 
	 * @return
	 *   TRUE when the file was opened and handed to the native reader, FALSE elsewhere
	 */
	public static boolean readFile( String i_szFileName, int io_ppBuffer, int io_pSize, int i_iOffset )
	{
		boolean bResult = false;
		
		long offset = 0;
		long fileSize;
		
		// A name starting with '/' is opened as a plain file from offset 0. Other names are
		// resolved by m_eAssetsType. With no storage selected, false is returned.
		if( i_szFileName.charAt(0) == '/' )
		{
			try
			{
				File poFile = new File(i_szFileName);
				fileSize = poFile.length();				
				FileInputStream poFileInputStream = new FileInputStream( poFile );
				if(poFileInputStream!=null)
				{
					FileDescriptor fd = poFileInputStream.getFD();
					nativeRead(fd, offset, fileSize, io_ppBuffer, io_pSize, i_iOffset);
					bResult = true;					
					poFileInputStream.close();					
				}
			}
			catch( IOException exc )
			{
				
			}
		}
		else
		{
			String szFileName;
			if(s_poGame.m_eAssetsType == EDT_AssetsType.DT_INTERNAL_ASSETS)
			{
				// Internal asset names carry the ".awb" suffix, the same convention used for the
				// check-file marker.
				szFileName = i_szFileName+".awb";
				AssetManager assetManager = s_poGame.getAssets();
				AssetFileDescriptor assFD;
				try 
				{
					assFD = assetManager.openFd( szFileName );
					
					if( null != assFD )
					{
						offset = assFD.getStartOffset();
	    				fileSize = assFD.getLength();
	    				FileDescriptor fd = assFD.getFileDescriptor();
						nativeRead(fd, offset, fileSize, io_ppBuffer, io_pSize, i_iOffset);
						bResult = true;		
						assFD.close();
					}
				} 
				catch (IOException e) 
				{
				}				
			}
			else if(s_poGame.m_eAssetsType  == EDT_AssetsType.DT_DOWNLOADED_ASSETS)
			{
				// Downloaded files sit under the folder chosen by setPathForDownloadedData or
				// found by the asset check, with the same relative name native code asked for.
				szFileName = s_poGame.m_szDownloadedAssetsPath+"/"+i_szFileName;
				try
				{
	    			File poFile = new File(szFileName);
	    			fileSize = poFile.length();
					FileInputStream poFileInputStream = new FileInputStream( poFile );
					if(poFileInputStream!=null)
					{
						FileDescriptor fd = poFileInputStream.getFD();
						nativeRead(fd, offset, fileSize, io_ppBuffer, io_pSize, i_iOffset);
						bResult = true;
						poFileInputStream.close();
					}
				}
				catch( IOException exc )
				{
				}
			}
		}
		
		return bResult;
	}
	
	/**
	 * Static, so it can be called without an instance; it writes to the current s_poGame.
	 */
	public static void setGameCanExit( boolean i_bGameCanExit )
	{
		s_poGame.m_bGameCanExit = i_bGameCanExit;
	}
	
	public RelativeLayout getGameLayout()
	{
		return m_poGameLayout;
	}

	/**
	 * Native entry points. Which game and build target this is, the customer flags and screen-size
	 * decisions come from native code and drive pack and billing choices.
	 */
	public static native int nativeGetOGLESVersion();
	public static native String nativeGetPackageName();
	public static native String nativeGetGameName();
	private static native boolean nativeWillBeWideScreen(float i_fWidth, float i_fHeight);
	private static native boolean nativeWillBeFlashInHiRes(float i_fWidth, float i_fHeight);
	public static native boolean nativeRead( FileDescriptor i_poFileDescriptor, long i_lOffset, long i_lFileSize, int i_ppBuffer, int io_pSize, int i_iOffset );

	public static native boolean nativeCppTargetIsDebug();
	public static native boolean nativeCppTargetIsRelease();
	public static native boolean nativeCppTargetIsDistribution();
	public static native void nativeSetArcadeSupport();	
	public static native Handler nativeNewHandler();
	public static native boolean nativeIsCustomerDTales();
	public static native boolean nativeIsCustomerTencent();	
	/**
	 * Touch and key input arrive as frames: nativeInputStartFrame, several nativeInputUpdate
	 * calls, then nativeInputEndFrame.
	 */
	private static native void nativeInputStartFrame();
	private static native void nativeInputEndFrame( long i_lTime, int i_iAction );
	private static native boolean nativeInputSystemKeyTest( int i_iKeyCode );
	private static native void nativeInputAccelerometers( long  i_lTimestamp, float i_fX, float i_fY, float i_fZ );
	private static native boolean nativeInputKeyDown( int i_iKeyCode );
	private static native boolean nativeInputKeyUp( int i_iKeyCode );
	private static native void nativeInputUpdate( long i_lTime, int i_iAction, int i_iActionPointerId, int i_iPointerId, float i_fX, float i_fY );
	private static native void nativeOnPause();
	private static native void nativeOnResume();
	
	private static native void nativeSetDeviceIDCRC(String i_szDeviceIdCRC);
	
	public static native boolean nativeSimpleBooleanWalkTrought( boolean i_bValue);
	public static native String nativeNullOpOnGetDeviceId(String i_szRandomString);
	
	public static native int nativeKillIfAppNotLicensed( int i_iLicenseCheckResult );
	
	private static native void nativeSetObbFileName(String i_szFileName);
	/**
	 * Return the in app billing interface; exits the application when it
	 * has not been initialized yet.
	 * 
	 * @return
	 *   The in app billing interface created by initGame
	 */
    public static InAppBillingInterface getInAppBillingInterface()
	{
	    // Exits the process with status 1 when initGame has not created a billing interface,
	    // including when neither customer flag was true.
	    if( null == s_poGame.m_poInAppBillingInterface )
		{
    	    System.err.println("InAppBillingInterface not initialized!!!");
    	    System.exit(1);
    	}

    	return s_poGame.m_poInAppBillingInterface;
	}

    /**
     * Exits the process with status 1 when called before initGame.
     */
    public static MusicPlayer getMusicPlayer()
    {
    	if( null == s_poGame.m_oMusicPlayer )
    	{
    		System.err.println("MusicPlayer not initialized!!!");
    		System.exit(1);
    	}
    	
    	return s_poGame.m_oMusicPlayer;
    }
    
    /**
     * Same rule as the music player: before initGame, the process exits with status 1.
     */
    public static VideoPlayer getVideoPlayer()
    {
    	if( null == s_poGame.m_poVideoPlayer )
    	{
    		System.err.println("VideoPlayer not initialized!!!");
    		System.exit(1);
    	}
    	
    	return s_poGame.m_poVideoPlayer;
    }
    /**
	 * Return the AssetManager for this application.
	 */
    public static AssetManager getAssetManager()
    {
    	return s_poGame.getAssets();
    }
    
    public boolean IsGameInitialized(){ return m_bInit; }
    
	// Google Play expansion files download
    private IStub mDownloaderClientStub;
    /**
     * Proxy to the download service; created when the stub connects.
     */
    private IDownloaderService mRemoteService;
    /**
     * Passes the stub's messenger to the service so its progress and state callbacks reach this
     * activity.
     */
    public void onServiceConnected(Messenger m) 
    {
         mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
         mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }
    /**
     * Percent is computed in long arithmetic, multiplied before dividing. For example, 30 of 120
     * units gives 25. iCurrentImage is the larger of elapsed time divided by 8 seconds and percent
     * divided by 25, modulo 4: after 20 s at 25%, max(2, 1) gives 2.
     */
    public void onDownloadProgress(DownloadProgressInfo progress) 
    {
    	Time oTime = new Time();
    	oTime.setToNow();    	
    	long lActual = oTime.toMillis(false);
    	if( m_lDownloadTimeStart == 0 )
    		m_lDownloadTimeStart = lActual;

		long lProgress = progress.mOverallProgress*100/progress.mOverallTotal;
		int iCurrentImage = (int)(Math.max((lActual-m_lDownloadTimeStart)/8000, lProgress/25) %4);

		ProgressBar poProgressBar = (ProgressBar)s_poGame.findViewById(R.id.progressBar);
		if( null != poProgressBar )
			poProgressBar.setProgress((int)lProgress);
		
		TextView poPercentageTextView = (TextView)s_poGame.findViewById(R.id.percentage);
		if( null != poPercentageTextView )
			poPercentageTextView.setText(String.valueOf(lProgress)+"%");
		
		// Tens of percent pick the status string: 1 to 9 use the matching text, anything else,
		// including 0 and 10 at 100%, uses the text for stage 0.
		int iCurrentText = (int)(lProgress/10);
		TextView poStatusTextView = (TextView)s_poGame.findViewById(R.id.status);
		if( null != poStatusTextView )
		{	
			switch( iCurrentText )
			{
				case 1:  poStatusTextView.setText(R.string.downloading1);  break;
				case 2:  poStatusTextView.setText(R.string.downloading2);  break;
				case 3:  poStatusTextView.setText(R.string.downloading3);  break;
				case 4:  poStatusTextView.setText(R.string.downloading4);  break;
				case 5:  poStatusTextView.setText(R.string.downloading5);  break;
				case 6:  poStatusTextView.setText(R.string.downloading6);  break;
				case 7:  poStatusTextView.setText(R.string.downloading7);  break;
				case 8:  poStatusTextView.setText(R.string.downloading8);  break;
				case 9:  poStatusTextView.setText(R.string.downloading9);  break;
				default: poStatusTextView.setText(R.string.downloading0 ); break;
			}
		}
		
		View poGameLayout = findViewById(R.id.gamelayout);
		if( null != poGameLayout )
		{
			switch( iCurrentImage )
			{
				case 1: poGameLayout.setBackgroundResource(R.drawable.download); break;
				case 2: poGameLayout.setBackgroundResource(R.drawable.download); break;
				case 3: poGameLayout.setBackgroundResource(R.drawable.download); break;
				default: poGameLayout.setBackgroundResource(R.drawable.download); break;
			}
		}
		
	}

	/**
	 * On completion, the new expansion file goes to native code and the assets are marked managed,
	 * then the login or the game follows. Every other state shows the library's text for that
	 * state.
	 */
	public void onDownloadStateChanged(int newState) 
	{
		switch( newState )
		{
			case IDownloaderClient.STATE_COMPLETED:
				s_bDownloadingData = false;
        		Context appContext = getApplicationContext();
        		 
				try
				{
					int versionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
					 
					// Build the full path to the app's expansion files
					String[] aszExpansionFileName = APKExpansionSupport.getAPKExpansionFiles(getApplicationContext(), versionCode, versionCode);
					 
					if( aszExpansionFileName.length > 0 )
						nativeSetObbFileName(aszExpansionFileName[0]);
				}
				catch( PackageManager.NameNotFoundException e )
				{
				}
					
	        	m_bAssetsManaged = true;

       			m_bReadyToShowLogin = true;
				if(MSDKWrapper.GetInstance().NeedLogin() == true)
				{
					showMidasLogin();
				}
				else
				{
					if(s_poGame.IsAlive())
						s_poGame.initGame();
				}
				break;
			default:
				TextView poStatusTextView = (TextView)s_poGame.findViewById(R.id.status);
				if( null != poStatusTextView )
					poStatusTextView.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
				break;
		}
	}
	
	
	/**
	 * Identifier precedence: the telephony device ID if non-empty, then the Build serial on
	 * Gingerbread or later, then the secure ANDROID_ID. The raw value is cached; its CRC is
	 * computed again on every call.
	 */
	public static String getDeviceIdCRC()
	{
		if( null == s_szDeviceID )
		{
			// Default identifier
			s_szDeviceID = Settings.Secure.getString(Main.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			
			// Api 9 and above uses Build.SERIAL
			// Overrides the default identifier if a serial is present
			int iSDKLevel = Integer.parseInt(Build.VERSION.SDK);
			if( iSDKLevel >= Build.VERSION_CODES.GINGERBREAD )
			{
				String szDeviceSerial = Build.SERIAL;
				if (null != szDeviceSerial && szDeviceSerial.length() > 0)
					s_szDeviceID = szDeviceSerial;
			}
			
			// Telephone ID, if present (generally will not be present on tablets)
			// Overrides other ID's if present.
			TelephonyManager poTelephonyManager = (TelephonyManager)Main.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			if(null != poTelephonyManager)
			{
				String szImei = poTelephonyManager.getDeviceId();
				if (null != szImei && szImei.length() > 0)
					s_szDeviceID = szImei;
			}
		}

		// Callers always receive the 8-character CRC, never the raw identifier.
		return getCRC32Hex(s_szDeviceID);
	 }
	
	/**
	 * CRC32 of the string's bytes in the platform's default charset, as lowercase hex padded to 8
	 * characters. For example, a checksum of 0x1a2b becomes "00001a2b".
	 */
	public static String getCRC32Hex(String i_szInput)
	{
		String szRet;
	 	byte[] abBytes = i_szInput.getBytes();
	 	Checksum oChecksum = new CRC32();
	 	oChecksum.update(abBytes, 0, abBytes.length);
	 	szRet = Long.toHexString(oChecksum.getValue());
		
	 	while(szRet.length() < 8)
	 		szRet = "0" + szRet;
	 	
	 	return szRet;
	}
    
	public static String getSavePath()
	{
		return s_poGame.getFilesDir().getAbsolutePath();
	}
	
	public static void createSavePathSubfolder(String i_szCompletePath)
	{
		File f = new File(getSavePath() + "/" + i_szCompletePath);
		if(!f.isDirectory())
			f.mkdirs();
	}
	
	/**
	 * Must run on the thread that owns the current GL context, since it reads pixels through
	 * eglGetCurrentContext. The capture is saved as a JPEG at quality 100 in a folder on external
	 * storage, then a media broadcast is sent for that storage.
	 */
	public static void GrabAndSave(String i_szFileName)
	{
		String szProductName = "BQR";
		File imageFileFolder = new File(Environment.getExternalStorageDirectory(), szProductName);
	    imageFileFolder.mkdir();
	    FileOutputStream out = null;	  
	    File imageFileName = new File(imageFileFolder, i_szFileName+".jpg");

	    int iWidth = glCaps.getWidth();
	    int iHeight = glCaps.getHeight();
	    int iImageSize = iWidth*iHeight;
	    int iBitmapContent[] = new int[iImageSize];
	    int iBitmapContentFlipped[] = new int[iImageSize];
	    IntBuffer oIntegerBuffer = IntBuffer.wrap(iBitmapContent);
	    oIntegerBuffer.position(0);
	    EGL10 egl = (EGL10) EGLContext.getEGL();
	    GL10 gl = (GL10)egl.eglGetCurrentContext().getGL();
	    gl.glReadPixels(0, 0, iWidth, iHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, oIntegerBuffer);
	    // Scambio i canali rosso e blu e capovolgo l'immagine verticalmente
	    int iWordIndex = 0;
	    // Swaps the first and third bytes of each pixel and flips the rows, because GL rows start
	    // at the bottom. For example, 0xFF332211 becomes 0xFF112233, and row 0 is written to row
	    // iHeight-1.
	    for (int j = 0; j < iHeight; j++) 
	    {
	        for (int k = 0; k < iWidth; k++) 
	        {
	            int iWord = iBitmapContent[iWordIndex];
	            int iIntensity1 = (iWord >> 16) & 0xff;
	            int iIntensity2 = (iWord << 16) & 0xff0000;
	            iWord = (iWord & 0xff00ff00) | iIntensity1 | iIntensity2;
	            iBitmapContentFlipped[(iHeight-j-1) * iWidth + k] = iWord;
	            iWordIndex++;
	        } 
	    }
	    	    
	    Bitmap bmp = Bitmap.createBitmap(iBitmapContentFlipped, iWidth, iHeight, Bitmap.Config.ARGB_8888);
	    try 
	    {
	        out = new FileOutputStream(imageFileName);
	        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
	        out.flush();
	        out.close();
	        s_poGame.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
	                Uri.parse("file://" +  Environment.getExternalStorageDirectory())));

	    } catch (Exception e) 
	    {
	         e.printStackTrace();
	    }		
	}
	
	/**
	 * Deletes the internal and external "assets" folders on a background thread, at most once per
	 * process.
	 */
	private void deleteAssets()
	{
		if( false == s_bDeleteAssetsDone )
		{
			s_bDeleteAssetsDone = true;
			
			AsyncTask<Void, Void, Integer > poTask = new AsyncTask<Void, Void, Integer>()
			{
				@Override protected Integer doInBackground( Void... params )
				{
					File poFilesDir = getDir("assets", 0);
					if( null != poFilesDir )
					{
						File poFile = new File(poFilesDir.getAbsolutePath());
						
						if( poFile.exists() )
							deleteRecursive(poFile);
					}
					
					File poExternalDir = s_poGame.getExternalFilesDir(null);
		
					if(null != poExternalDir )
					{
						File poFile = new File(poExternalDir.getAbsolutePath()+"/assets");
						
						if( poFile.exists() )
							deleteRecursive(poFile);
					}
					return 1;
				}
			};
			
			poTask.execute();
		}
	}
	
	/**
	 * Removes the children before the directory itself, because File.delete fails on a directory
	 * that is not empty.
	 */
	private void deleteRecursive(File i_poDir)
	{
	    if( i_poDir.isDirectory())
	        for( String szChild : i_poDir.list())
	            deleteRecursive(new File(i_poDir, szChild));

	    i_poDir.delete();
	}
}
