/*
 * Runs Main under the host runner against a local asset CDN to check how the asset pack is
 * fetched. The first start downloads the pack and reaches the login screen. A failed download
 * offers Retry. Later starts fetch again only when Data.zip is gone or the download record does
 * not match. One test also drives AssetsDownloader directly on a pack of two archives.
 */
package com.tencent.tmgp.QuestRush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.tencent.tmgp.QuestRush.assetsDownloader.AssetsDownloadPackage;
import com.tencent.tmgp.QuestRush.assetsDownloader.AssetsDownloader;
import com.tencent.tmgp.QuestRush.assetsDownloader.DownloadTask;
import com.tencent.tmgp.QuestRush.host.AssetCdn;
import com.tencent.tmgp.QuestRush.host.Host;
import com.tencent.tmgp.QuestRush.host.HostRunner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(HostRunner.class)
public class AssetsTest {
	private static final File PACK = new File("stubs/cdn/Assets_LowResPVRTC4.zip");

	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	private AssetCdn cdn;

	/**
	 * Every test sets cdn before Host.start, and it is stopped here after the host.
	 */
	@After
	public void stop() {
		Host.stop();
		cdn.stop();
	}

	/** The downloaded-assets folder: internal or external, where downloaded.txt is. */
	private static File assetsFolder() {
		// The internal folder is used only if it already holds the check file; otherwise the
		// assets subfolder of the external files folder is taken.
		File oInternal = RuntimeEnvironment.getApplication().getDir("assets", 0);
		return new File(oInternal, Main.CHECK_FILENAME).exists() ? oInternal
			: new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "assets");
	}

	private boolean login() {
		// The guest login button on screen marks the end of loading; the wait gives up after 30000
		// ms.
		return Host.runUntil(() -> Host.screen().contains("midas_btn_guest"), 30000);
	}

	@Test
	public void firstStartDownloadsThePackNamedFromTheCapsThenLogsIn() throws Exception {
		cdn = new AssetCdn(new File("stubs/cdn"));
		Host.start();
		assertTrue(Host.screens.toString(), login());
		// Integer halving, so 2 or 3 recorded requests pass and 4 would not; the first request
		// must name the pack.
		assertEquals(1, cdn.requests.size() / 2);
		assertTrue(cdn.requests.get(0), cdn.requests.get(0).endsWith("/Assets_LowResPVRTC4.zip"));
		// The saved Data.zip must equal the served pack byte for byte.
		assertArrayEquals(Files.readAllBytes(PACK.toPath()), Files.readAllBytes(new File(assetsFolder(), "Data.zip").toPath()));
		assertTrue(Host.screens.toString(), Host.screens.stream().anyMatch(s -> s.contains("progressBar") && s.contains("status")));

		// A pack of two archives: each downloaded, then unzipped beside downloaded.txt.
		cdn.stop();
		cdn = new AssetCdn(served.getRoot());
		Files.copy(new File("src/test/assets/DataFiles.mp3").toPath(), new File(served.getRoot(), "Pack.zip").toPath());
		File oFolder = served.newFolder("two");
		AssetsDownloadPackage oPack = new AssetsDownloadPackage();
		// Both entries point at the same served Pack.zip.
		oPack.addDownloadAssetInfo("A.zip", "http://cdn.example/Pack.zip");
		oPack.addDownloadAssetInfo("B.zip", "http://cdn.example/Pack.zip");
		// A task with no status updates, so the downloader is driven directly and its result is
		// read right after each call.
		DownloadTask oTask = new DownloadTask() {
			public void updateDownloadStatus() {
			}
		};
		AssetsDownloader oDownloader = new AssetsDownloader(oFolder.getPath(), oPack, Main.EDT_AssetsGraphicType.DT_LOW_RES);
		oDownloader.SetOwner(oTask);
		oDownloader.DownloadAndUnzipAssets(oTask);
		assertEquals(AssetsDownloader.EDT_Result.DT_OK, oDownloader.GetResult());
		assertTrue(new File(oFolder, Main.CHECK_FILENAME).exists());
		// The data files archive inside the app is unzipped over them.
		assertTrue(new File(oFolder, "datafiles.txt").delete());
		oDownloader = new AssetsDownloader(oFolder.getPath());
		oDownloader.SetOwner(oTask);
		oDownloader.OverwriteDataFiles(oTask);
		assertEquals(AssetsDownloader.EDT_Result.DT_OK, oDownloader.GetResult());
		assertTrue(new File(oFolder, "datafiles.txt").exists());
	}

	@Test
	public void aNetworkErrorOffersRetryAndClose() throws Exception {
		cdn = new AssetCdn(served.getRoot());
		Host.start();
		// With an empty CDN root the first download fails, and the test waits for the error
		// dialog.
		assertTrue(Host.runUntil(() -> null != Host.dialog(), 30000));
		AlertDialog oDialog = (AlertDialog) Host.dialog();
		assertEquals("Retry", oDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Close", oDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		// The pack is served only from this point, so it is the retry that succeeds.
		Files.copy(PACK.toPath(), new File(served.getRoot(), PACK.getName()).toPath());
		oDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.screens.toString(), login());
		assertTrue(new File(assetsFolder(), "Data.zip").exists());
	}

	@Test
	public void laterStartsDownloadOnlyWhatIsMissingOrOfAnotherDevice() throws Exception {
		cdn = new AssetCdn(new File("stubs/cdn"));
		Host.start();
		assertTrue(login());
		// The request count of one full download, used as the unit for the later checks.
		int iRequests = cdn.requests.size();

		// downloaded.txt and Data.zip of this device: straight to the login screen
		Host.stop();
		Host.start();
		assertTrue(login());
		// No new request and no progress screen: the existing record and archive are accepted.
		assertEquals(iRequests, cdn.requests.size());
		assertFalse(Host.screens.toString(), Host.screens.stream().anyMatch(s -> s.contains("progressBar")));

		// downloaded.txt without Data.zip: downloaded again
		assertTrue(new File(assetsFolder(), "Data.zip").delete());
		Host.stop();
		Host.start();
		assertTrue(login());
		// A missing Data.zip alone costs one more full download, the same number of requests as
		// the first.
		assertEquals(iRequests * 2, cdn.requests.size());
		assertTrue(new File(assetsFolder(), "Data.zip").exists());

		// downloaded.txt of another device: downloaded again
		try (DataOutputStream oRecord = new DataOutputStream(new FileOutputStream(new File(assetsFolder(), Main.CHECK_FILENAME)))) {
			oRecord.writeInt(1);
			oRecord.writeInt(2026);
			oRecord.writeInt(280);
			oRecord.writeInt(1);
			oRecord.writeUTF("0badf00d");
		}
		Host.stop();
		Host.start();
		assertTrue(login());
		assertEquals(iRequests * 3, cdn.requests.size());
	}
}
