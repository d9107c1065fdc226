/*
 * Plays one music asset at a time through a MediaPlayer loaded by AssetsUser.openFile. The last
 * file name, volume and loop flag, plus the position saved by release, live in static fields so a
 * later instance can take up the same track. release saves the position and raises
 * s_bRestoreState, and the next successful play seeks there and reapplies volume and looping once.
 * Nothing starts while Main reports the activity in the background.
 */
package com.tencent.tmgp.QuestRush.services;

import android.media.MediaPlayer;
import android.util.Log;

import com.tencent.tmgp.QuestRush.AssetsUser;
import com.tencent.tmgp.QuestRush.Main;

import java.io.FileDescriptor;
import java.io.IOException;

public class MusicPlayer extends AssetsUser {
	private static boolean s_bRestoreState = false;
	private static String s_szFileName = null;
	private static int s_iPosition = 0;
	private static float s_fVolume = 0.0f;
	private static boolean s_bLoop = false;

	private String m_szFileName = null;
	private MediaPlayer m_oMediaPlayer;
	
	public MusicPlayer (Main i_oMainActivity) {
		super (i_oMainActivity);
		
		m_oMediaPlayer = new MediaPlayer ();
	}
	
	public void play (final String i_szFileName) {
		// Stored before the background check, so a request made in the background is replayed
		// later by resume.
		s_szFileName = i_szFileName;
		
		// no audio on pause.
		if (Main.getInstance ().IsActivityInBackground ()) {
			return;
		}

		// try to play the new file.
		try {
			if (super.openFile (i_szFileName)) {
				m_oMediaPlayer.prepare ();

				// restore status.
				if (s_bRestoreState) {
					// Applied only on the first successful play after release, then the flag is
					// cleared.
					m_oMediaPlayer.seekTo (s_iPosition);
					m_oMediaPlayer.setVolume (s_fVolume, s_fVolume);
					m_oMediaPlayer.setLooping (s_bLoop);
					s_bRestoreState = false;
				}

				// play it.
				m_oMediaPlayer.start ();

				// store file name.
				m_szFileName = i_szFileName;
			}
		} catch (IOException ex) {
		}
	}
	
	public void stop () {
		// Stops and resets only a playing player; clearing both names makes a later resume do
		// nothing.
		if (m_oMediaPlayer.isPlaying ()) {
			m_oMediaPlayer.stop ();
			m_oMediaPlayer.reset ();
		}
		// nothing left to resume or restore.
		m_szFileName = null;
		s_szFileName = null;
	}
	
	public void pause () {
		if (m_oMediaPlayer.isPlaying ()) {
			m_oMediaPlayer.pause ();
		}
	}

	public void resume () {
		// no audio on pause.
		if (Main.getInstance ().IsActivityInBackground ()) {
			return;
		}
		
		// not playing?
    	if (!m_oMediaPlayer.isPlaying ()) {
    		
    		// there is a song to restore.
    		if (m_szFileName != null) {
    			// A track loaded in this instance continues from where pause left it.
    			m_oMediaPlayer.start ();
    			
    		// restore the last song.
    		} else if (s_szFileName != null) {
    			// No track in this instance, as for a new one after release: reload the last file,
    			// which play seeks to the saved position.
    			play (s_szFileName);
    		}
    	}
	}
	
	public void setGain (final float i_fVolume) {
		s_fVolume = i_fVolume;
		m_oMediaPlayer.setVolume (i_fVolume, i_fVolume);
	}
	
	public void setLoop (final boolean i_bLoop) {
		s_bLoop = i_bLoop;
		m_oMediaPlayer.setLooping (i_bLoop);
	}
	
	public boolean isPlaying () {
		return m_oMediaPlayer.isPlaying ();
	}

	public void release () {
		// store status
		s_iPosition = m_oMediaPlayer.getCurrentPosition (); 
		s_bRestoreState = true;
		
		// release
        m_oMediaPlayer.release ();
	}
	
	@Override
	protected boolean setSource (final FileDescriptor i_pFileDescriptor, final long i_lOffset, final long i_lLength) {
		// reset brings the player back to the idle state setDataSource requires; any of the three
		// exceptions is logged and reported as false.
		try {
			// a new source needs an idle player.
			m_oMediaPlayer.reset ();
			m_oMediaPlayer.setDataSource (i_pFileDescriptor, i_lOffset, i_lLength);
			return true;
			
		} catch (IllegalArgumentException e) {
			Log.e ("dtales", "Error: " +e.getMessage() + " " + e.getCause());
		} catch (IllegalStateException e) {
			Log.e ("dtales", "Error: " +e.getMessage() + " " + e.getCause());
		} catch (IOException e) {
			Log.e ("dtales", "Error: " +e.getMessage() + " " + e.getCause());
		}		
		return false;
	}
	
	// Hash
    public static final byte [] SALT =
        new byte [] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };	
}
