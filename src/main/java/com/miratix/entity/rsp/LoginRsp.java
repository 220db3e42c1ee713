/*
 * Login response giving the user id, session token, nickname and expiry time.
 */
package com.miratix.entity.rsp;

public class LoginRsp {
    public String userId;
    public String token;
    public String nickname;
    public String expireTime;
}
