// Stand-in for Tencent's Midas pay library (not the real SDK): the fields of a pay request.
package com.tencent.midas.api.request;

public class APMidasBaseRequest {
	public String offerId = "";
	public String openId = "";
	public String openKey = "";
	public String sessionId = "";
	public String sessionType = "";
	public String pf = "";
	public String pfKey = "";
	public String zoneId = "";
	public String saveValue = "";
}
