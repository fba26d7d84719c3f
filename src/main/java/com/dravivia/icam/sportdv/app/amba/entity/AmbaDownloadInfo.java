/*
 * Holds the state of one listed file entry: whether it is a directory or a media file, its
 * thumbnail and download flags, its paths, and its size, duration and progress. It can be passed
 * between Android components as a Parcel. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order, and CREATOR rebuilds instances through that constructor. Equality
 * and hashing use only fileName, so entries with the same name count as one in sets and maps,
 * whatever their other fields hold.
 */
package com.dravivia.icam.sportdv.app.amba.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class AmbaDownloadInfo implements Parcelable {
    private boolean directory = false;
    private boolean mediaFile = false;
    private boolean thumbLoaded = false;
    private boolean downloaded = false;
    private boolean checked = false;
    private boolean hasAbFile;
    private int sortIndex;
    private double fileSize;
    private double progress;
    private double duration;
    private String note;
    private String title;
    /**
     * Starts as an empty string rather than null because equals and hashCode dereference it;
     * anything that sets it must keep it non-null.
     */
    private String fileName = "";
    private String filePath = "";
    private String previewPath;
    private String thumbUrl = "";
    private String coverPath;
    private String targetPath;
    private String extra;
    private int downloadState;
    public AmbaDownloadInfo() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them, because a Parcel has no field
     * names. A field added, removed or moved in one method must be changed the same way in the
     * other, or every later value is read from the wrong bytes. Each boolean arrives as one byte,
     * and any nonzero byte counts as true.
     */
    public AmbaDownloadInfo(Parcel in) {
        directory = in.readByte() != 0;
        mediaFile = in.readByte() != 0;
        thumbLoaded = in.readByte() != 0;
        downloaded = in.readByte() != 0;
        checked = in.readByte() != 0;
        fileName = in.readString();
        filePath = in.readString();
        thumbUrl = in.readString();
        coverPath = in.readString();
        targetPath = in.readString();
        previewPath = in.readString();
        title = in.readString();
        note = in.readString();
        duration = in.readDouble();
        fileSize = in.readDouble();
        progress = in.readDouble();
        sortIndex = in.readInt();
        // This flag is read after sortIndex rather than with the other booleans because
        // writeToParcel writes it in that position.
        hasAbFile = in.readByte() != 0;
        extra = in.readString();
        downloadState = in.readInt();
    }

    /**
     * The Parcelable mechanism requires this static field to rebuild instances. newArray only
     * allocates a typed array whose slots are all null.
     */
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

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setMediaFile(boolean mediaFile) {
        this.mediaFile = mediaFile;
    }

    public boolean getDirectory() {
        return directory;
    }

    public void setFileSize(double fileSize) {
        this.fileSize = fileSize;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setThumbLoaded(boolean thumbLoaded) {
        this.thumbLoaded = thumbLoaded;
    }

    public boolean getMediaFile() {
        return mediaFile;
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

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean getDownloaded() {
        return downloaded;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    /**
     * Returns 0 because the written content carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public boolean getThumbLoaded() {
        return thumbLoaded;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setHasAbFile(boolean hasAbFile) {
        this.hasAbFile = hasAbFile;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public double getDuration() {
        return duration;
    }

    /**
     * Compares only fileName, so two entries with different paths, sizes or states but the same
     * name are equal. A null or foreign-type argument returns false through the instanceof check.
     */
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
        // Hashes only fileName, which keeps it consistent with equals. The added 17 * 31 is a
        // fixed offset of 527; for the name "a" the result is 97 + 527 = 624.
        return fileName.hashCode() + 17 * 31;
    }

    public double getProgress() {
        return progress;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public boolean getHasAbFile() {
        return hasAbFile;
    }

    public double getFileSize() {
        return fileSize;
    }

    public String getExtra() {
        return extra;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as byte 1 or 0, which the constructor turns back into a boolean
        // with != 0.
        dest.writeByte((byte) ((directory) ? 1 : 0));
        dest.writeByte((byte) ((mediaFile) ? 1 : 0));
        dest.writeByte((byte) ((thumbLoaded) ? 1 : 0));
        dest.writeByte((byte) ((downloaded) ? 1 : 0));
        dest.writeByte((byte) ((checked) ? 1 : 0));
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeString(thumbUrl);
        dest.writeString(coverPath);
        dest.writeString(targetPath);
        dest.writeString(previewPath);
        dest.writeString(title);
        dest.writeString(note);
        dest.writeDouble(duration);
        dest.writeDouble(fileSize);
        dest.writeDouble(progress);
        dest.writeInt(sortIndex);
        dest.writeByte((byte) ((hasAbFile) ? 1 : 0));
        dest.writeString(extra);
        // This must stay the last value written, matching the last value the constructor reads.
        dest.writeInt(downloadState);
    }
}
