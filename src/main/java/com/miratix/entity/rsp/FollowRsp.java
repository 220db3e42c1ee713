/*
 * Result of a follow action, naming the followed user and the relation status.
 */
package com.miratix.entity.rsp;

public class FollowRsp {
    public String followingUser;
    public String relationStatus;
}
