/*
 * Response from an activation call, carrying user, uid, link group and share URL identifiers.
 */
package com.miratix.entity.rsp;

import androidx.annotation.NonNull;

public class ActivateRsp {
    public String userId;

    public String uid;
    public String linkGroupId;
    public String shareUrl;

    public String id;

    @NonNull
    @Override
    public String toString() {
        // Joins uid, shareUrl and linkGroupId with newline-plus-space separators; userId and id
        // are left out, and null fields print as "null".
        return uid + "\n "+ shareUrl+"\n "+linkGroupId;
    }
}
