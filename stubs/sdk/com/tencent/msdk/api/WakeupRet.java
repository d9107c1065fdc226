// Stand-in for Tencent's MSDK sign-in library (not the real SDK): what a platform hands the game when it wakes it up.
package com.tencent.msdk.api;

public class WakeupRet {
	public int flag;
	public String desc = "";
	public int platform;
	public String open_id = "";

	@Override
	public String toString() {
		return "WakeupRet platform=" + platform + " open_id=" + open_id;
	}
}
