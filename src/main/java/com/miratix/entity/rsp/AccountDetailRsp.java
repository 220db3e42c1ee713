/*
 * Account response pairing one User with that user's link-group cards.
 */
package com.miratix.entity.rsp;

import java.io.Serializable;
import java.util.List;

public class AccountDetailRsp implements Serializable{
    public User user;

    public List<LinkGroupCard> linkGroups;
}
