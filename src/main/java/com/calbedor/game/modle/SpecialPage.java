/*
 * Bean for one topic page. It holds seven string fields, labelled element 0 to 6 with their JSON
 * keys, plus an int type and the list of games in the topic.
 */
package com.calbedor.game.modle;

import java.util.List;

public class SpecialPage {

    // element 0: "uid",专题ID
    private String uid;

    // element 1: "title",专题标题
    private String title;

    // element 2: "bigImageUrl",专题背景大图
    private String bigImageUrl;

    // element 3: "gameHeat",专题评分
    private String gameHeat;

    // element 4: "gameCount",包含游戏数量
    private String gameCount;

    // element 5: "publishDate",发布日期
    private String publishDate;

    // element 6: "introduce",专题内容简介
    private String introduce;

    /**
     * Not among the numbered elements. It stays 0 until setType is called.
     */
    private int type;

    /**
     * Null until setGameList is called; the setter keeps the caller's reference, so later edits to
     * that list show here.
     */
    private List<ProductDetail> gameList;

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<ProductDetail> getGameList() {
        return gameList;
    }

    public void setGameList(List<ProductDetail> gameList) {
        this.gameList = gameList;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * gameHeat and gameCount are held as strings, so callers must parse them before doing any
     * arithmetic.
     */
    public String getGameHeat() {
        return gameHeat;
    }

    public void setGameHeat(String gameHeat) {
        this.gameHeat = gameHeat;
    }

    public String getGameCount() {
        return gameCount;
    }

    public void setGameCount(String gameCount) {
        this.gameCount = gameCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public void setBigImageUrl(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
    }

    /**
     * publishDate is kept as a raw string; no date parsing happens here.
     */
    public String getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }
}
