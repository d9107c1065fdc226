/*
 * Holds one shop entry for MidasInAppBilling; fields are set only by the constructor and read
 * through getters, so an entry does not change after creation.
 */
package com.tencent.tmgp.QuestRush.services;

class TencentItemDetails {

    // This value is the product ID on server
    private String productId = "";
    private String goodsName = "";
    private String goodsDesc = "";
    /**
     * money is a string and price an int: MidasInAppBilling signs price into payitem and passes
     * money with currency to setInfo.
     */
    private String money = "";
    private int price = 0;
    private String currency = "";

    public TencentItemDetails(String productId, String goodsName,
            String goodsDesc, String money, int price, String currency) {
        this.productId = productId;
        this.goodsName = goodsName;
        this.goodsDesc = goodsDesc;
        this.money = money;
        this.price = price;
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getGoodsDescription() {
        return goodsDesc;
    }

    public String getMoney() {
        return money;
    }

    public int getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
