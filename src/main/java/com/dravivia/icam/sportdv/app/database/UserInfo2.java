/*
 * Row of the USERINFO table, mapped by the xUtils ORM. Each annotated field is stored under the
 * column name given in @Column, and mID is the id column. The object carries the account's
 * profile, credentials, device and session values. mName, uniqueInfo, seesionTime and uid have
 * setters but no getters in this class.
 */
package com.dravivia.icam.sportdv.app.database;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Every query on this entity uses this table name; changing it would leave rows already stored in
 * USERINFO unread.
 */
@Table(name = "USERINFO")
public class UserInfo2 {

    @Column(isId = true, name = "mID")
    private int mID = 0;

    @Column(name = "address")
    private String address;

    @Column(name = "fullName")
    private String fullName;

    @Column(name = "useEmail")
    private String useEmail;

    @Column(name = "phoneNumber")
    private String phoneNumber;

    @Column(name = "username")
    private String username;

    /**
     * Stored as passed to setPassword; nothing in this class encodes it.
     */
    @Column(name = "password")
    private String password;

    @Column(name = "mName")
    private String mName;//手机型号

    /**
     * The field is named unique but its column is uniqueInfo. The name attribute, not the field
     * name, has to match the column in existing databases.
     */
    @Column(name = "uniqueInfo")
    private String unique;//设备唯一值

    @Column(name = "sessionID")
    private String sessionID;

    /**
     * The column is spelled seesionTime, as is its setter. Changing the attribute would point at a
     * different column from the one existing databases hold.
     */
    @Column(name = "seesionTime")
    private String seesionTime;

    @Column(name = "nickname")
    private String nickname;

    @Column(name = "uid")
    private String uid;

    @Column(name = "type")
    private String type;//账号类型

    @Column(name = "iconUrl")
    private String iconUrl;//头像

    public String getAddress() {
        return address;
    }

    public String getFullName() {
        return fullName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPassword() {
        return password;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getType() {
        return type;
    }

    public String getUseEmail() {
        return useEmail;
    }

    public String getUsername() {
        return username;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setSeesionTime(String seesionTime) {
        this.seesionTime = seesionTime;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUnique(String unique) {
        this.unique = unique;
    }

    public void setUseEmail(String useEmail) {
        this.useEmail = useEmail;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
