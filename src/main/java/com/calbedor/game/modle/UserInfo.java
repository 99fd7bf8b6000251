/*
 * Mutable profile bean made mostly of free text fields plus three int counters. Every setter
 * stores its value as given, with no validation, trimming or range check.
 */
package com.calbedor.game.modle;

public class UserInfo {

    private String nickname;
    private String avatar;
    private String signature;
    private String gender;
    private String location;
    private String hobby;
    /**
     * These int fields start at 0 when never set, so a stored 0 cannot be told apart from a
     * missing value.
     */
    private int coin;
    private int exp;
    private int level;
    /**
     * The creation time is a string, kept in whatever form the setter received.
     */
    private String createTime;
    private String email;
    /**
     * Age is text rather than a number, so no numeric range applies to it here.
     */
    private String age;
    private String comment;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getHobby() {
        return hobby;
    }

    public void setHobby(String hobby) {
        this.hobby = hobby;
    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public void setExp(int exp) {
        this.exp = exp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
