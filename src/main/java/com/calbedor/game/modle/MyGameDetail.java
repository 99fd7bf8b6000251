/*
 * Serializable wrapper pairing a list of GameDetail with a version string.
 */
package com.calbedor.game.modle;

import java.io.Serializable;
import java.util.List;

/**
 * 我的游戏保存到SD卡下的游戏 实体对象
 */
public class MyGameDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Serializing only succeeds if the list and each GameDetail in it are Serializable too.
     */
    private List<GameDetail> mygameDetailList; // 游戏

    private String dateverison; // 版本号

    public List<GameDetail> getMygameDetailList() {
        return mygameDetailList;
    }

    public void setMygameDetailList(List<GameDetail> mygameDetailList) {
        this.mygameDetailList = mygameDetailList;
    }

    public String getDateverison() {
        return dateverison;
    }

    public void setDateverison(String dateverison) {
        this.dateverison = dateverison;
    }

}
