// The test runner of the host: Robolectric's, with the app's EGL10 and EGLContext read as the GL
// stand-in's (GLDevice), since Robolectric loads the real ones outside its sandbox, where they
// cannot hand the sandbox's GL to the app.
package com.tencent.tmgp.QuestRush.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {
	public HostRunner(Class<?> i_oTestClass) throws InitializationError {
		super(i_oTestClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod i_oMethod) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(i_oMethod))
			.addClassNameTranslation("javax.microedition.khronos.egl.EGL10", GLDevice.Egl10.class.getName())
			.addClassNameTranslation("javax.microedition.khronos.egl.EGLContext", GLDevice.Context.class.getName())
			.build();
	}
}
