/*
 * Summary view of a card whose content stays a raw string while its type is a structured CardType.
 */
package com.miratix.entity.rsp;

import java.io.Serializable;
import java.util.List;

public class CardBaseInfoRsp implements Serializable {
    public String id;
    public String userId;
    public String name;
    public CardType type;
    public String content;
    public String status;
    public String viewCount;
    public String permission;
    public List<Tag> tags;
}
