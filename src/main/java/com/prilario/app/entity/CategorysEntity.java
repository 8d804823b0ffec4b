package com.prilario.app.entity;

/**
 * A pager tab; name is its title.
 */
public class CategorysEntity {
    /**
     * Null until set; no default title is given.
     */
    private String name;

    public CategorysEntity() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
