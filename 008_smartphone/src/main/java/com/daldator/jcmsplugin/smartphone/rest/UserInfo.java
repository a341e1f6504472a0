/*
 * Plain bean for a user's login and site URL, filled by Feedback when Jackson binds the JSON in
 * the userInfo form field.
 */
package com.daldator.jcmsplugin.smartphone.rest;

public class UserInfo {

    private String login;
    private String siteUrl;

    public String getLogin() {
        return this.login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getSiteUrl() {
        return this.siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }
}
