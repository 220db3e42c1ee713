/*
 * Another user's detail view: profile, cards, relation to the viewer, int follow counts and one
 * tag.
 */
package com.miratix.entity.rsp;

import java.io.Serializable;
import java.util.List;

public class UserDetailRsp implements Serializable {
    public User user;
    public List<CardDetailRsp> cards;
    public String userRelation;
    /**
     * These int counts sit beside User's string counts of the same name; nothing here keeps them
     * consistent.
     */
    public int followerCount;
    public int followingCount;
    public Tag tag;
}
