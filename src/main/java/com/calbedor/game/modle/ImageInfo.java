/*
 * One picture of the picture wall: its URL, width and height, plus a background colour string that
 * has only a setter.
 */
package com.calbedor.game.modle;

public class ImageInfo {

    /**
     * The favourites page matches removed pictures by this field and builds the viewer's list from
     * it.
     */
    private String url;
    private String backgroudColor;
    private int width;
    private int height;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBackgroudColor(String backgroudColor) {
        this.backgroudColor = backgroudColor;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
