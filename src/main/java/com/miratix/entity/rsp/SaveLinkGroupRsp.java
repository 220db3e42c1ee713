/*
 * Result of saving a link group: its name and sequence.
 */
package com.miratix.entity.rsp;

public class SaveLinkGroupRsp {
    public String name;
    public int sequence;
}
