/*
 * Wraps the list of social platform definitions.
 */
package com.miratix.entity.rsp;

import java.util.List;

public class SocialPlatformRsp {
    public List<SocialPlatformDetail> platforms;
}
