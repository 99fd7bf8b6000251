/*
 * Plain bean for a player's account stats: level, experience, title, coins, and today's counts
 * with running totals for game starts, downloads, comments and app starts. It also holds the
 * experience needed for the next level. Every field is int except gameTitle, so numbers that
 * arrive as strings, as in the sample listing above, must be parsed before the setters are called.
 */
package com.calbedor.game.modle;

/*"gameLevel":"等级",
  "gameExp":"积分",
  "gameTitle":"称号",
  "gameCoin":"金币",
  "openGame":"今日启动游戏数",
  "openGameTotal":"0",
  "downloadGame":"今日下载游戏数",
  "downloadGameTotal":"0",
  "addComment":"今日评论数",
  "addCommentTotal":"0",
  "startApp":"今日播种荔枝游戏数",
  "startAppTotal":"0"*/
public class MyAccount {
    /**
     * Each *Total field pairs with a same-named daily count, such as openGame with openGameTotal.
     */
    public int getOpenGameTotal() {
        return openGameTotal;
    }

    public void setOpenGameTotal(int openGameTotal) {
        this.openGameTotal = openGameTotal;
    }

    public int getDownloadGame() {
        return downloadGame;
    }

    public void setDownloadGame(int downloadGame) {
        this.downloadGame = downloadGame;
    }

    public int getStartAppTotal() {
        return startAppTotal;
    }

    public void setStartAppTotal(int startAppTotal) {
        this.startAppTotal = startAppTotal;
    }

    public int getAddComment() {
        return addComment;
    }

    public void setAddComment(int addComment) {
        this.addComment = addComment;
    }

    /**
     * gameNextLevelExp has no entry in the key listing above.
     */
    public int getGameNextLevelExp() {
        return gameNextLevelExp;
    }

    public void setGameNextLevelExp(int gameNextLevelExp) {
        this.gameNextLevelExp = gameNextLevelExp;
    }

    public int getStartApp() {
        return startApp;
    }

    public void setStartApp(int startApp) {
        this.startApp = startApp;
    }

    public int getGameLevel() {
        return gameLevel;
    }

    public void setGameLevel(int gameLevel) {
        this.gameLevel = gameLevel;
    }

    public int getGameCoin() {
        return gameCoin;
    }

    public void setGameCoin(int gameCoin) {
        this.gameCoin = gameCoin;
    }

    public int getOpenGame() {
        return openGame;
    }

    public void setOpenGame(int openGame) {
        this.openGame = openGame;
    }

    public int getGameExp() {
        return gameExp;
    }

    public void setGameExp(int gameExp) {
        this.gameExp = gameExp;
    }

    public int getDownloadGameTotal() {
        return downloadGameTotal;
    }

    public void setDownloadGameTotal(int downloadGameTotal) {
        this.downloadGameTotal = downloadGameTotal;
    }

    public String getGameTitle() {
        return gameTitle;
    }

    public void setGameTitle(String gameTitle) {
        this.gameTitle = gameTitle;
    }

    public int getAddCommentTotal() {
        return addCommentTotal;
    }

    public void setAddCommentTotal(int addCommentTotal) {
        this.addCommentTotal = addCommentTotal;
    }

    /**
     * Fields are declared after their accessors. Until set, the ints are 0 and gameTitle is null.
     */
    private int gameExp;
    private int gameLevel;
    private String gameTitle;
    private int gameCoin;
    private int openGame;
    private int openGameTotal;
    private int downloadGame;
    private int downloadGameTotal;
    private int startApp;
    private int startAppTotal;
    private int addComment;
    private int addCommentTotal;
    /**
     * Together with gameExp and gameLevel, this describes progress toward the next level.
     */
    private int gameNextLevelExp;
}
