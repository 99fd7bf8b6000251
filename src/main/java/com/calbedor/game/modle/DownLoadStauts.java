/*
 * Plain holder of one download's state: URL, package, integer status, position, long id and local
 * file path.
 */
package com.calbedor.game.modle;

/**
 * Not Serializable, unlike the product and game holders, so it cannot travel as a Serializable
 * Intent extra.
 */
public class DownLoadStauts {

    private String url;
    private String package_name;
    /**
     * Session announces a started download with a fresh record whose status is 0.
     */
    private int status;
    private int postion;
    private long filenameid;
    private String filePath;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPostion() {
        return postion;
    }

    public void setPostion(int postion) {
        this.postion = postion;
    }

    public long getFilenameid() {
        return filenameid;
    }

    public void setFilenameid(long filenameid) {
        this.filenameid = filenameid;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
