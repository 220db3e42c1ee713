/*
 * Storage summary for a user, pairing disk totals with the list of stored files.
 */
package com.miratix.entity.rsp;

import java.util.List;

public class UserSpaceDetailRsp {

    public DiskDetail diskDetail;
    public List<FileInfo> files;

    /**
     * diskSize and usedSize are longs so large byte-scale totals fit; fileCount is an int.
     */
    public static class DiskDetail {
        public long diskSize;
        public long usedSize;
        public int fileCount;
    }

    /**
     * Same file shape as FileCardItem but a separate class, so the two do not convert into each
     * other.
     */
    public static class FileInfo {
        public String id;
        public FileType fileType;
        public String userId;
        public String url;
        public String name;
        public String thumbnailUrl;
        public long size;
    }
}
