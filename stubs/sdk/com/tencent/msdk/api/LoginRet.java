// Stand-in for Tencent's MSDK sign-in library (not the real SDK): a login record; flag 0 is a success.
package com.tencent.msdk.api;

import java.util.ArrayList;

public class LoginRet {
	public int flag = -1;
	public String desc = "";
	public int platform;
	public String open_id = "";
	public String pf = "";
	public String pf_key = "";
	public ArrayList<TokenRet> token = new ArrayList<TokenRet>();
}
