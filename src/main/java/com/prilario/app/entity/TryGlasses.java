package com.prilario.app.entity;

/**
 * A try-on overlay: the product id and the glasses picture drawn over the face.
 */
public class TryGlasses {
    /**
     * The product's id, not an id of the overlay itself.
     */
    private int id;
    private String picURL;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPicURL() {
        return picURL;
    }

    public void setPicURL(String picURL) {
        this.picURL = picURL;
    }
}
