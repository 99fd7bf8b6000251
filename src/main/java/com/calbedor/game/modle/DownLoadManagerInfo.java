/*
 * Plain holder that ties a download to its item and package: a long id, the URL, the item name and
 * the package name, with no logic.
 */
package com.calbedor.game.modle;

public class DownLoadManagerInfo {

    /**
     * A primitive long, so it reads 0 until set.
     */
    private long filenameid;
    private String url;
    private String itemName;
    private String package_name;

    public long getFilenameid() {
        return filenameid;
    }

    public void setFilenameid(long filenameid) {
        this.filenameid = filenameid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }
}
