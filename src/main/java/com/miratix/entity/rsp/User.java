/*
 * User profile as returned by the server; counts are strings while the privacy and follow options
 * are booleans.
 */
package com.miratix.entity.rsp;

import java.io.Serializable;

public class User implements Serializable {
    public String id;
    public String nickname;
    public String address;
    public String company;
    public String avatar;
    public String sexual;
    public String email;
    public String mobileNumber;
    public String status;
    public String birthday;
    public String followerCount;
    public String followingCount;
    public String tapCount;
    public String shareUrl;
    public String createBy;
    public String username;
    /**
     * These three booleans default to false when unset.
     */
    public boolean autoFollow;
    public boolean isProfilePublic;
    public boolean followRequireConsent;
    public String biography;
}
