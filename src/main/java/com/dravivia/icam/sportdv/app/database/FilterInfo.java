/*
 * Maps one SSID filter rule in the xUtils table "FilterInfo". The rule text is the id column. The
 * edit and hide markers are stored as strings rather than booleans. Setting the rule to null or an
 * empty string stores a fixed default rule instead.
 */
package com.dravivia.icam.sportdv.app.database;

import android.text.TextUtils;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "FilterInfo")
public class FilterInfo {

    @Column(name = "mName")
    private String mName;//过滤规则的名称

    /**
     * Because this is the id column, each rule text identifies one row.
     */
    @Column(isId = true, name = "mRule")
    private String mRule;//Ssid过滤规则

    @Column(name = "mType")
    private String mType;//dv,ipc过滤类型

    @Column(name = "is_edit")
    private String is_edit;

    @Column(name = "isHide")
    private String isHide;
    public String getIsHide() {
        return isHide;
    }

    public String getIs_edit() {
        return is_edit;
    }

    public String getmName() {
        return mName;
    }

    public String getmRule() {
        return mRule;
    }

    public String getmType() {
        return mType;
    }

    public void setIsHide(String isHide) {
        this.isHide = isHide;
    }

    public void setIs_edit(String is_edit) {
        this.is_edit = is_edit;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public void setmRule(String mRule) {
        // TextUtils.isEmpty is true for both null and "", so either input stores the fixed default
        // rule and the id column is never left empty through this setter.
        if (TextUtils.isEmpty(mRule)) {
            this.mRule = "eken";
        } else {
            this.mRule = mRule;
        }
    }

    public void setmType(String mType) {
        this.mType = mType;
    }
}
