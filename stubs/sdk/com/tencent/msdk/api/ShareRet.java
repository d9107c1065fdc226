// Stand-in for Tencent's MSDK sign-in library (not the real SDK): the result of a share.
package com.tencent.msdk.api;

public class ShareRet {
	public int flag;
	public String desc = "";
	public int platform;

	@Override
	public String toString() {
		return "ShareRet flag=" + flag + " platform=" + platform + " desc=" + desc;
	}
}
