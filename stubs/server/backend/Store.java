/*
 * Backend stand-in: the in-memory state of the stand-in server. The app's real backend is not part
 * of this project and cannot be had, so tests and the start example run this replacement instead.
 * These records are what the endpoints in Api read and change; tests read them through the
 * accessors of BackendServer. Every read or write happens under the BackendServer's lock.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

    public static class User {
        public String id;
        public String email;
        public String password;
        public String nickname;
        public String biography = "";
        public String avatar = "";
        public String shareUrl;
        public boolean followRequireConsent;
        public boolean autoFollow;
        public boolean isProfilePublic = true;
        public String pushOs;
        public String pushToken;
        public long createTime;
    }

    /** A card; images and files hold file ids of the owner with their sequence. */
    public static class Card {
        public String id;
        public String userId;
        public String type;
        public String name;
        public String permission;
        public int viewCount;
        public long serial;
        public final List<Item> images = new ArrayList<>();
        public final List<Item> files = new ArrayList<>();
        /** The link group of a LinkGroup card, else null. */
        public String linkGroupId;
    }

    public static class Item {
        public String fileId;
        public int sequence;

        Item(String fileId, int sequence) {
            this.fileId = fileId;
            this.sequence = sequence;
        }
    }

    public static class LinkGroup {
        public String id;
        public String userId;
        public String name;
        /** The card that owns the group, or null for a group of the user alone. */
        public String cardId;
        public boolean directOn;
        public boolean isDefault;
        public int sequence;
        public long updateTime;
        public final List<Link> links = new ArrayList<>();
    }

    public static class Link {
        public String id;
        public String linkGroupId;
        public String userId;
        public String platformId;
        public String link;
        /** Set for a link of the File platform. */
        public String fileId;
        public String name;
        public boolean addToContact;
        public int sequence;
        public long serial;
    }

    /** An NFC tag: PENDING after active, ACTIVE after active-confirm. */
    public static class Tag {
        public String id;
        public String uid;
        public String userId;
        public String shareUrl;
        public String status;
        public final List<String> cardIds = new ArrayList<>();
    }

    public static class StoredFile {
        public String id;
        public String userId;
        public String name;
        public String contentType;
        public byte[] bytes;
        /** An avatar is served like any file but is not listed and not counted on the disk. */
        public boolean avatar;
        public boolean image;
        public int width;
        public int height;
        public long uploadTime;
        public long serial;
    }

    /** A follow (fanId follows targetId) or a pending follow application (fanId applied to targetId). */
    public static class Relation {
        public String fanId;
        public String targetId;
        public long time;

        Relation(String fanId, String targetId, long time) {
            this.fanId = fanId;
            this.targetId = targetId;
            this.time = time;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    /** token -> user id */
    final Map<String, String> sessions = new LinkedHashMap<>();
    final Map<String, Card> cards = new LinkedHashMap<>();
    final Map<String, LinkGroup> linkGroups = new LinkedHashMap<>();
    final Map<String, Tag> tags = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    final List<Relation> follows = new ArrayList<>();
    final List<Relation> applications = new ArrayList<>();
    /** email -> the last verification code sent to it */
    final Map<String, String> resetCodes = new LinkedHashMap<>();
    final List<String> outbox = new ArrayList<>();

    private long lastId = 10000;

    String nextId() {
        return String.valueOf(++lastId);
    }

    long nextSerial() {
        return ++lastId;
    }
}
