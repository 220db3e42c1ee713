/*
 * One pending follow application, with applicant profile fields and the apply time.
 */
package com.miratix.entity.rsp;

import java.io.Serializable;

public class FollowerApplListRsp implements Serializable {
    public String userId;
    public String nickname;
    public String avatar;
    public String sexual;
    public String biography;
    public long applyTime;
    public String shareUrl;
}
