/*
 * Generic response envelope holding a status code, a typed payload, a description and a sequence
 * number, plus two known code values.
 */
package com.miratix.request;

public class BaseRsp<InnerData> {

    public String code;
    public InnerData data;
    public String desc;
    public String seqNo;

    public static final String CODE_SUCCESS = "SUCCESS";
    public static final String CODE_UNLOGINED = "Auth.USER_NOT_LOGIN";

}
