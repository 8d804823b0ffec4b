package com.prilario.app.entity;

import java.util.ArrayList;

/**
 * One product line of the cart or of an order. The promotions come under the JSON key "activity",
 * which the typed parse does not bind to activitys; EcAction.getCartList sets them afterwards.
 */
public class OrderItem {
    private int productID;
    private int productNum;
    private float unitPrice;
    private String productName;
    private String productPic;
    /**
     * Starts as an empty list so it can be iterated without a null check; setActivitys can still
     * store null.
     */
    private ArrayList<Activitys> activitys = new ArrayList<Activitys>();

    public int getProductID() {
        return productID;
    }

    public void setProductID(int productID) {
        this.productID = productID;
    }

    public int getProductNum() {
        return productNum;
    }

    public void setProductNum(int productNum) {
        this.productNum = productNum;
    }

    public float getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(float unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductPic() {
        return productPic;
    }

    public void setProductPic(String productPic) {
        this.productPic = productPic;
    }

    public ArrayList<Activitys> getActivitys() {
        return activitys;
    }

    public void setActivitys(ArrayList<Activitys> activitys) {
        this.activitys = activitys;
    }
}
