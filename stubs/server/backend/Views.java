/*
 * Backend stand-in: the JSON shapes the stand-in server answers with. The app's real backend is not
 * part of this project, so these mirror the app's entity classes under com.miratix.entity.rsp field
 * for field (same names, same JSON types: counts the app reads as strings are strings here), so
 * that the app's Gson parses them as it would parse the real answers.
 */
package backend;

import java.util.List;

final class Views {

    private Views() {
    }

    static class User {
        String id;
        String nickname;
        String address;
        String company;
        String avatar;
        String sexual;
        String email;
        String mobileNumber;
        String status;
        String birthday;
        String followerCount;
        String followingCount;
        String tapCount;
        String shareUrl;
        String createBy;
        String username;
        boolean autoFollow;
        boolean isProfilePublic;
        boolean followRequireConsent;
        String biography;
    }

    static class Login {
        String userId;
        String token;
        String nickname;
        String expireTime;
    }

    static class SocialPlatform {
        String id = "";
        String name = "";
        String label = "";
        String image = "";
        String tip = "";
        String webPattern = "";
        String appPattern = "";
    }

    static class CardType {
        String type;
        String name;
        String addIcon;
        String icon;
        String desc;
    }

    static class FileType {
        String name;
        String icon;
    }

    static class Tag {
        String id;
        String typeId;
        String userId;
        String name;
        String uid;
        String status;
        String shareUrl;
        String linkGroupId;
    }

    static class Link {
        String linkGroupId;
        String id;
        String userId;
        String label;
        String link;
        boolean addToContact;
        int sequence;
        String platformId;
        String platformIcon;
        String platformName;
        String platformAppPattern;
        String platformWebPattern;
        SocialPlatform platform;
        String name;
    }

    static class LinkGroupCard {
        String id;
        String userId;
        String name;
        String type;
        boolean directOn;
        String status;
        int tapCount;
        List<Link> links;
        boolean isDefault;
        String updateBy;
        String updateTime;
        int sequence;
        List<Tag> tags;
    }

    static class ImageCardItem {
        String id;
        String url;
        String thumbnailUrl;
        int width;
        int height;
        long size;
        String name;
        int sequence;
    }

    static class FileCardItem {
        String id;
        FileType fileType;
        String url;
        String name;
        String thumbnailUrl;
        String userId;
        long size;
    }

    static class CardContent {
        List<ImageCardItem> images;
        List<FileCardItem> files;
        List<LinkGroupCard> linkGroups;
    }

    static class CardDetail {
        String id;
        String userId;
        String name;
        CardType type;
        CardContent content;
        String status;
        String viewCount;
        String permission;
        List<Tag> tags;
    }

    /** CardBaseInfoRsp: content is the card content as JSON text. */
    static class CardBaseInfo {
        String id;
        String userId;
        String name;
        CardType type;
        String content;
        String status;
        String viewCount;
        String permission;
        List<Tag> tags;
    }

    static class AccountDetail {
        User user;
        List<LinkGroupCard> linkGroups;
    }

    static class AccountDetailV2 {
        int followApplyCount;
        User user;
        List<CardV2> cards;
        List<LinkGroupCard> linkGroups;
    }

    /** AccountDetailRspV2.Card: type and content are plain strings. */
    static class CardV2 {
        String id;
        String userId;
        String name;
        String type;
        String content;
        String status;
        String viewCount;
        String permission;
    }

    static class Activate {
        String userId;
        String uid;
        String linkGroupId;
        String shareUrl;
        String id;
    }

    static class EditLink {
        String userId;
        String id;
        String linkGroupId;
        String platformId;
        boolean addToContact;
        String link;
        int sequence;
    }

    /** FileUploadRsp: size is a string. */
    static class FileUpload {
        String id;
        String size;
        String name;
        String path;
    }

    static class Follow {
        String followingUser;
        String relationStatus;
    }

    static class FollowApply {
        String userId;
        String nickname;
        String avatar;
        String sexual;
        String biography;
        long applyTime;
        String shareUrl;
    }

    static class RelationMember {
        long followTime;
        String userId;
        String nickname;
        String avatar;
        String email;
        String sexual;
        String followerCount;
        String followingCount;
        String tapCount;
        String shareUrl;
        String biography;
        String followRemark;
    }

    static class ServerProperty {
        String socialDomain;
    }

    static class UserDetail {
        User user;
        List<CardDetail> cards;
        String userRelation;
        int followerCount;
        int followingCount;
        Tag tag;
    }

    static class DiskDetail {
        long diskSize;
        long usedSize;
        int fileCount;
    }

    static class FileInfo {
        String id;
        FileType fileType;
        String userId;
        String url;
        String name;
        String thumbnailUrl;
        long size;
    }

    static class UserSpaceDetail {
        DiskDetail diskDetail;
        List<FileInfo> files;
    }
}
