/*
 * Groups a User, a set of related account providers and a NotiInfo into one holder; each field
 * stays null until its setter runs. Getters return the stored objects themselves, so a caller that
 * changes the returned set changes this profile.
 */
package com.linecorp.moments.model;

import com.linecorp.moments.util.AccountHelper;

import java.util.Set;

public class MyProfile {

    public User getUserInfo() {
        return fUserInfo;
    }

    public void setUserInfo(User user) {
        this.fUserInfo = user;
    }

    public Set<AccountHelper.AccountProvider> getRelatedAccounts() {
        return fRelatedAccounts;
    }

    public void setRelatedAccounts(Set<AccountHelper.AccountProvider> relatedAccounts) {
        this.fRelatedAccounts = relatedAccounts;
    }

    public NotiInfo getNotiInfo() {
        return fNotiInfo;
    }

    public void setNotiInfo(NotiInfo notiInfo) {
        this.fNotiInfo = notiInfo;
    }

    private User fUserInfo;
    private Set<AccountHelper.AccountProvider> fRelatedAccounts;
    private NotiInfo fNotiInfo;
}
