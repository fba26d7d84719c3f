package com.dravivia.icam.sportdv.app.amba.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class AmbaDownloadInfo implements Parcelable {
    private boolean completed = false;
    private boolean paused = false;
    private boolean cancelled = false;
    private boolean hidden = false;
    private boolean checked = false;
    private boolean favorite;
    private int sortIndex;
    private double fileSize;
    private double progress;
    private double duration;
    private String note;
    private String title;
    private String fileName = "";
    private String filePath = "";
    private String fileType;
    private String thumbUrl = "";
    private String sourceUrl;
    private String targetPath;
    private String extra;
    private int downloadState;
    public AmbaDownloadInfo() {}

    public AmbaDownloadInfo(Parcel in) {
        completed = in.readByte() != 0;
        paused = in.readByte() != 0;
        cancelled = in.readByte() != 0;
        hidden = in.readByte() != 0;
        checked = in.readByte() != 0;
        fileName = in.readString();
        filePath = in.readString();
        thumbUrl = in.readString();
        sourceUrl = in.readString();
        targetPath = in.readString();
        fileType = in.readString();
        title = in.readString();
        note = in.readString();
        duration = in.readDouble();
        fileSize = in.readDouble();
        progress = in.readDouble();
        sortIndex = in.readInt();
        favorite = in.readByte() != 0;
        extra = in.readString();
        downloadState = in.readInt();
    }

    public static final Creator<AmbaDownloadInfo> CREATOR = new Creator<AmbaDownloadInfo>() {
        @Override
        public AmbaDownloadInfo createFromParcel(Parcel in) {
            return new AmbaDownloadInfo(in);
        }

        @Override
        public AmbaDownloadInfo[] newArray(int size) {
            return new AmbaDownloadInfo[size];
        }
    };

    public String getFilePath() {
        return filePath;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean getCompleted() {
        return completed;
    }

    public void setFileSize(double fileSize) {
        this.fileSize = fileSize;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean getPaused() {
        return paused;
    }

    public String getFileName() {
        return fileName;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean getHidden() {
        return hidden;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean getCancelled() {
        return cancelled;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public double getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AmbaDownloadInfo)) {
            return false;
        }
        AmbaDownloadInfo objInfo = (AmbaDownloadInfo) obj;
        return objInfo.fileName.equals(this.fileName);
    }

    @Override
    public int hashCode() {
        return fileName.hashCode() + 17 * 31;
    }

    public double getProgress() {
        return progress;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public double getFileSize() {
        return fileSize;
    }

    public String getExtra() {
        return extra;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getFileType() {
        return fileType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) ((completed) ? 1 : 0));
        dest.writeByte((byte) ((paused) ? 1 : 0));
        dest.writeByte((byte) ((cancelled) ? 1 : 0));
        dest.writeByte((byte) ((hidden) ? 1 : 0));
        dest.writeByte((byte) ((checked) ? 1 : 0));
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeString(thumbUrl);
        dest.writeString(sourceUrl);
        dest.writeString(targetPath);
        dest.writeString(fileType);
        dest.writeString(title);
        dest.writeString(note);
        dest.writeDouble(duration);
        dest.writeDouble(fileSize);
        dest.writeDouble(progress);
        dest.writeInt(sortIndex);
        dest.writeByte((byte) ((favorite) ? 1 : 0));
        dest.writeString(extra);
        dest.writeInt(downloadState);
    }
}
