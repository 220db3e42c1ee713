/*
 * Follower or following entry with profile fields, counts kept as strings and a follow remark.
 */
package com.miratix.entity.rsp;

import java.io.Serializable;

public class RelationMember implements Serializable {
    /**
     * A long value, unlike the string counts below.
     */
    public long followTime;
    public String userId;
    public String nickname;
    public String avatar;
    public String email;
    public String sexual;
    public String followerCount;
    public String followingCount;
    public String tapCount;
    public String shareUrl;
    public String biography;
    public String followRemark;
}
