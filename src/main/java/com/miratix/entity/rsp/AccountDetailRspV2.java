/*
 * Richer account response adding a follow-apply count and a list of plain cards alongside the user
 * and link groups.
 */
package com.miratix.entity.rsp;

import java.io.Serializable;
import java.util.List;

public class AccountDetailRspV2 implements Serializable{
    public int followApplyCount;
    public User user;
    public List<Card> cards;
    public List<LinkGroupCard> linkGroups;

    /**
     * Flat card shape where type and content are plain strings, unlike the structured card
     * responses.
     */
    public static class Card implements Serializable {
        public String id;
        public String userId;
        public String name;
        public String type;
        public String content;
        public String status;
        public String viewCount;
        public String permission;
    }
}
