/*
 * GL surface view that asks native code for the GL ES version, creates a gameRenderer and forwards
 * pause, resume and loading requests to it. The renderer is paused before the GL thread stops and
 * unpaused before it restarts.
 */
package com.tencent.tmgp.QuestRush;

import android.content.Context;
import android.opengl.GLSurfaceView;

class gameGLSurfaceView extends GLSurfaceView {
	public gameGLSurfaceView(Context i_poContext) {
		super(i_poContext);
		if (Main.nativeGetOGLESVersion() == 2)
		{
			setEGLContextClientVersion(2);
		}
		setEGLConfigChooser(true);
		mRenderer = new gameRenderer();
		setRenderer(mRenderer);       
	}         

	@Override
	public void onPause() {
		mRenderer.setPause(true);
		super.onPause();
	}

	@Override
	public void onResume() {
		mRenderer.setPause(false);
		super.onResume();
	}
	
	public void ShowLoading(){
		mRenderer.ShowLoading();
	}

	gameRenderer mRenderer;   

}
