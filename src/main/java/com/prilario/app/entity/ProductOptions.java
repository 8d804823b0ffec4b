package com.prilario.app.entity;

/**
 * Filter and sort options of a product list page. order: 0 default, 1 by sales, 2 by price. The
 * strings start as "" (no filter): callers compare them with "" without a null check.
 */
public class ProductOptions {
    private int order = 0;
    /**
     * Callers compare these with "" without a null check, so pass "" to clear a filter, not null.
     */
    private String category = "";
    private String color = "";
    private String materal = "";
    private String crowd = "";

    public ProductOptions() {
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getMateral() {
        return materal;
    }

    public void setMateral(String materal) {
        this.materal = materal;
    }

    public String getCrowd() {
        return crowd;
    }

    public void setCrowd(String crowd) {
        this.crowd = crowd;
    }
}
