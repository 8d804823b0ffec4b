/*
 * Plain holder for the five parts of a delivery address. Each is a String that stays null until it
 * is set, and nothing here validates or formats it.
 */
package com.prilario.app.entity;

/**
 * Delivery address of an order.
 */
public class Address {
    private String name;
    private String phone;
    private String province;
    private String city;
    private String detail;

    public String getName() {
        return name;
    }

    /**
     * Each setter stores the value as given, with no trimming or checks.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
