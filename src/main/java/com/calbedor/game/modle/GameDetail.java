/*
 * Describes one game: package name, name, version, download URL, status string and an icon
 * Drawable, with identity decided by package name.
 */
package com.calbedor.game.modle;

import android.graphics.drawable.Drawable;
import java.io.Serializable;

public class GameDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Public as well as wrapped in accessors; equals and hashCode read it directly.
     */
    public String packagerName;
    private String name;
    private String verison;
    private String url;
    private String status;
    /**
     * Marked transient because Drawable is not serializable, so a deserialized copy has it null.
     */
    private transient Drawable drawable;

    public String getPackagerName() {
        return packagerName;
    }

    public void setPackagerName(String packagerName) {
        this.packagerName = packagerName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVerison() {
        return verison;
    }

    public void setVerison(String verison) {
        this.verison = verison;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    /** 同一包名即同一游戏（MyGamePage 按包名查找、删除）。 */
    @Override
    public boolean equals(Object o) {
        // An instance whose package name is null equals nothing, not even itself.
        return o instanceof GameDetail && packagerName != null
                && packagerName.equals(((GameDetail) o).packagerName);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal games share a hash; a null name
        // hashes to 0.
        return packagerName == null ? 0 : packagerName.hashCode();
    }
}
