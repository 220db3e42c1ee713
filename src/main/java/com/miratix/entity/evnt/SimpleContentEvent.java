/*
 * Carries an int event code and an optional string payload between parts of the app.
 */
package com.miratix.entity.evnt;

/**
 * 通用Event entity
 *
 */
public class SimpleContentEvent {

    /**
     * Known code values are 1 and 2; the constructor accepts any int, so receivers must handle
     * others.
     */
    public static final int CODE_ACCOUNT_DETAIL_CHANGED = 1;
    public static final int CODE_FOLLOWED = 2;

    public int code;
    public String extra;

    public SimpleContentEvent(int code, String extra) {
        this.code = code;
        this.extra = extra;
    }
}
