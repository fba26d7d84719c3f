/*
 * Describes one media file. Only the path and the id are annotated as xUtils columns of
 * "MediaInfo"; frame rate, width, duration and the modification time are held in memory only.
 * Sorting uses the modification time, newest first.
 */
package com.dravivia.icam.sportdv.app.database;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "MediaInfo")
public class MediaInfo implements Comparable<MediaInfo> {

    @Column(name = "mFilePath")
    private String mFilePath;

    @Column(isId = true, name = "mID")
    private int mID = 0;

    private int mFrameRate;
    private int mVideoWidth;
    private long mDuration;
    //用这个值来规定排序，这个值作为时间
    private long mlastModifiedTime;

    @Override
    public int compareTo(MediaInfo another) {
        // The arguments are passed in reverse order, which gives a descending sort: with times 100
        // and 200, the item with 200 sorts first. Long.compare avoids the overflow that
        // subtracting two longs could cause.
        return Long.compare(another.mlastModifiedTime, this.mlastModifiedTime);
    }

    public long getMlastModifiedTime() {
        return mlastModifiedTime;
    }

    public long getmDuration() {
        return mDuration;
    }

    public String getmFilePath() {
        return mFilePath;
    }

    public int getmFrameRate() {
        return mFrameRate;
    }

    public int getmVideoWidth() {
        return mVideoWidth;
    }

    public void setMlastModifiedTime(long mlastModifiedTime) {
        this.mlastModifiedTime = mlastModifiedTime;
    }

    public void setmDuration(long mDuration) {
        this.mDuration = mDuration;
    }

    public void setmFilePath(String mFilePath) {
        this.mFilePath = mFilePath;
    }

    public void setmFrameRate(int mFrameRate) {
        this.mFrameRate = mFrameRate;
    }

    public void setmVideoWidth(int mVideoWidth) {
        this.mVideoWidth = mVideoWidth;
    }
}
