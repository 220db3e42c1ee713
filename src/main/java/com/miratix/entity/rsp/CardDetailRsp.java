/*
 * Full card view whose content is split into typed image, file and link-group lists.
 */
package com.miratix.entity.rsp;

import java.io.Serializable;
import java.util.List;

public class CardDetailRsp implements Serializable {
    public String id;
    public String userId;
    public String name;
    public CardType type;
    public CardContent content;
    public String status;
    public String viewCount;
    public String permission;
    public List<Tag> tags;

    /**
     * Any of the three lists may be absent or empty depending on the card's type.
     */
    public static class CardContent implements Serializable{
        public List<ImageCardItem> images;
        public List<FileCardItem> files;
        public List<LinkGroupCard> linkGroups;
    }
}
