/*
 * Shows a packaged video full-screen over the game layout and pauses the game view while it plays.
 * play, stop and skip post their work to the UI thread, which is where the player and surface
 * fields are read and written. end is the one teardown path: it runs on completion, on stop or
 * skip, after a load error, and before each new play.
 */
package com.tencent.tmgp.QuestRush.services;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.tencent.tmgp.QuestRush.AssetsUser;
import com.tencent.tmgp.QuestRush.Main;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Plays a packaged video over the game layout, with the game view hidden while it plays. It ends
 * when the video completes, or on skip() and stop(), and the game view comes back.
 */
public class VideoPlayer extends AssetsUser implements MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {
	private Main m_oGame;
	private MediaPlayer m_oMediaPlayer = null;
	private SurfaceView m_oSurfaceView = null;

	public VideoPlayer (Main i_oMainActivity) {
		super (i_oMainActivity);
		m_oGame = i_oMainActivity;
	}

	public void play (final String i_szFileName) {
		m_oGame.runOnUiThread (new Runnable () {
			public void run () {
				end ();
				// Created before the asset is opened, since setSource below hands the asset's
				// descriptor range to this player.
				m_oMediaPlayer = new MediaPlayer ();
				try {
					if (!openFile (i_szFileName))
						throw new IOException ("no asset " + i_szFileName);
					m_oMediaPlayer.setOnCompletionListener (VideoPlayer.this);
					// prepare is synchronous, so a file the player cannot read fails here, before
					// any view is added or the game is paused.
					m_oMediaPlayer.prepare ();
					// The video goes over the game; its surface is handed to the player once it exists.
					m_oSurfaceView = new SurfaceView (m_oGame);
					m_oSurfaceView.getHolder ().addCallback (VideoPlayer.this);
					m_oGame.getGameLayout ().addView (m_oSurfaceView, new RelativeLayout.LayoutParams (
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					m_oGame.pauseGameView ();
					// Playback starts before the surface exists; surfaceCreated attaches the
					// display once the view is laid out.
					m_oMediaPlayer.start ();
				} catch (IOException ex) {
					Log.e ("dtales", "Video error: " + ex.getMessage ());
					// Releases the half-built player and resumes the game view, so a failed video
					// leaves the game running.
					end ();
				}
			}
		});
	}

	public void skip () {
		stop ();
	}

	public void stop () {
		m_oGame.runOnUiThread (new Runnable () {
			public void run () {
				end ();
			}
		});
	}

	/**
	 * The null check makes a second call harmless, as when completion is followed by stop. The
	 * player is released and nulled before the view is removed, so a surfaceDestroyed that follows
	 * sees null and leaves the released player alone.
	 */
	private void end () {
		if (null == m_oMediaPlayer)
			return;
		m_oMediaPlayer.release ();
		m_oMediaPlayer = null;
		if (null != m_oSurfaceView) {
			m_oGame.getGameLayout ().removeView (m_oSurfaceView);
			m_oSurfaceView = null;
		}
		m_oGame.resumeGameView ();
	}

	@Override
	public void onCompletion (MediaPlayer i_oMediaPlayer) {
		end ();
	}

	@Override
	public void surfaceCreated (SurfaceHolder i_oHolder) {
		if (null != m_oMediaPlayer)
			m_oMediaPlayer.setDisplay (i_oHolder);
	}

	@Override
	public void surfaceChanged (SurfaceHolder i_oHolder, int i_iFormat, int i_iWidth, int i_iHeight) {
	}

	@Override
	public void surfaceDestroyed (SurfaceHolder i_oHolder) {
		if (null != m_oMediaPlayer)
			m_oMediaPlayer.setDisplay (null);
	}

	/**
	 * Any failure from setDataSource, checked or runtime, becomes false, and play then reports it
	 * as an IOException and tears down.
	 */
	@Override
	protected boolean setSource (final FileDescriptor i_pFileDescriptor, final long i_lOffset, final long i_lLength) {
		try {
			m_oMediaPlayer.setDataSource (i_pFileDescriptor, i_lOffset, i_lLength);
			return true;
		} catch (IOException e) {
			Log.e ("dtales", "Error: " + e.getMessage ());
		} catch (RuntimeException e) {
			Log.e ("dtales", "Error: " + e.getMessage ());
		}
		return false;
	}
}
