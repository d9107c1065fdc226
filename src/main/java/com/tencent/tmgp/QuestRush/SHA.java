package com.tencent.tmgp.QuestRush;

import com.tencent.tmgp.QuestRush.services.MidasInAppBilling;

/**
 * The SHA-1 digest that signs Midas goods info, as upper-case hex.
 */
public class SHA {
	public String Digest(String i_szInput) {
		return MidasInAppBilling.encodeBySHA(i_szInput);
	}
}
