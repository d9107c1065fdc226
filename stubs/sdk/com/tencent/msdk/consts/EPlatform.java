// Stand-in for Tencent's MSDK sign-in library (not the real SDK): see stubs/sdk/com/tencent/msdk/api/WGPlatform.java.
package com.tencent.msdk.consts;

public enum EPlatform {
	ePlatform_None(0), ePlatform_Weixin(1), ePlatform_QQ(2);

	private final int m_iVal;

	EPlatform(int i_iVal) {
		m_iVal = i_iVal;
	}

	public int val() {
		return m_iVal;
	}
}
