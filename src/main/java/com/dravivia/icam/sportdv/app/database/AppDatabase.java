/*
 * Wraps the xUtils DbManager for the "SportDV.db" database and provides read, write and replace
 * operations for devices, user info, filter rules, media records, ads and launch settings. Each
 * constructor call rebuilds the config and reassigns a static DbManager that all instances share.
 * An upgrade listener drops old message tables when coming from a version below 4, and rebuilds
 * the device table when the target version is 5. Most methods catch DbException, print it, and
 * report failure through a false, null or empty result rather than throwing.
 */
package com.dravivia.icam.sportdv.app.database;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class AppDatabase {

    private DbManager.DaoConfig daoConfig;
    /**
     * Static, so creating a new AppDatabase reassigns the handle that every existing instance
     * uses; it stays null if x.getDb throws.
     */
    private static DbManager dbInstance;
    private final String dbName = "SportDV.db";
    private final int dbVersion = 5;

    public AppDatabase() {
        daoConfig = new DbManager.DaoConfig().setDbName(dbName).setDbVersion(dbVersion).setDbUpgradeListener(new DbManager.DbUpgradeListener() {

            @Override
            public void onUpgrade(DbManager db, int oldVersion, int newVersion) {

                // Both checks can run in one upgrade: going from version 3 to 5 drops the message
                // tables first and then migrates the device table.
                if (oldVersion < 4) {
                    dropMessageTables(db);
                }
                if (newVersion == 5) {
                    migrateDeviceTable(db);
                }
            }
        });
        try {
            dbInstance = x.getDb(daoConfig);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every USERINFO row is copied into the same object, so the last row read wins. An empty table
     * gives a UserInfo2 with no fields set, and a DbException gives null.
     */
    public UserInfo2 getUserInfo() {
        UserInfo2 userInfo = new UserInfo2();
        try {
            Cursor cursor = dbInstance.execQuery("select * from USERINFO");
            while (cursor.moveToNext()) {
                userInfo.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                userInfo.setFullName(cursor.getString(cursor.getColumnIndex("fullName")));
                userInfo.setUseEmail(cursor.getString(cursor.getColumnIndex("useEmail")));
                userInfo.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phoneNumber")));
                userInfo.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                userInfo.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                userInfo.setmName(cursor.getString(cursor.getColumnIndex("mName")));
                userInfo.setUnique(cursor.getString(cursor.getColumnIndex("uniqueInfo")));
                userInfo.setSessionID(cursor.getString(cursor.getColumnIndex("sessionID")));
                userInfo.setSeesionTime(cursor.getString(cursor.getColumnIndex("seesionTime")));
                userInfo.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
                userInfo.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                userInfo.setType(cursor.getString(cursor.getColumnIndex("type")));
                userInfo.setIconUrl(cursor.getString(cursor.getColumnIndex("iconUrl")));
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
            userInfo = null;
        }
        return userInfo;
    }

    /**
     * An empty or null user name selects rows whose username is "", meaning devices without an
     * owner. Rows marked deleted are always excluded. On DbException the initial empty list is
     * returned.
     */
    public List<DeviceInfo> getDevicesByUser(String userName) {
        List<DeviceInfo> userDevices = new ArrayList<>();
        try {
            if (TextUtils.isEmpty(userName)) {
                userDevices = dbInstance.selector(DeviceInfo.class).where("username", "=", "").and("hasDelete", "=", DeviceInfo.HASDELETEFALSE).findAll();
            } else {
                userDevices = dbInstance.selector(DeviceInfo.class).where("username", "=", userName).and("hasDelete", "=", DeviceInfo.HASDELETEFALSE).findAll();
            }

        } catch (DbException e) {
            e.printStackTrace();
        }
        return userDevices;
    }

    public void saveMediaInfo(MediaInfo mediaInfo) {
        try {
            dbInstance.save(mediaInfo);

        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every existing DEVICEINFO row into memory before dropping the table, since those rows
     * would be lost by the drop. It then saves them back with product type 0 and an empty firmware
     * version and model name. It uses the db passed to the upgrade listener rather than the static
     * handle.
     */
    public void migrateDeviceTable(DbManager db) {
        List<DeviceInfo> deviceInfoList = new ArrayList<>();
        try {
            Cursor cursor = db.execQuery("select * from DEVICEINFO");
            while (cursor.moveToNext()) {
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setDeviceName(cursor.getString(cursor.getColumnIndex("deviceName")));
                deviceInfo.setDevicePWD(cursor.getString(cursor.getColumnIndex("devicePWD")));
                deviceInfo.setDeviceSSID(cursor.getString(cursor.getColumnIndex("deviceSsid")));
                deviceInfo.setDeviceType(cursor.getInt(cursor.getColumnIndex("deviceType")));
                deviceInfo.setHasDelete(cursor.getInt(cursor.getColumnIndex("hasDelete")));
                deviceInfo.setHasSYNC(cursor.getInt(cursor.getColumnIndex("hasSYNC")));
                deviceInfo.setSEC(cursor.getInt(cursor.getColumnIndex("deviceSEC")));
                deviceInfo.setUserName(cursor.getString(cursor.getColumnIndex("username")));
                deviceInfo.setmProductType(0);
                deviceInfo.setmFWVersion("");
                deviceInfo.setmProductModelName("");
                deviceInfoList.add(deviceInfo);
            }
            db.dropTable(DeviceInfo.class);
            for (int i = 0; i < deviceInfoList.size(); i++) {
                db.saveOrUpdate(deviceInfoList.get(i));
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public boolean saveDevice(DeviceInfo deviceInfo) {
        boolean addDeviceState = true;
        try {
            dbInstance.saveOrUpdate(deviceInfo);
        } catch (DbException e) {
            addDeviceState = false;
            e.printStackTrace();
        }
        return addDeviceState;
    }

    /**
     * With deleleAll set, the row is removed. Otherwise it is soft-deleted: hasDelete is set and
     * hasSYNC cleared, and only those two columns are updated. The queries that filter on
     * HASDELETEFALSE then stop returning it.
     */
    public boolean removeDevice(DeviceInfo deviceInfo, boolean deleleAll) {
        boolean state = false;
        try {
            state = true;
            if (deleleAll) {
                dbInstance.delete(deviceInfo);
            } else {
                deviceInfo.setHasDelete(DeviceInfo.HASDELETETRUE);
                deviceInfo.setHasSYNC(DeviceInfo.HASSYNCFALSE);
                dbInstance.update(deviceInfo, "hasDelete", "hasSYNC");
            }

        } catch (DbException e) {
            e.printStackTrace();
            state = false;
        }
        return state;
    }

    /**
     * Clears the whole UserInfo table before saving, so it holds at most the one record just
     * saved. The result is false if either step throws.
     */
    public boolean saveHeadPhoto(UserInfo userInfo) {
        boolean isSuccessfull = false;
        try {
            dbInstance.delete(UserInfo.class);
            dbInstance.save(userInfo);
            isSuccessfull = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return isSuccessfull;
    }

    /**
     * Same delete-then-save pattern as saveHeadPhoto, which keeps UserInfo2 to a single record.
     */
    public boolean saveUserInfo(UserInfo2 userInfo) {
        boolean saveInfoResult = false;
        try {
            dbInstance.delete(UserInfo2.class);
            dbInstance.save(userInfo);
            saveInfoResult = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return saveInfoResult;
    }

    /**
     * Replaces every stored device with the given list, including soft-deleted rows.
     */
    public boolean replaceDevices(List<DeviceInfo> deviceInfoList) {
        boolean state = false;
        try {
            dbInstance.delete(DeviceInfo.class);
            dbInstance.save(deviceInfoList);
            state = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return state;
    }

    public UserInfo getHeadPhoto() {
        UserInfo headPhoto = null;
        try {
            headPhoto = dbInstance.findFirst(UserInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
            headPhoto = null;
        }
        return headPhoto;
    }

    /**
     * Strips every double quote once the SSID starts with one, so "\"Cam01\"" is looked up as
     * Cam01. Returns only devices not marked deleted, and null on DbException.
     */
    public List<DeviceInfo> getDevicesBySsid(String sSSID) {
        List<DeviceInfo> deviceInfoList = null;
        try {
            String ssidInDB = sSSID;
            if (sSSID.startsWith("\"")) {
                ssidInDB = sSSID.replace("\"", "");
            }
            deviceInfoList = dbInstance.selector(DeviceInfo.class).where("deviceSsid", "=", ssidInDB).and("hasDelete", "=", DeviceInfo.HASDELETEFALSE).findAll();

        } catch (DbException e) {
            e.printStackTrace();
        }
        return deviceInfoList;
    }

    /**
     * Gives every device whose username is "" to the given user, updating only the username
     * column. Returns true even when there are no such devices.
     */
    public boolean updateDeviceOwner(UserInfo2 userInfo) {
        boolean state = false;
        try {
            List<DeviceInfo> deviceInfoList = dbInstance.selector(DeviceInfo.class).where("username", "=", "").findAll();
            if (deviceInfoList != null && deviceInfoList.size() > 0) {
                for (int i = 0; i < deviceInfoList.size(); i++) {
                    deviceInfoList.get(i).setUserName(userInfo.getUsername());
                }
                for (int i = 0; i < deviceInfoList.size(); i++) {
                    dbInstance.update(deviceInfoList.get(i), "username");
                }

            }
            state = true;
        } catch (DbException e) {
            e.printStackTrace();
            state = false;
        }

        return state;
    }

    /**
     * Clears all stored rules before saving the new list, so the table then holds exactly the
     * given rules.
     */
    public boolean saveRules(List<FilterInfo> filterConfig) {
        boolean result = false;
        try {
            dbInstance.delete(FilterInfo.class);
            for (int i = 0; i < filterConfig.size(); i++) {
                dbInstance.saveOrUpdate(filterConfig.get(i));
            }
            result = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return result;
    }

    public AdInfo getAdByType(String mParentType) {
        AdInfo adInfo = null;
        try {
            adInfo = dbInstance.selector(AdInfo.class).where("mParentType", "=", mParentType).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
            adInfo = null;
        }
        return adInfo;
    }

    /**
     * Never returns null: both a DbException and a null from findAll give an empty list. This
     * empty list is the case in which GlobalApp.matchesRule treats every SSID as matching.
     */
    public List<FilterInfo> getRules() {
        List<FilterInfo> filterConfig = null;
        try {
            filterConfig = dbInstance.findAll(FilterInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
            filterConfig = null;
        }
        return filterConfig == null ? new ArrayList<FilterInfo>() : filterConfig;
    }

    public LaunchInfo getAppSetting() {
        LaunchInfo appSetting = null;
        try {
            appSetting = dbInstance.findFirst(LaunchInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
            appSetting = null;
        }
        return appSetting;
    }

    /**
     * Both drops share one try block, so if the first table is missing and the statement throws,
     * the second drop is skipped.
     */
    public void dropMessageTables(DbManager db) {
        try {
            db.execNonQuery("DROP TABLE " + "com_dravivia_icam_sportdv_app_Data_Messages");
            db.execNonQuery("DROP TABLE " + "com_dravivia_icam_sportdv_app_Data_MessageInfo");
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    public void clearMediaInfos() {
        try {
            dbInstance.delete(MediaInfo.class);

        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the query throws.
     */
    public List<MediaInfo> getMediaInfos() {
        List<MediaInfo> mediaInfos = null;
        try {
            mediaInfos = dbInstance.findAll(MediaInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return mediaInfos;
    }
}
