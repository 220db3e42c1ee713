/*
 * File entry of a card, exposing its id through CardItem so it can be handled with other card
 * items.
 */
package com.miratix.entity.rsp;

import com.miratix.entity.CardItem;

import java.io.Serializable;

public class FileCardItem implements Serializable, CardItem {
    public String id;
    public FileType fileType;
    public String url;
    public String name;
    public String thumbnailUrl;
    public String userId;
    /**
     * Held as a long so sizes beyond the int range fit.
     */
    public long size;

    @Override
    public String getId() {
        return id;
    }
}
