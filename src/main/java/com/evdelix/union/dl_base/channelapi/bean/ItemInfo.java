/*
 * Holds one item's name, count, description and the plain and bound coin amounts consumed and
 * remaining, as a single lazily created shared instance. Callers get it through getInstance, so
 * values set for one item stay visible to every caller until they are overwritten. Int fields
 * start at 0 and string fields start at null.
 */
package com.evdelix.union.dl_base.channelapi.bean;

public class ItemInfo {
    private static ItemInfo instance = null;
    // 商品名称
    private String itemName;
    // 商品数量
    private int itemCount;
    // 商品描述
    private String itemDesc;
    // 消耗元宝
    private int consumeCoin;
    // 消耗绑定元宝
    private int consumeBindCoin;
    // 剩余可用元宝
    private int remainCoin;
    // 剩余可用绑定元宝
    private int remainBindCoin;

    /**
     * Creates the object on the first call and returns that same object on later calls. Because
     * the constructor is private, this is the only way to obtain an ItemInfo.
     */
    public static ItemInfo getInstance() {
        if (instance == null) {
            instance = new ItemInfo();
        }
        return instance;
    }

    private ItemInfo() {

    }

    public void setRemainCoin(int remainCoin) {
        this.remainCoin = remainCoin;
    }

    public void setRemainBindCoin(int remainBindCoin) {
        this.remainBindCoin = remainBindCoin;
    }

    public void setConsumeCoin(int consumeCoin) {
        this.consumeCoin = consumeCoin;
    }

    public void setConsumeBindCoin(int consumeBindCoin) {
        this.consumeBindCoin = consumeBindCoin;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public int getConsumeBindCoin() {
        return consumeBindCoin;
    }

    public int getConsumeCoin() {
        return consumeCoin;
    }

    public int getItemCount() {
        return itemCount;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public String getItemName() {
        return itemName;
    }

    public int getRemainBindCoin() {
        return remainBindCoin;
    }

    public int getRemainCoin() {
        return remainCoin;
    }


}
