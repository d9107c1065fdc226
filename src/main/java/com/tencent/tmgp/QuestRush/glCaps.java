/*
 * Runs a short-lived activity that creates an OpenGL ES surface only to read the driver's
 * extension string and the screen size, then finishes itself. The results stay in static fields,
 * so the query methods keep working after the activity is gone. Until onSurfaceCreated has run,
 * the caps string is empty and every support check returns false. onSurfaceChanged replaces the
 * display size with the surface size when the surface covers more than half of each dimension. The
 * already-called flag is set by callers and reset by onDestroy.
 */
package com.tencent.tmgp.QuestRush;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class glCaps extends Activity {
	private static String s_szCaps = "";
 	private static glCaps s_oInstance = null;
 	private static boolean s_bCalled = false;
 	private static int s_iScreenWidth = -1, s_iScreenHeight = -1;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
     	s_oInstance = this;
     	
     	DisplayMetrics displaymetrics = new DisplayMetrics();
     	this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
     	s_iScreenHeight = displaymetrics.heightPixels;
		s_iScreenWidth = displaymetrics.widthPixels;
     	
     	CapsGLSurfaceView oGLView = new CapsGLSurfaceView(this);
        setContentView(oGLView);
    }
	
    class CapsGLSurfaceView extends GLSurfaceView {
        CapsRenderer mRenderer; 
        
        public CapsGLSurfaceView(Context context) {
            super(context);
            // Requests a config without a depth buffer, since nothing is ever drawn.
            setEGLConfigChooser(false);
            mRenderer = new CapsRenderer();
            setRenderer(mRenderer);
        }
    }
    
    class CapsRenderer implements GLSurfaceView.Renderer {
    	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    		// s_oInstance is set in onCreate before this view exists, so it is not null here. The
    		// activity finishes as soon as the extensions are read.
    		s_szCaps = gl.glGetString(GL10.GL_EXTENSIONS);
            s_oInstance.finish();
    	}
    	
    	public void onSurfaceChanged(GL10 gl, int w, int h) {
    		// On a 1080x1920 display, a 1080x1000 surface is accepted (1000 > 960) but a 1080x900
    		// one is not.
    		if (isValidSize(w, h))
    		{
    			s_iScreenHeight = h;
    			s_iScreenWidth = w;
    		}
    	}
    	public void onDrawFrame(GL10 gl) {
        }
    }
    
    @Override
    protected void onStart() 
    {
    	super.onStart();
    }
    
    @Override
    protected void onStop() 
    {
    	super.onStop();    	
    }
    
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	s_oInstance = null;
    	s_bCalled = false;
    }
    
    public static String getCaps()
    {
    	return s_szCaps;
    }
        
    public static boolean IsInit()
    {
    	return s_szCaps != null && s_szCaps.length() != 0;
    }
    
    public static boolean IsETCSupported()
    {
    	// String.matches must match the whole string, hence the leading and trailing ".*"; "(?i)"
    	// makes the test case-insensitive.
    	return s_szCaps != null && s_szCaps.matches("(?i).*_compressed_ETC1_RGB8_.*");
    }
    
    public static boolean IsPVRTCSupported()
    {
    	return s_szCaps != null && s_szCaps.matches("(?i).*_texture_compression_pvrtc.*");
    }
    
    public static boolean IsIndex8Supported()
    {
    	return s_szCaps != null && s_szCaps.matches("(?i).*_compressed_paletted_texture.*");
    }
    
    public static glCaps GetInstance()
    {
    	return s_oInstance;
    }
    
    public static int getWidth()
    {
    	return s_iScreenWidth;
    }
    
    public static int getHeight()
    {
    	return s_iScreenHeight;
    }
    
    public static boolean isAlreadyCalled()
    {
    	return (s_bCalled);
    }

    public static void setAlreadyCalled()
    {
    	s_bCalled = true;
    }
    
    /**
     * While the stored width is still -1, every size counts as valid.
     */
    public static boolean isValidSize(float i_fWidth, float i_fHeight)
    {
    	return (s_iScreenWidth > 0) ? (i_fWidth > 0.5f * s_iScreenWidth && i_fHeight > 0.5f * s_iScreenHeight) : true;
    }
    
    /**
     * Succeeds only if the caps were already read in this process. The bundle is not read, and
     * saveToBundle stores nothing.
     */
    public static boolean restoreFromBundle(Bundle savedGameBundle) 
	{
		return IsInit();
	}
	
	public static void saveToBundle(Bundle savedGameBundle) 
	{}
}
