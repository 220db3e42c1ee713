/*
 * Describes a card type with its key, display name, icons and description.
 */
package com.miratix.entity.rsp;

import java.io.Serializable;

public class CardType implements Serializable {
    public String type;
    public String name;
    public String addIcon;
    public String icon;
    public String desc;
}
