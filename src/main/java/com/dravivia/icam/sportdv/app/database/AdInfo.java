/*
 * Maps one row of the xUtils table "AdBean", holding a content URL, a parent type and a picture
 * URL. mID is the id column and starts at 0. Column names match the field names exactly.
 */
package com.dravivia.icam.sportdv.app.database;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "AdBean")
public class AdInfo {

    @Column(name = "mContentUrl")
    private String mContentUrl;

    @Column(isId = true, name = "mID")
    private int mID = 0;

    @Column(name = "mParentType")
    private String mParentType;

    @Column(name = "mPicUrl")
    private String mPicUrl;

    public String getmContentUrl() {
        return mContentUrl;
    }

    public String getmParentType() {
        return mParentType;
    }

    public String getmPicUrl() {
        return mPicUrl;
    }

    public void setmContentUrl(String mContentUrl) {
        this.mContentUrl = mContentUrl;
    }

    public void setmParentType(String mParentType) {
        this.mParentType = mParentType;
    }

    public void setmPicUrl(String mPicUrl) {
        this.mPicUrl = mPicUrl;
    }
}
