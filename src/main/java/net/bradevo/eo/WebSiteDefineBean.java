/*
 * Carries one site's FTP connection settings, issue schedule and home page settings as plain
 * mutable fields, with a getter and setter for each. Values are stored as given, with no range
 * check, default or validation, so ints start at 0 and strings at null.
 */
package net.bradevo.eo;

import java.io.Serializable;

/**
 * 站点定义: one row of WebSiteDefine, the FTP target and home page of a published site.
 * timeIssue and autoIssue are 1 when set, 0 otherwise; houreGap and minuteGap are the issue interval.
 */
public class WebSiteDefineBean implements Serializable {
    private int id;
    private String ftpName;
    private String ftpAddress;
    private String ftpType;
    private String ftpPath;
    private String ftpUser;
    /**
     * Held as a plain String and, like every other field, written out when the object is
     * serialized.
     */
    private String ftpPWD;
    /**
     * Both issue flags are plain ints; nothing here restricts them to 1 or 0.
     */
    private int timeIssue;
    private int autoIssue;
    /**
     * No code here ties the two gap fields together or keeps minuteGap below 60.
     */
    private int houreGap;
    private int minuteGap;
    private String homePageTemplate;
    private String homePageFileName;
    private String homePageImagePath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFtpName() {
        return ftpName;
    }

    public void setFtpName(String ftpName) {
        this.ftpName = ftpName;
    }

    public String getFtpAddress() {
        return ftpAddress;
    }

    public void setFtpAddress(String ftpAddress) {
        this.ftpAddress = ftpAddress;
    }

    public String getFtpType() {
        return ftpType;
    }

    public void setFtpType(String ftpType) {
        this.ftpType = ftpType;
    }

    public String getFtpPath() {
        return ftpPath;
    }

    public void setFtpPath(String ftpPath) {
        this.ftpPath = ftpPath;
    }

    public String getFtpUser() {
        return ftpUser;
    }

    public void setFtpUser(String ftpUser) {
        this.ftpUser = ftpUser;
    }

    public String getFtpPWD() {
        return ftpPWD;
    }

    public void setFtpPWD(String ftpPWD) {
        this.ftpPWD = ftpPWD;
    }

    public int getTimeIssue() {
        return timeIssue;
    }

    public void setTimeIssue(int timeIssue) {
        this.timeIssue = timeIssue;
    }

    public int getAutoIssue() {
        return autoIssue;
    }

    public void setAutoIssue(int autoIssue) {
        this.autoIssue = autoIssue;
    }

    public int getHoureGap() {
        return houreGap;
    }

    public void setHoureGap(int houreGap) {
        this.houreGap = houreGap;
    }

    public int getMinuteGap() {
        return minuteGap;
    }

    public void setMinuteGap(int minuteGap) {
        this.minuteGap = minuteGap;
    }

    public String getHomePageTemplate() {
        return homePageTemplate;
    }

    public void setHomePageTemplate(String homePageTemplate) {
        this.homePageTemplate = homePageTemplate;
    }

    public String getHomePageFileName() {
        return homePageFileName;
    }

    public void setHomePageFileName(String homePageFileName) {
        this.homePageFileName = homePageFileName;
    }

    public String getHomePageImagePath() {
        return homePageImagePath;
    }

    public void setHomePageImagePath(String homePageImagePath) {
        this.homePageImagePath = homePageImagePath;
    }
}
