/*
 * Tag record linking an id, type, user, uid, share URL and link group.
 */
package com.miratix.entity.rsp;

import java.io.Serializable;

public class Tag implements Serializable {
    public String id;
    public String typeId;
    public String userId;
    public String name;
    public String uid;
    public String status;
    public String shareUrl;
    public String linkGroupId;
}
