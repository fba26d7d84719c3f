package com.dravivia.icam.sportdv.app.database;

public class AuthInfo {


    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    private String appKey;
    private String appSecret;

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }
}
