/*
 * Server-supplied properties, here just the social domain.
 */
package com.miratix.entity.rsp;

public class ServerPropertyRsp {
    public String socialDomain;
}
