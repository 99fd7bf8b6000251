/*
 * Carries the data of one game product as a single Serializable object: identity, store text,
 * version data, screenshots, comments and download progress. The accessors do no checking or
 * copying, so arrays and lists are returned exactly as stored. Identity is the pid alone, and
 * equals and hashCode both follow it.
 */
package com.calbedor.game.modle;

import android.graphics.drawable.Drawable;
import java.io.Serializable;
import java.util.List;

/**
 * 一个游戏的详情；经 Intent 传递（"extra.product.detail"），图标 Drawable 不随之序列化。
 */
public class ProductDetail implements Serializable {

    /**
     * A fixed serialVersionUID keeps the stream id stable when fields are added or removed.
     */
    private static final long serialVersionUID = 1L;

    private String pid;
    private String name;
    private String iconUrl;
    private String filePath;
    private String score;
    private int commentsCount;
    private String packageName;
    private String summary;
    /**
     * Kept as a long, so values beyond the range of int still fit.
     */
    private long appSize;
    private int modelLevel;
    /**
     * Public with no accessors, so code sets and reads it directly.
     */
    public String alias;
    private String developer;
    private String introduce;
    private String versionCode;
    private String versionName;
    private String oldversionName;
    private String releaseNotes;
    private String releaseTime;
    /**
     * May hold empty strings, which the screenshot viewer drops before it opens.
     */
    private String[] screenshot;
    private String[] screenshotLdpi;
    /**
     * Comment is Serializable, so this list goes along when the product is serialized, provided
     * the List implementation is serializable too.
     */
    private List<Comment> comments;
    private String longDescription;
    private transient Drawable drawable;
    /**
     * maxProgress and progress are plain ints that start at 0; nothing in this class keeps
     * progress within maxProgress.
     */
    private int maxProgress;
    private int progress;
    private int show;
    /**
     * A public flag, false until set; it is serialized along with the rest.
     */
    public boolean loading;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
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

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Only a setter exists, so summary is stored but cannot be read through the accessors.
     */
    public void setSummary(String summary) {
        this.summary = summary;
    }

    public long getAppSize() {
        return appSize;
    }

    public void setAppSize(long appSize) {
        this.appSize = appSize;
    }

    public int getModelLevel() {
        return modelLevel;
    }

    public void setModelLevel(int modelLevel) {
        this.modelLevel = modelLevel;
    }

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getOldversionName() {
        return oldversionName;
    }

    public void setOldversionName(String oldversionName) {
        this.oldversionName = oldversionName;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(String releaseTime) {
        this.releaseTime = releaseTime;
    }

    public String[] getScreenshot() {
        return screenshot;
    }

    /**
     * The array is stored as given, not copied, so later changes to it show through.
     */
    public void setScreenshot(String[] screenshot) {
        this.screenshot = screenshot;
    }

    public String[] getScreenshotLdpi() {
        return screenshotLdpi;
    }

    public void setScreenshotLdpi(String[] screenshotLdpi) {
        this.screenshotLdpi = screenshotLdpi;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getShow() {
        return show;
    }

    public void setShow(int show) {
        this.show = show;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses pid only. A product with a null pid equals nothing, not even itself, and
        // two products with the same pid are equal whatever else differs.
        return o instanceof ProductDetail && pid != null && pid.equals(((ProductDetail) o).pid);
    }

    @Override
    public int hashCode() {
        // Matches equals: the pid's hash, or 0 when the pid is null, so products behave
        // consistently as HashMap keys or in a HashSet.
        return pid == null ? 0 : pid.hashCode();
    }
}
