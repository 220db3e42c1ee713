/*
 * Pairs an item id with an int sequence value to express item ordering.
 */
package com.miratix.entity;

/**
 * Public fields set once in the constructor; nothing checks them.
 */
public class ItemSequence {

    /**
     * 对应itemId
     */
    public String id;

    /**
     * 对应额itemSequence
     */
    public int sequence;

    public ItemSequence(String id, int sequence) {
        this.id = id;
        this.sequence = sequence;
    }
}
