/*
 * Maps one saved device record in the xUtils table "DEVICEINFO". The record holds the device's
 * name, password, security type, SSID, type, user name, product type, model name and firmware
 * version. The SSID is the id column, so each SSID identifies one row. hasSYNC and hasDelete are
 * stored as ints, and the static pairs of 1 and 0 are the values meant for them.
 */
package com.dravivia.icam.sportdv.app.database;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "DEVICEINFO")
public class DeviceInfo {
    //是否已同步
    public static int HASSYNCTRUE = 1;
    /**
     * HASSYNCTRUE and HASSYNCFALSE are the 1 and 0 values for the hasSYNC column.
     */
    public static int HASSYNCFALSE = 0;
    //是否隐藏
    public static int HASDELETETRUE = 1;
    /**
     * HASDELETETRUE and HASDELETEFALSE are the 1 and 0 values for the hasDelete column.
     */
    public static int HASDELETEFALSE = 0;

    @Column(name = "deviceName")
    private String deviceName;//设备名称

    @Column(name = "devicePWD")
    private String devicePWD;//设备密码

    /**
     * The stored column is named "deviceSEC", while the field and its accessors are named SEC.
     */
    @Column(name = "deviceSEC")
    private int SEC;//加密方式

    /**
     * This is the id column, so the SSID must be set before saving; records with equal SSIDs map
     * to the same row.
     */
    @Column(isId = true, name = "deviceSsid")
    private String deviceSSID;

    @Column(name = "deviceType")
    private int deviceType;

    /**
     * The column is "username", while the field is UserName.
     */
    @Column(name = "username")
    private String UserName;

    @Column(name = "hasSYNC")
    private int hasSYNC;//是否同步

    @Column(name = "hasDelete")
    private int hasDelete;//是否隐藏

    /**
     * Holds -1 until a product type is set, so a record without one can be told apart from type 0.
     */
    @Column(name = "mProductType")
    private int mProductType = -1;

    /**
     * The model name and firmware version start as empty strings rather than null.
     */
    @Column(name = "mProductModelName")
    private String mProductModelName = "";

    @Column(name = "mFWVersion")
    private String mFWVersion = "";//固件版本

    public String getDeviceName() {
        return deviceName;
    }

    public String getDevicePWD() {
        return devicePWD;
    }

    public String getDeviceSSID() {
        return deviceSSID;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getHasDelete() {
        return hasDelete;
    }

    public int getHasSYNC() {
        return hasSYNC;
    }

    public int getSEC() {
        return SEC;
    }

    public String getUserName() {
        return UserName;
    }

    public String getmFWVersion() {
        return mFWVersion;
    }

    public String getmProductModelName() {
        return mProductModelName;
    }

    public int getmProductType() {
        return mProductType;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDevicePWD(String devicePWD) {
        this.devicePWD = devicePWD;
    }

    public void setDeviceSSID(String deviceSSID) {
        this.deviceSSID = deviceSSID;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setHasDelete(int hasDelete) {
        this.hasDelete = hasDelete;
    }

    public void setHasSYNC(int hasSYNC) {
        this.hasSYNC = hasSYNC;
    }

    public void setSEC(int SEC) {
        this.SEC = SEC;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public void setmFWVersion(String mFWVersion) {
        this.mFWVersion = mFWVersion;
    }

    public void setmProductModelName(String mProductModelName) {
        this.mProductModelName = mProductModelName;
    }

    public void setmProductType(int mProductType) {
        this.mProductType = mProductType;
    }
}
