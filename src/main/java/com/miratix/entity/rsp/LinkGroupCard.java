/*
 * Link group card holding its links, tags, tap count, default flag and sequence position.
 */
package com.miratix.entity.rsp;

import java.io.Serializable;
import java.util.List;

public class LinkGroupCard implements Serializable {
    public String id;
    public String userId;
    public String name;
    public String type;
    public boolean directOn;
    public String status;
    public int tapCount;
    /**
     * Each Link carries its own linkGroupId; this list does not force it to match this group's id.
     */
    public List<Link> links;
    public boolean isDefault;
    public String updateBy;
    public String updateTime;
    public int sequence;
    public List<Tag> tags;
}
