/*
 * Renderer that drives the native engine on the GL thread: onSurfaceCreated initializes and
 * resumes it, onSurfaceChanged stores a landscape size, and onDrawFrame runs one native frame and
 * render per call while not paused. Google installer builds delay the resize: onSurfaceChanged
 * starts a three-frame countdown, and onDrawFrame only counts down, without rendering, until
 * nativeResize fires at zero. ShowLoading skips frames the same way. Custom FTP builds resize at
 * once in onSurfaceChanged.
 */
package com.tencent.tmgp.QuestRush;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class gameRenderer implements GLSurfaceView.Renderer {
	public void onSurfaceCreated(GL10 i_poGlContext, EGLConfig i_poEglConfig) {
		nativeInit();
		nativeRenderResume();
		// setPause calls native code only when the flag actually changes, so a foreground start
		// after the resume above makes no extra call.
		setPause(Main.getInstance().IsActivityInBackground());
		// For Google Installer
		if (Main.EDT_InstallerType.eIT_Google == Main.s_eInstallerType) {
			// A new surface starts with both counters at zero and reloads the loading texture,
			// because GL resources do not survive surface loss.
			m_iResizeDelay = 0;
			m_iShowLoading = 0;
			initLoadingResources(i_poGlContext);
		}
	}

	public void onSurfaceChanged(GL10 i_poGlContext, int i_iWidth, int i_iHeight) {
		int iWidth  = i_iWidth;
		int iHeight = i_iHeight;
		// Swaps so the width is always the longer side, e.g. 720x1280 becomes 1280x720.
		if (iWidth < iHeight) {
			iWidth  = i_iHeight;
			iHeight = i_iWidth;
		}
		if (glCaps.isValidSize(iWidth, iHeight)) {
			m_iResizeW = iWidth;
			m_iResizeH = iHeight;
		}
		else {
			// If glCaps rejects the size, its own width and height are used instead.
			m_iResizeW = glCaps.getWidth();
			m_iResizeH = glCaps.getHeight();
		}
		// For custom FTP
		if (Main.EDT_InstallerType.eIT_CustomFTP == Main.s_eInstallerType) {
			nativeResize(m_iResizeW, m_iResizeH);
		}
		// Set for every installer type, but only Google builds count it down in onDrawFrame.
		m_iResizeDelay = 3;
	}

	public synchronized void onDrawFrame(GL10 i_poGlContext) {
		if (Main.EDT_InstallerType.eIT_Google == Main.s_eInstallerType &&
			(0 < m_iResizeDelay || 0 < m_iShowLoading)) {
			// Example after a resize: delay 3 gives 2, 1, then 0 on the third frame, which calls
			// nativeResize; the fourth frame renders normally. The loading counter goes negative
			// alongside and is ignored until ShowLoading resets it.
			--m_iResizeDelay;
			--m_iShowLoading;
			if (0 == m_iResizeDelay) {
				nativeResize(m_iResizeW, m_iResizeH);
			}
		}
		else if (!m_bPause) {
			nativeFrame();
			if (!m_bPause) {
				nativeRender();
			}
		}
	}

	// Synchronized with onDrawFrame, so the engine never pauses or resumes in the middle of a frame.
	public synchronized void setPause(boolean i_bValue) {
		if (i_bValue != m_bPause) {
			m_bPause = i_bValue;
			if (i_bValue) {
				nativeRenderPause();
			}
			else {
				nativeRenderResume();
			}
		}
	}
	
	public void ShowLoading() {
		// With the delay already spent, the next two Google frames only decrement, e.g. 2 to 1 to
		// 0, and skip native work; the delay goes to -1, so no extra resize fires.
		m_iShowLoading = 2;
	}
	
	// Private methods
	
	private boolean isTextureLoaded() {
		// True once the id array exists and its first slot is not -1.
		return (null != m_aiTxtLoadingId) && (-1 != m_aiTxtLoadingId[0]);
	}
	private void initLoadingResources(GL10 i_poGlContext) {
		// Load the texture
		if (!isTextureLoaded()) {
			// Resources are cleared every time there is onSurfaceCreated() happened
			if (null == m_aiTxtLoadingId) {
				m_aiTxtLoadingId = new int[1];
			}
			// A new texture name is generated only when none is held; otherwise the existing id is
			// rebound and refilled.
			i_poGlContext.glGenTextures(1, m_aiTxtLoadingId, 0);
		}
		i_poGlContext.glBindTexture(GL10.GL_TEXTURE_2D, m_aiTxtLoadingId[0]);
		i_poGlContext.glTexParameterf(GL10.GL_TEXTURE_2D, 
			GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		i_poGlContext.glTexParameterf(GL10.GL_TEXTURE_2D, 
			GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		i_poGlContext.glTexParameterf(GL10.GL_TEXTURE_2D, 
			GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		i_poGlContext.glTexParameterf(GL10.GL_TEXTURE_2D, 
			GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		Bitmap oBmp = BitmapFactory.decodeResource(
			Main.s_poGame.getApplicationContext().getResources(), 
			R.drawable.loading);
		// Uploads the loading bitmap as mip level 0 of the bound texture.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, oBmp, 0);
		// Init coordinate
		if (null == m_avTexCoord) {
			// Corners in the same order as the vertices below, mapping the full texture onto the
			// quad.
			float[] aCoord = {
				0.0f, 0.0f,
				1.0f, 0.0f,
				0.0f, 1.0f,
				1.0f, 1.0f	
			};
			// 4 bytes per float, in native byte order as GL expects, with the position reset so
			// reading starts at the first value.
			ByteBuffer vbb = ByteBuffer.allocateDirect(aCoord.length * 4);
			vbb.order(ByteOrder.nativeOrder());
			m_avTexCoord = vbb.asFloatBuffer();
			m_avTexCoord.put(aCoord);
			m_avTexCoord.position(0);
		}
		if (null == m_avPoint) {
			// A 128-unit square centred on the origin.
			float[] aPoint = {
				-64.0f,  64.0f,
				 64.0f,  64.0f,
				-64.0f, -64.0f,
				 64.0f, -64.0f	
			};
			ByteBuffer vbb = ByteBuffer.allocateDirect(aPoint.length * 4);
			vbb.order(ByteOrder.nativeOrder());
			m_avPoint = vbb.asFloatBuffer();
			m_avPoint.put(aPoint);
			m_avPoint.position(0);
		}
		if (null == m_aiIndices) {
			// Two triangles, (0,2,1) and (1,3,2), that cover the quad.
			short[] aIndex = {
				0, 2, 1,
				1, 3, 2
			};
			// 2 bytes per short index.
			ByteBuffer vbb = ByteBuffer.allocateDirect(aIndex.length * 2);
			vbb.order(ByteOrder.nativeOrder());
			m_aiIndices = vbb.asShortBuffer();
			m_aiIndices.put(aIndex);
			m_aiIndices.position(0);
		}
	}
	private void showLoading(GL10 i_poGlContext) {
	} 
	
	// Native methods

	private static native void nativeInit();
	private static native void nativeFrame();
    private static native void nativeRender();
    private static native void nativeResize(int width, int height);
    private static native void nativeRenderPause();
    private static native void nativeRenderResume();

    /* First 4 items for loading texture */
    private int[]       m_aiTxtLoadingId = null;
    private FloatBuffer m_avTexCoord = null;
    private FloatBuffer m_avPoint = null;
    private ShortBuffer m_aiIndices = null;
    // Job counter, part of showing loading
    private int m_iResizeDelay;
    /**
     * Landscape size from onSurfaceChanged, passed to nativeResize either at once or when the
     * delay reaches zero.
     */
    private int m_iResizeW;
    private int m_iResizeH;
    /**
     * Set to 2 by ShowLoading; it counts down each Google frame and may go negative.
     */
    private int m_iShowLoading;
    // Pause flag
    private boolean m_bPause = false;
}
