/*
 * Sells the gem packs in its static table through the Midas pay SDK. purchaseItem runs on the UI
 * thread: it fills an APMidasGoodsRequest from the MSDKWrapper session, adds a signed goods string
 * built by getGoodsInfo and mapToString, and launches payment. The SDK answers through mCallback,
 * which reports the item remembered in m_itemStoreKey via notifyPurchase. getItemsInfo reports
 * each entry's currency and money through setInfo, and the constructor publishes the instance that
 * GetInstance returns until destroyService clears it.
 */
package com.tencent.tmgp.QuestRush.services;

import android.content.Intent;
import android.util.Log;

import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.APMidasResponse;
import com.tencent.midas.api.IAPMidasPayCallBack;
import com.tencent.midas.api.request.APMidasGoodsRequest;
import com.tencent.midas.comm.APLog;
import com.tencent.tmgp.QuestRush.MSDKWrapper;
import com.tencent.tmgp.QuestRush.Main;
import com.tencent.tmgp.QuestRush.SHA;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MidasInAppBilling extends InAppBillingNative implements InAppBillingInterface {
    /**
     * Set by the constructor and cleared by destroyService, so GetInstance returns null before
     * construction or after destroy; a later construction replaces an earlier one.
     */
    static MidasInAppBilling s_instance = null;
    private Main mGame = null;
    /**
     * Written by each purchaseItem call and read by the pay callback, so the callback names
     * whichever purchase was started last.
     */
    private String m_itemStoreKey = "";

    /**
     * Filled once in the static block; lookups by store key happen here, and getItemsInfo walks
     * the whole map in HashMap order, which is unspecified.
     */
    private final static Map<String, TencentItemDetails> tencentItemsDetails;

    public static MidasInAppBilling GetInstance() {
        return s_instance;
    }

    public MidasInAppBilling(Main mainActivity) {
        Log.d("MidasInAppBilling", " Created");
        mGame = mainActivity;
        s_instance = this;
    }

    @Override
    public void destroyService() {
        s_instance = null;
    }

    @Override
    public void addItem(String itemStoreKey, boolean isConsumable) {
        // We don't need it for tencent
    }

    @Override
    public void getItemsInfo() {
        Iterator<Map.Entry<String, TencentItemDetails>> it = tencentItemsDetails.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, TencentItemDetails> pairs = it.next();
            TencentItemDetails itemDetails = pairs.getValue();
            // For bqr_gempack_1 this calls setInfo("bqr_gempack_1", "", "", "RMB", "2"), passing
            // the money string rather than the int price.
            setInfo(pairs.getKey(), "", "", itemDetails.getCurrency(), itemDetails.getMoney());
        }
    }

    /**
     * Builds the payitem, appmode, goodsmeta, app_metadata and sig parameters for the request;
     * itemStoreKey must be in the table, otherwise itemDetails is null and getPrice throws
     * NullPointerException.
     */
    private String getGoodsInfo(String itemStoreKey, boolean isCanChange) {
        TencentItemDetails itemDetails = tencentItemsDetails.get(itemStoreKey);

        int unitPrice = itemDetails.getPrice(); // 道具价格
        String goodsName = itemDetails.getGoodsName(); // 道具名称
        String goodsDes = itemDetails.getGoodsDescription(); // 道具描述
        String appTransferData = "12346jjjjjjj"; // 商户保留域
        String appKey = "YOUR_MIDAS_APP_KEY"; // appkey

        String saveNum = "1"; // 购买数量

        String productId = itemDetails.getProductId();
        HashMap<String, String> urlEncodeParams = new HashMap<String, String>();

        String appMode;
        // For bqr_gempack_1 this gives "12345678*20*1".
        String payItem = productId + "*" + unitPrice + "*" + saveNum;

        // 业务模式 1：不可改价、数量 2：可改价、数量
        if (isCanChange)
            appMode = "2";
        else
            appMode = "1";

        String goodsMeta = goodsName + "*" + goodsDes;

        // 按字符串升序排序后拼接
        String[] strArr = { payItem, appMode, goodsMeta, appTransferData, appKey };
        APLog.i("APGoodsTokenReq", "排序前,payitem:" + strArr[0] + ";appmode:" + strArr[1] + ";goodsmeta:" + strArr[2] + ";appTransferData:" + strArr[3]);
        // String.compareTo order; for bqr_gempack_1 with appMode "1" this yields "1",
        // "12345678*20*1", "12346jjjjjjj", "250个宝石*250个宝石", then appKey, whose leading 'Y' sorts
        // after '2'.
        Arrays.sort(strArr);

        // 计算签名
        String str = strArr[0] + strArr[1] + strArr[2] + strArr[3] + strArr[4];
        SHA sha1 = new SHA();
        // appKey takes part only in the signed string and never enters the map, so it is not among
        // the returned parameters.
        urlEncodeParams.put("payitem", payItem); // 道具信息
        urlEncodeParams.put("appmode", appMode); // 业务模式
        urlEncodeParams.put("goodsmeta", goodsMeta); // 道具名称*道具描述
        urlEncodeParams.put("app_metadata", appTransferData); // 商户保留域
        String strEncode = sha1.Digest(str);
        urlEncodeParams.put("sig", strEncode); // 签名数据

        return mapToString(urlEncodeParams);
    }

    /**
     * Returns the SHA-1 of the UTF-8 bytes of encodeStr as 40 uppercase hex digits, or an empty
     * string if any exception is raised.
     */
    public static String encodeBySHA(String encodeStr) {
        String encodeString = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] input = encodeStr.getBytes("UTF-8");
            md.update(input);
            byte[] encodeByte = md.digest();

            int digital = 0;
            StringBuffer strBuff = new StringBuffer();
            for (int i = 0; i < encodeByte.length; i++) {
                digital = encodeByte[i] & 0xff;
                // Integer.toHexString drops leading zeros, so a byte below 16 gets a '0' first;
                // 0x0A becomes "0A" after uppercasing, keeping two digits per byte.
                if (digital < 16) {
                    strBuff.append(0);
                }
                strBuff.append(Integer.toHexString(digital));
            }
            encodeString = strBuff.toString();
            encodeString = encodeString.toUpperCase();
        } catch (Exception e) {
        }
        return encodeString;
    }

    /**
     * Joins entries as key=value separated by '&' in the map's iteration order, appending keys and
     * values unchanged; an empty map gives an empty string.
     */
    public String mapToString(HashMap<String, String> encodeMap) {
        StringBuffer strBuff = new StringBuffer();

        for (Map.Entry<String, String> entry : encodeMap.entrySet()) {
            strBuff.append(entry.getKey());
            strBuff.append("=");
            strBuff.append(entry.getValue());
            strBuff.append("&");
        }

        // Removes the '&' after the last pair; the length check keeps an empty map from failing.
        if (strBuff.length() > 0)
            strBuff.deleteCharAt(strBuff.length() - 1);

        return strBuff.toString();
    }

    @Override
    public void purchaseItem(final String itemStoreKey, final boolean isConsumable) {
        // isConsumable plays no part; the request is built and sent from the UI thread.
        mGame.runOnUiThread(new Runnable() {
            public void run()
            {
                APLog.i("MidasInAppBilling","begin purchase");
                APMidasGoodsRequest request = new APMidasGoodsRequest();

                // Stored before launchPay so mCallback can name the item when the SDK answers.
                m_itemStoreKey = itemStoreKey;
                TencentItemDetails itemDetails = tencentItemsDetails.get(m_itemStoreKey);

                // 米大师物理货币充值、游戏币充值资料
                request.offerId = MSDKWrapper.GetInstance().offerId;
                String sessionId = MSDKWrapper.GetInstance().sessionId;
                String sessionType = MSDKWrapper.GetInstance().sessionType;
                request.openId = MSDKWrapper.GetInstance().userId;
                request.openKey = MSDKWrapper.GetInstance().userKey;
                request.sessionId = sessionId;
                request.sessionType = sessionType;
                request.zoneId = "1";
                request.pf = MSDKWrapper.GetInstance().pf;
                request.pfKey = MSDKWrapper.GetInstance().pfKey;

                // One unit per purchase, matching the count in payitem; prodcutId below receives
                // the whole signed string from getGoodsInfo, with appmode "1" since isCanChange is
                // false.
                request.saveValue = "1";
                request.tokenType = 3;
                APLog.i("登录", "tokenType:" + request.tokenType);
                // 道具计费签名
                request.prodcutId = getGoodsInfo(itemStoreKey,false);
                APLog.i("MidasInAppBilling", "product id :" + request.prodcutId);
                APMidasPayAPI.launchPay(MSDKWrapper.GetInstance().gameActivity, request, mCallback);
                APLog.i("MidasInAppBilling", "end purchase");
            }
        });
    }

    @Override
    public void checkItemsPurchased(boolean notifyPurchase) {
        // We don't need it for tencent
    }

    /**
     * Returns true for any arguments.
     */
    @Override
    public boolean HandleActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }

    /**
     * Only resultCode 0 together with payState 0 leads to notifyPurchase; every response is logged
     * afterwards either way.
     */
    private IAPMidasPayCallBack mCallback = new IAPMidasPayCallBack() {

        // 支付结果回调
        public void MidasPayCallBack(APMidasResponse response) {
            if (response.resultCode == 0)// 支付成功
            {
                if (response.payState == 0) {
                    notifyPurchase(m_itemStoreKey);
                }
            } else if (response.resultCode == 2) {
                // resultCode=2说明用户未支付完成有任何支付操作。
            }

            APLog.i("MidasPayCallBack", "resultCode:" + response.resultCode);
            APLog.i("MidasPayCallBack", "resultMsg:" + response.resultMsg);
            APLog.i("MidasPayCallBack", "realSaveNum:" + response.realSaveNum);
            APLog.i("MidasPayCallBack", "payChannel:" + response.payChannel);
            APLog.i("MidasPayCallBack", "payState:" + response.payState);
            APLog.i("MidasPayCallBack", "provideState:" + response.provideState);
        }

        // Only logs; no login is started and nothing is reported.
        public void MidasPayNeedLogin() {
            APLog.i("MidasPayCallBack", "NeedLogin");

        }
    };

    static {

        // The six packs share product id "12345678", and in each entry the int price is ten times
        // the money string, such as "2" and 20.
        tencentItemsDetails = new HashMap<String, TencentItemDetails>();

        tencentItemsDetails.put("bqr_gempack_1", new TencentItemDetails("12345678", "250个宝石", "250个宝石", "2", 20, "RMB"));
        tencentItemsDetails.put("bqr_gempack_2", new TencentItemDetails("12345678", "600个宝石", "600个宝石", "4", 40, "RMB"));
        tencentItemsDetails.put("bqr_gempack_3", new TencentItemDetails("12345678", "1000个宝石", "1000个宝石", "6", 60, "RMB"));
        tencentItemsDetails.put("bqr_gempack_4", new TencentItemDetails("12345678", "1800个宝石", "1800个宝石", "10", 100, "RMB"));
        tencentItemsDetails.put("bqr_gempack_5", new TencentItemDetails("12345678", "4000个宝石", "4000个宝石", "20", 200, "RMB"));
        tencentItemsDetails.put("bqr_gempack_6", new TencentItemDetails("12345678", "8500个宝石", "8500个宝石", "40", 400, "RMB"));
    }
}
