/*
 * Mutable bean that pairs a long timestamp and an action string with one ProductDetail and a list
 * of UserInfo entries. The setters store exactly what they receive, so a null stays null.
 */
package com.calbedor.game.modle;

import java.util.ArrayList;

public class SquareObject {

    private long time;
    private String action;
    private ProductDetail productDetail;
    /**
     * The setter stores the caller's list reference and the getter returns that same list, so
     * changes on either side show through.
     */
    private ArrayList<UserInfo> userInfoList;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public ProductDetail getProductDetail() {
        return productDetail;
    }

    public void setProductDetail(ProductDetail productDetail) {
        this.productDetail = productDetail;
    }

    public ArrayList<UserInfo> getUserInfoList() {
        return userInfoList;
    }

    public void setUserInfoList(ArrayList<UserInfo> userInfoList) {
        this.userInfoList = userInfoList;
    }
}
