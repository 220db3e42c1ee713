/*
 * One link inside a link group, exposing its id through CardItem.
 */
package com.miratix.entity.rsp;

import com.miratix.entity.CardItem;

import java.io.Serializable;

public class Link implements Serializable, CardItem {
    /**
     * Fixed id string callers can assign or compare against getId(); as a constant it is equal
     * across all instances.
     */
    public static final String ID_ADD = "id_just_for_adding";

    public String linkGroupId;
    public String id;
    public String userId;
    public String label;
    public String link;
    public boolean addToContact;
    public int sequence;

    /**
     * Platform data appears both as these flat fields and as the nested platform object; nothing
     * here keeps the two in step.
     */
    public String platformId;
    public String platformIcon;
    public String platformName;
    public String platformAppPattern;
    public String platformWebPattern;
    public SocialPlatformDetail platform;
    public String name;

    @Override
    public String getId() {
        return id;
    }
}
