// Stand-in for Tencent's Midas pay library (not the real SDK): the answer to a payment.
package com.tencent.midas.api;

public class APMidasResponse {
	/** 0: paid, 2: the user did not pay. */
	public int resultCode;
	public String resultMsg = "";
	public int realSaveNum;
	public int payChannel;
	public int payState;
	public int provideState;
}
