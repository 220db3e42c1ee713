/*
 * Image entry of a card, carrying dimensions, size and a sequence position, and exposing its id
 * through CardItem.
 */
package com.miratix.entity.rsp;

import com.miratix.entity.CardItem;

import java.io.Serializable;

public class ImageCardItem implements Serializable, CardItem {
    public String id;
    public String url;
    public String thumbnailUrl;
    /**
     * width and height are plain ints and default to 0 when unset.
     */
    public int width;
    public int height;
    public long size;
    public String name;
    public int sequence;

    @Override
    public String getId() {
        return id;
    }
}
