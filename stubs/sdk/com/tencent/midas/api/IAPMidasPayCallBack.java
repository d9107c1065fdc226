// Stand-in for Tencent's Midas pay library (not the real SDK): the game's payment callbacks.
package com.tencent.midas.api;

public interface IAPMidasPayCallBack {
	void MidasPayCallBack(APMidasResponse response);

	void MidasPayNeedLogin();
}
