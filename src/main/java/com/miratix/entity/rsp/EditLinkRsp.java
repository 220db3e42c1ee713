/*
 * Result of editing a link, echoing its owner, group, platform, URL and position.
 */
package com.miratix.entity.rsp;

public class EditLinkRsp {
    public String userId;
    public String id;
    public String linkGroupId;
    public String platformId;
    public boolean addToContact;
    public String link;
    public int sequence;
}
