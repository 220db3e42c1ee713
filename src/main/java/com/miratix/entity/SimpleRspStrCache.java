/*
 * Holds a Long id together with a platforms response kept as one string, using public fields plus
 * getters and setters over the same two fields.
 */
package com.miratix.entity;

/**
 * Rsp的String缓存
 *
 */
public class SimpleRspStrCache {
    public Long id;

    /**
     * Starts as an empty string, so an instance from the no-argument constructor never returns
     * null here until set otherwise.
     */
    public String platformsRsp = "";


    public SimpleRspStrCache(){

    }
    public SimpleRspStrCache(Long id, String platformsRsp) {
        this.id = id;
        this.platformsRsp = platformsRsp;
    }

    public String getPlatformsRsp() {
        return this.platformsRsp;
    }

    public void setPlatformsRsp(String platformsRsp) {
        this.platformsRsp = platformsRsp;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
