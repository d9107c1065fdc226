// Stand-in for Tencent's Midas pay library (not the real SDK): a request for game currency.
package com.tencent.midas.api.request;

public class APMidasGameRequest extends APMidasBaseRequest {
}
