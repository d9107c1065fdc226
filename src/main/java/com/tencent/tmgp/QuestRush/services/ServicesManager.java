/*
 * Static entry points that forward save paths, music, video, screen capture, memory file reads,
 * MSDK flags, in-app billing and screen size to Main, MSDKWrapper and glCaps. No state is kept
 * here; each call acts on whatever MusicPlayer, video player or InAppBillingInterface Main returns
 * at that moment.
 */
package com.tencent.tmgp.QuestRush.services;

import com.tencent.tmgp.QuestRush.MSDKWrapper;
import com.tencent.tmgp.QuestRush.Main;
import com.tencent.tmgp.QuestRush.glCaps;

public class ServicesManager {

	public static String getDeviceId() {
		return Main.getDeviceIdCRC();
	}

	// save
	
	public static String getSavePath () {
		return Main.getSavePath();
	}
	
	public static void createSavePathSubfolder (String i_szPath) {
		Main.createSavePathSubfolder(i_szPath);
	}
	
	// audio

	public static void playMusic (final String i_szFileName) {
		// Called while the activity is in the background, this only records the file name for a
		// later resume.
		Main.getMusicPlayer ().play (i_szFileName);
	}
	
	public static void stopMusic () {
		Main.getMusicPlayer ().stop ();
	}
	
	public static void setGain (final float i_fGain) {
		Main.getMusicPlayer ().setGain (i_fGain);
	}
	
	public static void setLoop (final boolean i_bLoop) {
		Main.getMusicPlayer ().setLoop (i_bLoop);
	}
	
	public static boolean isPlaying () {
		return Main.getMusicPlayer ().isPlaying ();
	}

	// record
	
	public static void GrabAndSave (final String i_szFileName) {
		Main.GrabAndSave(i_szFileName);
	}
	
	// video
	
	public static void playVideo (final String i_szFileName) {
		Main.getVideoPlayer ().play (i_szFileName);
	}
	
	public static void stopVideo () {
		Main.getVideoPlayer ().stop();
	}
	
	public static void SetNeedLogout () {
		MSDKWrapper.GetInstance().NeedLogout();
	}
	
	// MSDK
	
	public static void setGameCanExit (final boolean i_bExit) {
		Main.setGameCanExit (i_bExit);
	}

	// memory files

	public static boolean readFile (final String i_szFileName, final int io_ppBuffer, final int io_pSize, final int i_iOffset) {
		return Main.readFile (i_szFileName, io_ppBuffer, io_pSize, i_iOffset);
	}
	
	// iap
	
	public static void addItem(final String itemStoreKey, boolean isConsumable)
	{
		// With MidasInAppBilling behind the interface, addItem and checkItemsPurchased do nothing.
		Main.getInAppBillingInterface().addItem(itemStoreKey, isConsumable);
	}
	
	public static void getItemsInfo() {
		Main.getInAppBillingInterface().getItemsInfo();
	}
	
	public static void purchaseItem(String itemStoreKey, boolean isConsumable) {
		// With MidasInAppBilling the payment is posted to the UI thread, so this returns before
		// any outcome, which arrives through its pay callback.
		Main.getInAppBillingInterface().purchaseItem(itemStoreKey, isConsumable);
	}
	
	public static void checkItemsPurchased(boolean notifyPurchase) {
		Main.getInAppBillingInterface().checkItemsPurchased(notifyPurchase);
	}

	//graphics
	
	public static int getScreenWidth() {
		return glCaps.getWidth ();
	}
	
	public static int getScreenHeight() {
		return glCaps.getHeight ();
	}
}
