// Stand-in for the game's native engine (libMain), which is not part of this source: Robolectric
// shadows of the natives that the Java code calls, in Main, gameRenderer and InAppBillingNative.
// It answers as a distribution build of "QuestRush" on GLES 2, hi-res from the size it is given,
// customer Tencent unless the system property questrush.customer says dtales. It keeps and logs
// what it is handed, so that a run shows it and a test can read it.
package com.tencent.tmgp.QuestRush.host;

import android.util.Log;
import android.view.KeyEvent;

import com.tencent.tmgp.QuestRush.Main;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class Engine {
	/** Everything the engine was handed, in order, but the frames, which are counted. */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	public static final AtomicInteger frames = new AtomicInteger();
	public static final AtomicInteger renders = new AtomicInteger();
	public static volatile String deviceId = null;
	public static volatile byte[] lastRead = null;

	private static void event(String i_szEvent) {
		events.add(i_szEvent);
		Log.d("Engine", i_szEvent);
	}

	/** How many events start with the given text. */
	public static int count(String i_szPrefix) {
		int iCount = 0;
		synchronized (events) {
			for (String szEvent : events)
				if (szEvent.startsWith(i_szPrefix))
					++iCount;
		}
		return iCount;
	}

	@Implements(Main.class)
	public static class MainNatives extends ShadowActivity {
		@Implementation
		protected static int nativeGetOGLESVersion() {
			return 2;
		}

		@Implementation
		protected static String nativeGetGameName() {
			return "QuestRush";
		}

		@Implementation
		protected static boolean nativeWillBeFlashInHiRes(float i_fWidth, float i_fHeight) {
			return Math.max(i_fWidth, i_fHeight) >= 1024 && Math.min(i_fWidth, i_fHeight) >= 600;
		}

		@Implementation
		protected static boolean nativeCppTargetIsDistribution() {
			return true;
		}

		@Implementation
		protected static boolean nativeIsCustomerDTales() {
			return "dtales".equalsIgnoreCase(System.getProperty("questrush.customer"));
		}

		@Implementation
		protected static boolean nativeIsCustomerTencent() {
			return !nativeIsCustomerDTales();
		}

		@Implementation
		protected static void nativeSetArcadeSupport() {
			event("nativeSetArcadeSupport");
		}

		@Implementation
		protected static void nativeSetDeviceIDCRC(String i_szDeviceIdCRC) {
			deviceId = i_szDeviceIdCRC;
			event("nativeSetDeviceIDCRC " + i_szDeviceIdCRC);
		}

		@Implementation
		protected static void nativeSetObbFileName(String i_szFileName) {
			event("nativeSetObbFileName " + i_szFileName);
		}

		@Implementation
		protected static boolean nativeRead(FileDescriptor i_poFileDescriptor, long i_lOffset, long i_lFileSize, int i_ppBuffer, int io_pSize, int i_iOffset) {
			ByteBuffer oBytes = ByteBuffer.allocate((int) i_lFileSize);
			try {
				// A positional read: the descriptor's own position stays, and its owner closes it.
				FileInputStream oStream = new FileInputStream(i_poFileDescriptor);
				while (oBytes.hasRemaining() && oStream.getChannel().read(oBytes, i_lOffset + oBytes.position()) > 0) {
				}
			} catch (IOException e) {
				event("nativeRead failed: " + e.getMessage());
				return false;
			}
			lastRead = oBytes.array();
			event("nativeRead " + i_lFileSize + " bytes at " + i_lOffset);
			return true;
		}

		@Implementation
		protected static void nativeInputStartFrame() {
			event("nativeInputStartFrame");
		}

		@Implementation
		protected static void nativeInputUpdate(long i_lTime, int i_iAction, int i_iActionPointerId, int i_iPointerId, float i_fX, float i_fY) {
			event("nativeInputUpdate " + i_lTime + " " + i_iAction + " " + i_iActionPointerId + " " + i_iPointerId + " " + i_fX + " " + i_fY);
		}

		@Implementation
		protected static void nativeInputEndFrame(long i_lTime, int i_iAction) {
			event("nativeInputEndFrame " + i_lTime + " " + i_iAction);
		}

		@Implementation
		protected static boolean nativeInputKeyDown(int i_iKeyCode) {
			event("nativeInputKeyDown " + i_iKeyCode);
			return true;
		}

		@Implementation
		protected static boolean nativeInputKeyUp(int i_iKeyCode) {
			event("nativeInputKeyUp " + i_iKeyCode);
			return true;
		}

		@Implementation
		protected static boolean nativeInputSystemKeyTest(int i_iKeyCode) {
			event("nativeInputSystemKeyTest " + i_iKeyCode);
			return new KeyEvent(KeyEvent.ACTION_DOWN, i_iKeyCode).isSystem();
		}

		@Implementation
		protected static void nativeInputAccelerometers(long i_lTimestamp, float i_fX, float i_fY, float i_fZ) {
			event("nativeInputAccelerometers " + i_fX + " " + i_fY + " " + i_fZ);
		}

		@Implementation
		protected static void nativeOnPause() {
			event("nativeOnPause");
		}

		@Implementation
		protected static void nativeOnResume() {
			event("nativeOnResume");
		}
	}

	@Implements(className = "com.tencent.tmgp.QuestRush.gameRenderer")
	public static class RendererNatives {
		@Implementation
		protected static void nativeInit() {
			event("nativeInit");
		}

		@Implementation
		protected static void nativeResize(int i_iWidth, int i_iHeight) {
			event("nativeResize " + i_iWidth + "x" + i_iHeight);
		}

		@Implementation
		protected static void nativeFrame() {
			frames.incrementAndGet();
		}

		@Implementation
		protected static void nativeRender() {
			renders.incrementAndGet();
		}

		@Implementation
		protected static void nativeRenderPause() {
			event("nativeRenderPause");
		}

		@Implementation
		protected static void nativeRenderResume() {
			event("nativeRenderResume");
		}
	}

	@Implements(className = "com.tencent.tmgp.QuestRush.services.InAppBillingNative")
	public static class BillingNatives {
		@Implementation
		protected static void setInfo(String i_szItemStoreKey, String i_szTitle, String i_szDescription, String i_szCurrencyCode, String i_szAmountMicros) {
			event("setInfo " + i_szItemStoreKey + " " + i_szCurrencyCode + " " + i_szAmountMicros + " " + i_szTitle);
		}

		@Implementation
		protected static void notifyPurchase(String i_szItemStoreKey) {
			event("notifyPurchase " + i_szItemStoreKey);
		}

		@Implementation
		protected static void notifyError(String i_szItemStoreKey, String i_szMessage) {
			event("notifyError " + i_szItemStoreKey + " " + i_szMessage);
		}

		@Implementation
		protected static void purchaseCancelled(String i_szItemStoreKey) {
			event("purchaseCancelled " + i_szItemStoreKey);
		}

		@Implementation
		protected static void nonConsumableItemPurchaseChecked(String i_szItemStoreKey) {
			event("nonConsumableItemPurchaseChecked " + i_szItemStoreKey);
		}
	}
}
