package com.miratix.entity;

/**
 * A signed-in account as kept in the common database (table ACCOUNT, see AccountDao); one row per
 * userId.
 */
public class Account {
    public Long id;

    public String userId;

    public String nickname;

    public String token;

    /**
     * Kept as the server sends it in LoginRsp.
     */
    public String expireTime;

    public Account() {
    }

    /**
     * Used by AccountDao when it reads a row; the id is boxed, so it is null for a row not yet
     * inserted.
     */
    public Account(Long id, String userId, String nickname, String token, String expireTime) {
        this.id = id;
        this.userId = userId;
        this.nickname = nickname;
        this.token = token;
        this.expireTime = expireTime;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getExpireTime() {
        return this.expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }
}
