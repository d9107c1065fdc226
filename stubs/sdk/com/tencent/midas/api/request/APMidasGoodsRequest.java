// Stand-in for Tencent's Midas pay library (not the real SDK): a request for goods, with its signed goods info.
package com.tencent.midas.api.request;

public class APMidasGoodsRequest extends APMidasBaseRequest {
	public int tokenType;
	public String prodcutId = "";
}
