/*
 * Social platform definition with display data and web and app patterns.
 */
package com.miratix.entity.rsp;

import java.io.Serializable;

public class SocialPlatformDetail implements Serializable {
    /**
     * Every field starts as an empty string, so an instance made with the default constructor
     * holds no nulls until assigned.
     */
    public String id = "";
    public String name = "";
    public String label = "";
    public String image = "";
    public String tip = "";
    public String webPattern = "";
    public String appPattern = "";
}
