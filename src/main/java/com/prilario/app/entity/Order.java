/*
 * Data holder for one trade: its state code, product lines, amounts, payment choice and delivery
 * address, each kept exactly as its setter receives it.
 */
package com.prilario.app.entity;

import java.util.List;

/**
 * A trade. status: -1 cancelled, 0 awaiting payment, 1 awaiting shipment, 2 shipped, 3 completed,
 * 4 return requested. payType: 0 Alipay, 1 WeChat.
 */
public class Order {
    private int id;
    private int status;
    /**
     * Each OrderItem is one product line with its own quantity, unit price and promotions.
     */
    private List<OrderItem> items;
    /**
     * A long that defaults to zero until set.
     */
    private long createTime;
    /**
     * price, expressFee and discount are floats, so an amount such as 0.1 is held only
     * approximately; nothing in this class adds them together.
     */
    private float price;
    private float expressFee;
    private float discount;
    private int payType;
    /**
     * Stays null until setAddress is called.
     */
    private Address address;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<OrderItem> getItems() {
        return items;
    }

    public void setItems(List<OrderItem> items) {
        this.items = items;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getExpressFee() {
        return expressFee;
    }

    public void setExpressFee(float expressFee) {
        this.expressFee = expressFee;
    }

    public float getDiscount() {
        return discount;
    }

    public void setDiscount(float discount) {
        this.discount = discount;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
