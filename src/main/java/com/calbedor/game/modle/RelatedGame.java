/*
 * Mutable bean of three strings (uid, name, iconUrl), each with a getter and a setter and no
 * checks; RelatedGameAdapter reads name and iconUrl for each row.
 */
package com.calbedor.game.modle;

public class RelatedGame {

    private String uid;
    private String name;
    private String iconUrl;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
