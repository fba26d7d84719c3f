/*
 * Maps one row of launch and ad display settings in the xUtils table "LaunchInfo". The row holds
 * display frequencies for several device formats, a rotation interval, a rotation count, a show
 * count and a version. Every value, including the counts and intervals, is stored as a String, so
 * callers must parse the numbers themselves. mVersion is the id column, so each version value
 * identifies one row. Column names match field names.
 */
package com.dravivia.icam.sportdv.app.database;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "LaunchInfo")
public class LaunchInfo {
    @Column(name = "mType_Other")
    private String mType_Other;//其他格式的广告显示频率

    /**
     * This value is stored as text; code that needs a number must convert it and handle text that
     * does not parse.
     */
    @Column(name = "mInterval")
    private String mInterval;//广告轮播时间间隔

    @Column(name = "mAdLaunchTimes")
    private String mAdLaunchTimes;//广告轮播次数

    @Column(name = "mType_DV")
    private String mType_DV;//dv格式的广告显示频率

    @Column(name = "mType_AUTO")
    private String mType_AUTO;//云台格式的广告显示频率

    @Column(name = "mType_IPC")
    private String mType_IPC;//IPC格式的广告显示频率

    /**
     * As the id column, this must be set before saving; rows with equal versions map to the same
     * row.
     */
    @Column(isId = true, name = "mVersion")
    private String mVersion;//launch信息版本

    @Column(name = "mShowTimes")
    private String mShowTimes;//广告显示次数

    public String getmAdLaunchTimes() {
        return mAdLaunchTimes;
    }

    public String getmInterval() {
        return mInterval;
    }

    public String getmShowTimes() {
        return mShowTimes;
    }

    public String getmType_AUTO() {
        return mType_AUTO;
    }

    public String getmType_DV() {
        return mType_DV;
    }

    public String getmType_IPC() {
        return mType_IPC;
    }

    public String getmType_Other() {
        return mType_Other;
    }

    public String getmVersion() {
        return mVersion;
    }

    public void setmAdLaunchTimes(String mAdLaunchTimes) {
        this.mAdLaunchTimes = mAdLaunchTimes;
    }

    public void setmInterval(String mInterval) {
        this.mInterval = mInterval;
    }

    public void setmShowTimes(String mShowTimes) {
        this.mShowTimes = mShowTimes;
    }

    public void setmType_AUTO(String mType_AUTO) {
        this.mType_AUTO = mType_AUTO;
    }

    public void setmType_DV(String mType_DV) {
        this.mType_DV = mType_DV;
    }

    public void setmType_IPC(String mType_IPC) {
        this.mType_IPC = mType_IPC;
    }

    public void setmType_Other(String mType_Other) {
        this.mType_Other = mType_Other;
    }

    public void setmVersion(String mVersion) {
        this.mVersion = mVersion;
    }
}
