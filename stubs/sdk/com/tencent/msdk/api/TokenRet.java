// Stand-in for Tencent's MSDK sign-in library (not the real SDK): one token of a login record.
package com.tencent.msdk.api;

public class TokenRet {
	/** 1: QQ access token, 2: QQ pay token, 3: WeChat access token. */
	public int type;
	public String value = "";
	public long expiration;

	public TokenRet(int i_iType, String i_szValue, long i_lExpiration) {
		type = i_iType;
		value = i_szValue;
		expiration = i_lExpiration;
	}
}
