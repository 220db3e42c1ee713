/*
 * Result of a file upload; the size comes back as a string, not a number.
 */
package com.miratix.entity.rsp;

public class FileUploadRsp {
    public String id;
    public String size;
    public String name;
    public String path;
}
