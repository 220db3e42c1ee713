/*
 * Pairs a link id with an int sequence value to express link ordering.
 */
package com.miratix.entity;

public class LinkSequence {

    /**
     * 对应linkId
     */
    public String linkId;

    /**
     * 对应额linkSequence
     */
    public int sequence;
}
