/*
 * Common contract for card entries, exposing only their string id.
 */
package com.miratix.entity;

public interface CardItem {
    String getId();
}
