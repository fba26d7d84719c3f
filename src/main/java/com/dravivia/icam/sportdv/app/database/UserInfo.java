/*
 * Maps a user's head photo URL and user name to the xUtils table "AdBean", using the photo URL as
 * the id column.
 */
package com.dravivia.icam.sportdv.app.database;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "AdBean")
public class UserInfo {

    /**
     * Because the URL is the id column, each URL identifies one row.
     */
    @Column(isId = true, name = "headPhotoUrl")
    private String headPhotoUrl;

    @Column(name = "username")
    private String username;

    public String getHeadPhotoUrl() {
        return headPhotoUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setHeadPhotoUrl(String headPhotoUrl) {
        this.headPhotoUrl = headPhotoUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
