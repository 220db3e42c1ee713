/*
 * Names a file category and its icon.
 */
package com.miratix.entity.rsp;

import java.io.Serializable;

public class FileType implements Serializable {
    public String name;
    public String icon;
}
