/*
 * Text entry belonging to a card, with a type, status and sequence position.
 */
package com.miratix.entity.rsp;

import java.io.Serializable;

public class TextCard implements Serializable{
    public String id;
    public String cardId;
    public String type;
    public String text;
    public String status;
    public int sequence;
}
