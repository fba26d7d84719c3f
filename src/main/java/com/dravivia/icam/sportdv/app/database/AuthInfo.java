/*
 * Plain holder for an authentication token plus app key, secret, name, URL and version strings; of
 * these, only the token and version have getters.
 */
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

    private String name;
    private String url;
    private String version;

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
