/*
 * Serializable holder for three lists of ProductDetail (headers, focuses and generals). Its
 * setters keep the caller's list references and its getters return them.
 */
package com.calbedor.game.modle;

import java.io.Serializable;
import java.util.ArrayList;

public class GoodGameObject implements Serializable {

    /**
     * A fixed id keeps earlier serialized forms readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private ArrayList<ProductDetail> headers;

    private ArrayList<ProductDetail> focuses;

    private ArrayList<ProductDetail> generals;

    public ArrayList<ProductDetail> getHeaders() {
        return headers;
    }

    public void setHeaders(ArrayList<ProductDetail> headers) {
        this.headers = headers;
    }

    public ArrayList<ProductDetail> getFocuses() {
        return focuses;
    }

    public void setFocuses(ArrayList<ProductDetail> focuses) {
        this.focuses = focuses;
    }

    public ArrayList<ProductDetail> getGenerals() {
        return generals;
    }

    public void setGenerals(ArrayList<ProductDetail> generals) {
        this.generals = generals;
    }
}
