// Stand-in for the device's GPU, which Robolectric does not have: a shadow of GLSurfaceView whose
// render thread, while the view is attached and not paused, calls the renderer's onSurfaceCreated,
// onSurfaceChanged with the display's size, then onDrawFrame about 60 times a second; a surface
// created again after a pause, as when the context is lost. Its GL10 answers glGetString with the
// extensions of the system property questrush.gl.extensions (by default those of one device), and
// glReadPixels with a frame that it fills itself: red = x, green = y, blue = 0x40, alpha = 0xFF (bytes
// in RGBA order). EGLContext.getEGL()'s current context gives the same GL: under the host, the app's
// EGL10 and EGLContext are Egl10 and Context below (HostRunner), as Robolectric keeps the real ones
// out of its sandbox.
package com.tencent.tmgp.QuestRush.host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class GLDevice extends ShadowSurfaceView {
	public static final String DEFAULT_EXTENSIONS = "GL_OES_rgb8_rgba8 GL_OES_depth24 GL_OES_compressed_ETC1_RGB8_texture"
		+ " GL_IMG_texture_compression_pvrtc GL_EXT_texture_format_BGRA8888 GL_OES_texture_npot";

	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GLDevice.class.getClassLoader(), new Class<?>[] { GL10.class, GL.class }, GLDevice::glCall);
	private static final Context CONTEXT = new Context() {
		@Override
		public GL getGL() {
			return (GL) (Object) GL;
		}
	};
	private static final Egl10 EGL = (Egl10) Proxy.newProxyInstance(GLDevice.class.getClassLoader(), new Class<?>[] { Egl10.class },
		(oProxy, oMethod, aoArgs) -> "eglGetCurrentContext".equals(oMethod.getName()) ? CONTEXT : none(oProxy, oMethod, aoArgs));

	/** The app's EGL10 under the host: its current context. */
	public interface Egl10 extends EGL {
		Context eglGetCurrentContext();
	}

	/** The app's EGLContext under the host: EGL and the context's GL. */
	public abstract static class Context {
		public static EGL getEGL() {
			return EGL;
		}

		public abstract GL getGL();
	}

	@RealObject
	private GLSurfaceView m_oView;
	private GLSurfaceView.Renderer m_oRenderer;
	private volatile boolean m_bPaused = false;
	private volatile Thread m_oThread = null;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer i_oRenderer) {
		m_oRenderer = i_oRenderer;
	}

	@Implementation
	protected void onAttachedToWindow() {
		// The surface comes after the view is laid out: the holder's other callbacks hear of it, then
		// the render thread runs.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!m_oView.isAttachedToWindow())
				return;
			for (SurfaceHolder.Callback oCallback : new ArrayList<SurfaceHolder.Callback>(getFakeSurfaceHolder().getCallbacks()))
				if (oCallback != m_oView)
					oCallback.surfaceCreated(getFakeSurfaceHolder());
			if (!m_bPaused)
				startRendering();
		});
	}

	@Implementation
	protected void onDetachedFromWindow() {
		stopRendering();
	}

	@Implementation
	protected void onPause() {
		m_bPaused = true;
		stopRendering();
	}

	@Implementation
	protected void onResume() {
		m_bPaused = false;
		if (m_oView.isAttachedToWindow())
			startRendering();
	}

	private synchronized void startRendering() {
		if (null != m_oThread || null == m_oRenderer)
			return;
		m_oThread = new Thread(this::render, "GLThread");
		m_oThread.setDaemon(true);
		m_oThread.start();
	}

	private void stopRendering() {
		Thread oThread;
		synchronized (this) {
			oThread = m_oThread;
			m_oThread = null;
		}
		if (null != oThread && Thread.currentThread() != oThread) {
			try {
				oThread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void render() {
		DisplayMetrics oMetrics = m_oView.getResources().getDisplayMetrics();
		m_oRenderer.onSurfaceCreated(GL, null);
		m_oRenderer.onSurfaceChanged(GL, oMetrics.widthPixels, oMetrics.heightPixels);
		while (Thread.currentThread() == m_oThread) {
			m_oRenderer.onDrawFrame(GL);
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static Object glCall(Object i_oProxy, Method i_oMethod, Object[] i_aoArgs) {
		switch (i_oMethod.getName()) {
			case "glGetString":
				return GL10.GL_EXTENSIONS == (Integer) i_aoArgs[0]
					? System.getProperty("questrush.gl.extensions", DEFAULT_EXTENSIONS) : "QuestRush GL stand-in";
			case "glReadPixels":
				int iWidth = (Integer) i_aoArgs[2], iHeight = (Integer) i_aoArgs[3];
				IntBuffer oPixels = (IntBuffer) i_aoArgs[6];
				for (int y = 0; y < iHeight; ++y)
					for (int x = 0; x < iWidth; ++x)
						oPixels.put(y * iWidth + x, 0xFF000000 | 0x40 << 16 | (y & 0xFF) << 8 | (x & 0xFF));
				return null;
			default:
				return none(i_oProxy, i_oMethod, i_aoArgs);
		}
	}

	/** Every other call does nothing and answers the type's zero. */
	private static Object none(Object i_oProxy, Method i_oMethod, Object[] i_aoArgs) {
		Class<?> oType = i_oMethod.getReturnType();
		if ("equals".equals(i_oMethod.getName()))
			return i_oProxy == i_aoArgs[0];
		if ("hashCode".equals(i_oMethod.getName()))
			return System.identityHashCode(i_oProxy);
		if ("toString".equals(i_oMethod.getName()))
			return "GL stand-in";
		if (boolean.class == oType)
			return false;
		if (int.class == oType)
			return 0;
		return null;
	}
}
