/*
 * Plain data holder for a category: its id, name, picture URL and a count, set and read through
 * accessors with no checks.
 */
package com.calbedor.game.modle;

public class Category {

    private String categoryId;
    private String name;
    private String imageUrl;
    /**
     * A primitive int, so it reads 0 until set.
     */
    private int counts;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getCounts() {
        return counts;
    }

    public void setCounts(int counts) {
        this.counts = counts;
    }
}
