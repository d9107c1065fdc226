/*
 * Checks ServicesManager's save folders, music, video, screenshot and file reading on a started
 * game. Results are read from Robolectric's media player shadow, the game layout, the saved image
 * and Engine.lastRead, which is set only by the engine's nativeRead. Each test starts its own
 * game, and the host is stopped after it.
 */
package com.tencent.tmgp.QuestRush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.tencent.tmgp.QuestRush.host.Engine;
import com.tencent.tmgp.QuestRush.host.Host;
import com.tencent.tmgp.QuestRush.host.HostRunner;
import com.tencent.tmgp.QuestRush.services.ServicesManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(HostRunner.class)
public class ServicesTest {
	@Rule
	public TemporaryFolder files = new TemporaryFolder();

	@After
	public void stop() {
		Host.stop();
	}

	@Test
	public void savesGoUnderTheSavePath() throws Exception {
		Game.start();
		ServicesManager.createSavePathSubfolder("saves/slot1");
		assertTrue(new File(ServicesManager.getSavePath(), "saves/slot1").isDirectory());
	}

	@Test
	public void musicPlaysAPackagedAssetAndNothingInTheBackground() throws Exception {
		// A player's source reads as the first bytes of the file it was given.
		DataSource.setFileDescriptorTransform((oFd, lOffset) -> {
			ByteBuffer oStart = ByteBuffer.allocate(17);
			try {
				// The positional channel read leaves the descriptor's own position where it was.
				new FileInputStream(oFd).getChannel().read(oStart, lOffset);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return new String(oStart.array());
		});
		List<MediaPlayer> oPlayers = new ArrayList<MediaPlayer>();
		// Records every player as it is created; the first one is taken as the music player.
		ShadowMediaPlayer.setCreateListener((oPlayer, oShadow) -> oPlayers.add(oPlayer));
		Game.start();
		ShadowMediaPlayer oMusic = shadowOf(oPlayers.get(0));
		// As on a device: a call in the wrong state throws or ends in the error state.
		oMusic.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

		ServicesManager.playMusic("music.ogg");
		assertEquals(DataSource.toDataSource("placeholder music"), oMusic.getDataSource());
		assertTrue(ServicesManager.isPlaying());
		// The gain of 0.5 must appear exactly, with a delta of 0, as the left volume.
		ServicesManager.setGain(0.5f);
		ServicesManager.setLoop(true);
		assertEquals(0.5f, oMusic.getLeftVolume(), 0);
		assertTrue(oPlayers.get(0).isLooping());
		// A new track takes the place of the one that plays; a stopped one stays stopped through a pause.
		ServicesManager.playMusic("intro.mp4");
		assertEquals(DataSource.toDataSource("placeholder video"), oMusic.getDataSource());
		assertTrue(ServicesManager.isPlaying());
		ServicesManager.stopMusic();
		assertFalse(ServicesManager.isPlaying());
		Host.main.pause().resume();
		assertFalse(ServicesManager.isPlaying());
		// The pause and resume must neither restart the stopped player nor put it in the error
		// state.
		assertNotEquals(ShadowMediaPlayer.State.ERROR, oMusic.getState());

		// A missing asset must leave nothing playing rather than throw.
		ServicesManager.playMusic("no-such-music.ogg");
		assertFalse(ServicesManager.isPlaying());

		// While the activity is paused, a play request must not start the music.
		Host.main.pause();
		ServicesManager.playMusic("music.ogg");
		assertFalse(ServicesManager.isPlaying());
	}

	@Test
	public void aVideoPlaysOverTheGameUntilATouchOrItsEnd() throws Exception {
		Main oMain = Game.start();
		RelativeLayout oLayout = oMain.getGameLayout();
		// Child 0 is taken as the game view; the video adds a SurfaceView as child 1 and hides the
		// game view.
		View oGameView = oLayout.getChildAt(0);

		ServicesManager.playVideo("intro.mp4");
		assertTrue(oLayout.getChildAt(1) instanceof SurfaceView);
		assertEquals(View.INVISIBLE, oGameView.getVisibility());
		long lNow = SystemClock.uptimeMillis();
		// A touch down at (1, 1) ends the video, and one host step lets the removal run, after
		// which only the game view is left and it is visible again.
		oMain.onTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Host.step();
		assertEquals(1, oLayout.getChildCount());
		assertEquals(View.VISIBLE, oGameView.getVisibility());

		ServicesManager.playVideo("intro.mp4");
		assertEquals(2, oLayout.getChildCount());
		// With no touch, 3500 of host time must cover the video's end, which removes it in the
		// same way.
		Host.run(3500);
		assertEquals(1, oLayout.getChildCount());
		assertEquals(View.VISIBLE, oGameView.getVisibility());
	}

	@Test
	public void grabAndSaveWritesTheFrameFlippedWithRedAndBlueSwapped() throws Exception {
		Game.start();
		ServicesManager.GrabAndSave("shot");
		BufferedImage oShot = ImageIO.read(new File(Environment.getExternalStorageDirectory(), "BQR/shot.jpg"));
		assertEquals(glCaps.getWidth(), oShot.getWidth());
		assertEquals(glCaps.getHeight(), oShot.getHeight());
		// The GL frame's pixel (x, y) is red x, green y, blue 0x40; the image's first row is the last GL row.
		int iPixel = oShot.getRGB(100, 0);
		// JPEG is lossy, so each channel gets a tolerance of 4. On the image's first row, green is
		// the last GL row, height − 1, cut to 8 bits by & 0xFF; a height of 480, for example,
		// gives 479 & 0xFF = 223.
		assertEquals(100, iPixel >> 16 & 0xFF, 4);
		assertEquals((glCaps.getHeight() - 1) & 0xFF, iPixel >> 8 & 0xFF, 4);
		assertEquals(0x40, iPixel & 0xFF, 4);
	}

	@Test
	public void readFileHandsTheEngineTheBytesOfAPathOrADownloadedAsset() throws Exception {
		Game.start();
		File oFile = files.newFile("level.bin");
		Files.write(oFile.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		// An absolute path is read whole: readFile returns true and the engine receives all five
		// bytes.
		assertTrue(ServicesManager.readFile(oFile.getAbsolutePath(), 0, 0, 0));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Engine.lastRead);

		// A bare name is expected to be served from the downloaded assets, so its bytes must equal
		// stubs/cdn/Assets_LowResPVRTC4.zip.
		assertTrue(ServicesManager.readFile("Data.zip", 0, 0, 0));
		assertArrayEquals(Files.readAllBytes(new File("stubs/cdn/Assets_LowResPVRTC4.zip").toPath()), Engine.lastRead);

		// A name found neither as a file nor as an asset gives false.
		assertFalse(ServicesManager.readFile("no-such-file.bin", 0, 0, 0));
	}
}
