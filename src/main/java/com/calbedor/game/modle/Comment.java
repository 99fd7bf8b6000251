/*
 * Holds one user comment: author id and name, text, picture URL, creation time as a string, an
 * integer score and a level name.
 */
package com.calbedor.game.modle;

import java.io.Serializable;

/**
 * Serializable because ProductDetail, which is serialized into Intents, keeps a List of these; a
 * non-serializable element would make that fail.
 */
public class Comment implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Has a setter but no getter, so it can be stored but not read back through the accessors.
     */
    private String uid;
    private String name;
    private String content;
    private String picture;
    private String createTime;
    private int score;
    private String levelName;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }
}
