/*
 * Backend stand-in: the endpoints of the stand-in server. The app's real backend is not part of
 * this project and cannot be had, so tests and the start example run this replacement. It is
 * written from the app's callers (RequestAgent, the entities under entity/rsp and the screens that
 * read them): each endpoint reads its parameters under the names RequestAgent sends, checks them
 * against the state in Store, changes that state and answers with the data computed from it. A
 * refusal throws Fail with a descriptive code, which BackendServer puts into the envelope.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class Api {

    static final String SUCCESS = "SUCCESS";
    static final String NOT_LOGIN = "Auth.USER_NOT_LOGIN";

    static final String TAG_PENDING = "PENDING";
    static final String TAG_ACTIVE = "ACTIVE";

    static final String RL_NONE = "NONE";
    static final String RL_FOLLOWED_EACH_OTHER = "FOLLOWED_EACH_OTHER";
    static final String RL_I_FOLLOWED = "I_FOLLOWED";
    static final String RL_FOLLOWED_ME = "FOLLOWED_ME";
    static final String RL_APPLIED = "APPLIED";

    private static final List<String> PERMISSIONS = Arrays.asList(
            "PUBLIC", "FOLLOWER_ACCEPTABLE", "TAG_ACCEPTABLE", "FOLLOWER_TAG_ACCEPTABLE", "ONLY_ME");
    private static final long SESSION_MILLIS = 30L * 24 * 3600 * 1000;

    /** A refusal: code and desc of the error envelope. */
    static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    /** A file part of a multipart request. */
    static final class Upload {
        String name;
        String contentType;
        byte[] bytes;
    }

    /** One request as the server received it. */
    static final class Call {
        String method;
        String path;
        /** query parameters, the JSON body's members and the text parts of a multipart body */
        JsonObject params = new JsonObject();
        Map<String, Upload> uploads;
        String token;
    }

    final Store store = new Store();
    final Catalog catalog;
    final String baseUrl;
    final String socialDomain;
    long diskSize = 100L * 1024 * 1024;
    Path outboxFile;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    Api(Catalog catalog, String baseUrl) {
        this.catalog = catalog;
        this.baseUrl = baseUrl;
        this.socialDomain = baseUrl + "/s/";
    }

    /** Runs the endpoint named by the call; returns its data (null for none). */
    Object handle(Call c) {
        String p = c.path;
        if (p.startsWith("/card/get/")) {
            method(c, "GET");
            return cardGet(user(c), p.substring("/card/get/".length()));
        }
        switch (p) {
            // accounts
            case "/register": method(c, "POST"); return register(c);
            case "/login": method(c, "POST"); return login(c);
            case "/logout": method(c, "POST"); return logout(c);
            case "/reset-password-send-mail": method(c, "POST"); return resetSendMail(c);
            case "/reset-password-confirm": method(c, "POST"); return resetConfirm(c);
            case "/modify-password": method(c, "POST"); return modifyPassword(c);
            case "/user/me": method(c, "GET"); return userMe(user(c));
            case "/user/v2/me": method(c, "GET"); return userMeV2(user(c));
            case "/user/edit": method(c, "POST"); return userEdit(c);
            case "/user/make-profile-public": method(c, "POST"); return makeProfilePublic(c);
            case "/user/upload-avatar": method(c, "POST"); return uploadAvatar(c);
            case "/launch-properties": method(c, "GET"); return launchProperties();
            case "/push/jg/bind-token": method(c, "POST"); return bindPushToken(c);
            // catalogues
            case "/social-platform/query": method(c, "POST"); return catalog.platforms;
            case "/common/card-types": method(c, "GET"); return catalog.cardTypes;
            case "/common/file-types": method(c, "GET"); return catalog.fileTypes;
            // cards
            case "/card/my": method(c, "GET"); return cardMy(user(c));
            case "/card/save": method(c, "POST"); return cardSave(c);
            case "/card/edit": method(c, "POST"); return cardEdit(c);
            case "/card/delete": method(c, "POST"); return cardDelete(c);
            case "/card/save-images-to-card": method(c, "POST"); return saveItemsToCard(c, "Image", "images");
            case "/card/save-files-to-card": method(c, "POST"); return saveItemsToCard(c, "File", "files");
            case "/card/delete-images-from-card": method(c, "POST"); return deleteItemsFromCard(c, "imageIds");
            case "/card/delete-files-from-card": method(c, "POST"); return deleteItemsFromCard(c, "fileIds");
            case "/card/update-content-sequence": method(c, "POST"); return updateContentSequence(c);
            // links and link groups
            case "/social-link/save-link-to-group": method(c, "POST"); return saveLinkToGroup(c);
            case "/social-link/edit-link": method(c, "POST"); return editLink(c);
            case "/social-link/delete-link-from-group": method(c, "POST"); return deleteLinkFromGroup(c);
            case "/social-link/save-file-to-group": method(c, "POST"); return saveFileToGroup(c);
            case "/social-link-group/update-links-sequence": method(c, "POST"); return updateLinksSequence(c);
            case "/social-link-group/save": method(c, "POST"); return linkGroupSave(c);
            case "/social-link-group/edit": method(c, "POST"); return linkGroupEdit(c);
            case "/social-link-group/delete": method(c, "POST"); return linkGroupDelete(c);
            case "/link-group/update-group-direct-on": method(c, "POST"); return updateDirectOn(c);
            case "/link-group/update-group-default": method(c, "POST"); return updateGroupDefault(c);
            // NFC tags
            case "/tag/v2/active": method(c, "POST"); return tagActive(c);
            case "/tag/v2/active-confirm": method(c, "POST"); return tagActiveConfirm(c);
            case "/tag/unactive": method(c, "POST"); return tagUnactive(c);
            // files
            case "/file/upload": method(c, "POST"); return fileUpload(c);
            case "/user/my-files": method(c, "GET"); return fileInfos(user(c));
            case "/user/disk-and-files": method(c, "GET"); return diskAndFiles(user(c));
            case "/file/delete": method(c, "POST"); return fileDelete(c);
            // people
            case "/user/v2/get-by-share-url": method(c, "POST"); return getByShareUrl(c);
            case "/user-relation/v2/follow": method(c, "POST"); return follow(c);
            case "/user-relation/unfollow": method(c, "POST"); return unfollow(c);
            case "/user-relation/remove-fan": method(c, "POST"); return removeFan(c);
            case "/user-relation/follow-list": method(c, "GET"); return followList(user(c));
            case "/user-relation/fan-list": method(c, "GET"); return fanList(user(c));
            case "/user-relation/v2/follow-apply-list": method(c, "GET"); return followApplyList(c);
            case "/user-relation/v2/follow-apply/accept": method(c, "POST"); return followApplyAccept(c);
            case "/user-relation/v2/follow-apply/reject": method(c, "POST"); return followApplyReject(c);
            default:
                throw new Fail("Path.NOT_FOUND", "No endpoint " + c.method + " " + p);
        }
    }

    // ------------------------------------------------------------------ accounts

    private Object register(Call c) {
        String email = email(c, "email");
        String password = str(c, "password");
        String nickname = str(c, "nickname");
        if (!email.contains("@")) {
            throw new Fail("User.INVALID_EMAIL", "Invalid email address: " + email);
        }
        if (userByEmail(email) != null) {
            throw new Fail("User.EMAIL_EXISTS", "An account with this email already exists");
        }
        Store.User u = new Store.User();
        u.id = store.nextId();
        u.email = email;
        u.password = password;
        u.nickname = nickname;
        u.shareUrl = socialDomain + "u/" + code(10);
        u.createTime = System.currentTimeMillis();
        store.users.put(u.id, u);
        return session(u);
    }

    private Object login(Call c) {
        Store.User u = userByEmail(email(c, "email"));
        String password = str(c, "password");
        if (u == null) {
            throw new Fail("User.NOT_FOUND", "No account with this email");
        }
        if (!u.password.equals(password)) {
            throw new Fail("User.WRONG_PASSWORD", "Wrong password");
        }
        return session(u);
    }

    private Views.Login session(Store.User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        store.sessions.put(token, u.id);
        Views.Login v = new Views.Login();
        v.userId = u.id;
        v.token = token;
        v.nickname = u.nickname;
        v.expireTime = String.valueOf(System.currentTimeMillis() + SESSION_MILLIS);
        return v;
    }

    private Object logout(Call c) {
        user(c);
        store.sessions.remove(c.token);
        return null;
    }

    private Object resetSendMail(Call c) {
        String email = email(c, "username");
        if (userByEmail(email) == null) {
            throw new Fail("User.NOT_FOUND", "No account with this email");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        store.resetCodes.put(email, code);
        String line = email + " " + code;
        store.outbox.add(line);
        System.out.println("[backend] outbox: " + line);
        if (outboxFile != null) {
            try {
                Files.write(outboxFile, (line + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new IllegalStateException("cannot write the outbox " + outboxFile, e);
            }
        }
        return null;
    }

    private Object resetConfirm(Call c) {
        String email = email(c, "email");
        String code = str(c, "verificationCode");
        String newPassword = str(c, "newPassword");
        Store.User u = userByEmail(email);
        if (u == null) {
            throw new Fail("User.NOT_FOUND", "No account with this email");
        }
        if (!code.equals(store.resetCodes.get(email))) {
            throw new Fail("User.WRONG_VERIFICATION_CODE", "Wrong verification code");
        }
        store.resetCodes.remove(email);
        u.password = newPassword;
        return null;
    }

    private Object modifyPassword(Call c) {
        Store.User u = user(c);
        String oldPassword = str(c, "oldPassword");
        String newPassword = str(c, "newPassword");
        if (!u.password.equals(oldPassword)) {
            throw new Fail("User.WRONG_PASSWORD", "The old password is wrong");
        }
        u.password = newPassword;
        return null;
    }

    private Object userMe(Store.User u) {
        Views.AccountDetail v = new Views.AccountDetail();
        v.user = userView(u);
        v.linkGroups = groupViewsOf(u);
        return v;
    }

    private Object userMeV2(Store.User u) {
        Views.AccountDetailV2 v = new Views.AccountDetailV2();
        v.followApplyCount = applicationsTo(u.id).size();
        v.user = userView(u);
        v.cards = new ArrayList<>();
        for (Store.Card card : cardsOf(u.id)) {
            Views.CardV2 cv = new Views.CardV2();
            cv.id = card.id;
            cv.userId = card.userId;
            cv.name = card.name;
            cv.type = card.type;
            cv.content = gson.toJson(content(card));
            cv.status = "NORMAL";
            cv.viewCount = String.valueOf(card.viewCount);
            cv.permission = card.permission;
            v.cards.add(cv);
        }
        v.linkGroups = groupViewsOf(u);
        return v;
    }

    private Object userEdit(Call c) {
        Store.User u = user(c);
        if (has(c, "nickname")) {
            u.nickname = str(c, "nickname");
        }
        if (has(c, "biography")) {
            u.biography = optStr(c, "biography");
        }
        if (has(c, "followRequireConsent")) {
            u.followRequireConsent = bool(c, "followRequireConsent");
        }
        if (has(c, "autoFollow")) {
            u.autoFollow = bool(c, "autoFollow");
        }
        return userView(u);
    }

    private Object makeProfilePublic(Call c) {
        Store.User u = user(c);
        u.isProfilePublic = bool(c, "isProfilePublic");
        return userView(u);
    }

    private Object uploadAvatar(Call c) {
        Store.User u = user(c);
        Store.StoredFile f = storeFile(u, upload(c, "avatar"));
        f.avatar = true;
        u.avatar = fileUrl(f);
        return userView(u);
    }

    private Object launchProperties() {
        Views.ServerProperty v = new Views.ServerProperty();
        v.socialDomain = socialDomain;
        return v;
    }

    private Object bindPushToken(Call c) {
        Store.User u = user(c);
        u.pushOs = str(c, "os");
        u.pushToken = optStr(c, "pushToken");
        return null;
    }

    // ------------------------------------------------------------------ cards

    private Object cardMy(Store.User u) {
        List<Views.CardBaseInfo> list = new ArrayList<>();
        for (Store.Card card : cardsOf(u.id)) {
            Views.CardBaseInfo v = new Views.CardBaseInfo();
            v.id = card.id;
            v.userId = card.userId;
            v.name = card.name;
            v.type = cardTypeView(card.type);
            v.content = gson.toJson(content(card));
            v.status = "NORMAL";
            v.viewCount = String.valueOf(card.viewCount);
            v.permission = card.permission;
            v.tags = activeTagViews(card);
            list.add(v);
        }
        return list;
    }

    private Object cardSave(Call c) {
        Store.User u = user(c);
        String type = str(c, "type");
        String name = str(c, "name");
        String permission = permission(c);
        if (catalog.cardType(type) == null) {
            throw new Fail("Card.INVALID_TYPE", "Unknown card type: " + type);
        }
        Store.Card card = new Store.Card();
        card.id = store.nextId();
        card.serial = store.nextSerial();
        card.userId = u.id;
        card.type = type;
        card.name = name;
        card.permission = permission;
        store.cards.put(card.id, card);
        if ("LinkGroup".equals(type)) {
            Store.LinkGroup g = newLinkGroup(u, name, groupsOf(u.id).size() + 1);
            g.cardId = card.id;
            card.linkGroupId = g.id;
        }
        return cardDetail(card);
    }

    private Object cardGet(Store.User u, String cardId) {
        return cardDetail(ownCard(u, cardId));
    }

    private Object cardEdit(Call c) {
        Store.User u = user(c);
        Store.Card card = ownCard(u, str(c, "cardId"));
        if (has(c, "name")) {
            card.name = str(c, "name");
            Store.LinkGroup g = store.linkGroups.get(card.linkGroupId);
            if (g != null) {
                g.name = card.name;
                g.updateTime = System.currentTimeMillis();
            }
        }
        if (has(c, "permission")) {
            card.permission = permission(c);
        }
        return null;
    }

    private Object cardDelete(Call c) {
        Store.User u = user(c);
        Store.Card card = ownCard(u, str(c, "cardId"));
        store.cards.remove(card.id);
        if (card.linkGroupId != null) {
            store.linkGroups.remove(card.linkGroupId);
        }
        for (Iterator<Store.Tag> it = store.tags.values().iterator(); it.hasNext(); ) {
            Store.Tag t = it.next();
            t.cardIds.remove(card.id);
            if (t.cardIds.isEmpty()) {
                it.remove();
            }
        }
        return null;
    }

    /**
     * Adds the user's files to an Image or File card. Files already on the card are left as they
     * are; new ones go after the present items, keeping their given order (sequence = the card's
     * highest sequence + the given sequence).
     */
    private Object saveItemsToCard(Call c, String cardType, String key) {
        Store.User u = user(c);
        Store.Card card = ownCard(u, str(c, "cardId"));
        if (!cardType.equals(card.type)) {
            throw new Fail("Card.TYPE_MISMATCH", "Card " + card.id + " is of type " + card.type + ", not " + cardType);
        }
        List<Store.Item> items = "Image".equals(cardType) ? card.images : card.files;
        int max = 0;
        for (Store.Item item : items) {
            max = Math.max(max, item.sequence);
        }
        List<Store.Item> added = new ArrayList<>();
        for (JsonElement e : array(c, key)) {
            JsonObject o = e.getAsJsonObject();
            String fileId = o.has("id") ? o.get("id").getAsString() : "";
            ownFile(u, fileId);
            if (findItem(items, fileId) != null || findItem(added, fileId) != null) {
                continue;
            }
            int seq = o.has("sequence") ? o.get("sequence").getAsInt() : added.size() + 1;
            added.add(new Store.Item(fileId, max + seq));
        }
        items.addAll(added);
        return cardDetail(card);
    }

    private Object deleteItemsFromCard(Call c, String key) {
        Store.User u = user(c);
        Store.Card card = ownCard(u, str(c, "cardId"));
        List<String> ids = new ArrayList<>();
        for (JsonElement e : array(c, key)) {
            String id = e.getAsString();
            if (findItem(card.images, id) == null && findItem(card.files, id) == null) {
                throw new Fail("Card.ITEM_NOT_FOUND", "Card " + card.id + " holds no item " + id);
            }
            ids.add(id);
        }
        card.images.removeIf(item -> ids.contains(item.fileId));
        card.files.removeIf(item -> ids.contains(item.fileId));
        return null;
    }

    private Object updateContentSequence(Call c) {
        Store.User u = user(c);
        Store.Card card = ownCard(u, str(c, "cardId"));
        JsonArray contents = array(c, "contents");
        for (JsonElement e : contents) {
            String id = e.getAsJsonObject().get("id").getAsString();
            if (findItem(card.images, id) == null && findItem(card.files, id) == null) {
                throw new Fail("Card.ITEM_NOT_FOUND", "Card " + card.id + " holds no item " + id);
            }
        }
        for (JsonElement e : contents) {
            JsonObject o = e.getAsJsonObject();
            String id = o.get("id").getAsString();
            Store.Item item = findItem(card.images, id);
            if (item == null) {
                item = findItem(card.files, id);
            }
            item.sequence = o.get("sequence").getAsInt();
        }
        return null;
    }

    // ------------------------------------------------------------------ links and link groups

    private Object saveLinkToGroup(Call c) {
        Store.User u = user(c);
        Store.LinkGroup g = ownGroup(u, str(c, "linkGroupId"));
        Views.SocialPlatform p = platform(str(c, "platformId"));
        Store.Link l = addLink(c, g, u, p);
        l.link = str(c, "link");
        return editLinkView(l);
    }

    /** A new link of the platform at the end of the group, or at the sequence the call gives. */
    private Store.Link addLink(Call c, Store.LinkGroup g, Store.User u, Views.SocialPlatform p) {
        Store.Link l = new Store.Link();
        l.id = store.nextId();
        l.serial = store.nextSerial();
        l.linkGroupId = g.id;
        l.userId = u.id;
        l.platformId = p.id;
        l.sequence = has(c, "sequence") ? integer(c, "sequence") : maxSequence(g) + 1;
        g.links.add(l);
        g.updateTime = System.currentTimeMillis();
        return l;
    }

    private Object editLink(Call c) {
        Store.User u = user(c);
        Store.LinkGroup g = ownGroup(u, str(c, "linkGroupId"));
        Store.Link l = link(g, str(c, "linkId"));
        l.platformId = platform(str(c, "platformId")).id;
        l.link = str(c, "link");
        if (has(c, "sequence")) {
            l.sequence = integer(c, "sequence");
        }
        if (has(c, "addToContact")) {
            l.addToContact = bool(c, "addToContact");
        }
        g.updateTime = System.currentTimeMillis();
        return editLinkView(l);
    }

    private Object deleteLinkFromGroup(Call c) {
        Store.User u = user(c);
        Store.LinkGroup g = ownGroup(u, str(c, "linkGroupId"));
        g.links.remove(link(g, str(c, "linkId")));
        g.updateTime = System.currentTimeMillis();
        return null;
    }

    private Object saveFileToGroup(Call c) {
        Store.User u = user(c);
        Store.LinkGroup g = ownGroup(u, str(c, "linkGroupId"));
        Store.StoredFile f = ownFile(u, str(c, "fileId"));
        Views.SocialPlatform p = catalog.platformByName("File");
        if (p == null) {
            throw new Fail("Platform.NOT_FOUND", "The catalogue has no File platform");
        }
        Store.Link l = addLink(c, g, u, p);
        l.fileId = f.id;
        l.name = f.name;
        l.link = fileUrl(f);
        return null;
    }

    private Object updateLinksSequence(Call c) {
        Store.User u = user(c);
        Store.LinkGroup g = ownGroup(u, str(c, "linkGroupId"));
        JsonArray links = array(c, "links");
        for (JsonElement e : links) {
            link(g, e.getAsJsonObject().get("linkId").getAsString());
        }
        for (JsonElement e : links) {
            JsonObject o = e.getAsJsonObject();
            link(g, o.get("linkId").getAsString()).sequence = o.get("sequence").getAsInt();
        }
        g.updateTime = System.currentTimeMillis();
        return linkViews(g);
    }

    private Object linkGroupSave(Call c) {
        Store.User u = user(c);
        String name = str(c, "name");
        int sequence = has(c, "sequence") ? integer(c, "sequence") : groupsOf(u.id).size() + 1;
        newLinkGroup(u, name, sequence);
        return null;
    }

    private Object linkGroupEdit(Call c) {
        Store.User u = user(c);
        Store.LinkGroup g = ownGroup(u, str(c, "linkGroupId"));
        g.name = str(c, "name");
        if (has(c, "sequence")) {
            g.sequence = integer(c, "sequence");
        }
        g.updateTime = System.currentTimeMillis();
        return null;
    }

    private Object linkGroupDelete(Call c) {
        Store.User u = user(c);
        Store.LinkGroup g = ownGroup(u, str(c, "linkGroupId"));
        if (g.cardId != null) {
            throw new Fail("LinkGroup.BELONGS_TO_CARD", "Link group " + g.id + " belongs to card " + g.cardId + "; delete the card instead");
        }
        store.linkGroups.remove(g.id);
        return null;
    }

    private Object updateDirectOn(Call c) {
        Store.User u = user(c);
        Store.LinkGroup g = ownGroup(u, str(c, "linkGroupId"));
        g.directOn = bool(c, "directOn");
        g.updateTime = System.currentTimeMillis();
        return groupView(g);
    }

    private Object updateGroupDefault(Call c) {
        Store.User u = user(c);
        Store.LinkGroup g = ownGroup(u, str(c, "linkGroupId"));
        for (Store.LinkGroup other : groupsOf(u.id)) {
            other.isDefault = other == g;
        }
        g.updateTime = System.currentTimeMillis();
        return groupView(g);
    }

    private Store.LinkGroup newLinkGroup(Store.User u, String name, int sequence) {
        Store.LinkGroup g = new Store.LinkGroup();
        g.id = store.nextId();
        g.userId = u.id;
        g.name = name;
        g.sequence = sequence;
        g.updateTime = System.currentTimeMillis();
        store.linkGroups.put(g.id, g);
        return g;
    }

    // ------------------------------------------------------------------ NFC tags

    private Object tagActive(Call c) {
        Store.User u = user(c);
        String uid = str(c, "uid");
        List<String> cardIds = new ArrayList<>();
        for (JsonElement e : array(c, "cardIds")) {
            cardIds.add(ownCard(u, e.getAsString()).id);
        }
        if (cardIds.isEmpty()) {
            throw new Fail("Param.MISSING", "Missing parameter: cardIds");
        }
        Store.Tag old = tagByUid(uid);
        if (old != null) {
            if (!old.userId.equals(u.id) && TAG_ACTIVE.equals(old.status)) {
                throw new Fail("Tag.ACTIVATED_BY_OTHER", "This tag is activated by another user");
            }
            store.tags.remove(old.id);
        }
        Store.Tag t = new Store.Tag();
        t.id = store.nextId();
        t.uid = uid;
        t.userId = u.id;
        t.shareUrl = socialDomain + "t/" + code(10);
        t.status = TAG_PENDING;
        t.cardIds.addAll(cardIds);
        store.tags.put(t.id, t);
        return activateView(t);
    }

    private Object tagActiveConfirm(Call c) {
        Store.User u = user(c);
        String uid = str(c, "uid");
        Store.Tag t = tagByUid(uid);
        if (t == null || !t.userId.equals(u.id)) {
            throw new Fail("Tag.NOT_FOUND", "No tag " + uid + " waiting for confirmation");
        }
        t.status = TAG_ACTIVE;
        return activateView(t);
    }

    private Object tagUnactive(Call c) {
        Store.User u = user(c);
        String tagId = str(c, "tagId");
        Store.Tag t = store.tags.get(tagId);
        if (t == null) {
            t = tagByUid(tagId);
        }
        if (t == null || !t.userId.equals(u.id)) {
            throw new Fail("Tag.NOT_FOUND", "No tag " + tagId);
        }
        store.tags.remove(t.id);
        return activateView(t);
    }

    private Store.Tag tagByUid(String uid) {
        for (Store.Tag t : store.tags.values()) {
            if (t.uid.equals(uid)) {
                return t;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ files

    private Object fileUpload(Call c) {
        Store.User u = user(c);
        Upload up = upload(c, "file");
        if (usedSize(u) + up.bytes.length > diskSize) {
            throw new Fail("File.DISK_FULL", "Not enough space on your drive for " + up.name);
        }
        Store.StoredFile f = storeFile(u, up);
        Views.FileUpload v = new Views.FileUpload();
        v.id = f.id;
        v.size = String.valueOf(f.bytes.length);
        v.name = f.name;
        v.path = fileUrl(f);
        return v;
    }

    private Object diskAndFiles(Store.User u) {
        Views.UserSpaceDetail v = new Views.UserSpaceDetail();
        v.diskDetail = diskDetail(u);
        v.files = fileInfos(u);
        return v;
    }

    private Object fileDelete(Call c) {
        Store.User u = user(c);
        Store.StoredFile f = ownFile(u, str(c, "fileId"));
        store.files.remove(f.id);
        for (Store.Card card : store.cards.values()) {
            card.images.removeIf(item -> item.fileId.equals(f.id));
            card.files.removeIf(item -> item.fileId.equals(f.id));
        }
        for (Store.LinkGroup g : store.linkGroups.values()) {
            g.links.removeIf(l -> f.id.equals(l.fileId));
        }
        return diskDetail(u);
    }

    private Store.StoredFile storeFile(Store.User u, Upload up) {
        Store.StoredFile f = new Store.StoredFile();
        f.id = store.nextId();
        f.serial = store.nextSerial();
        f.userId = u.id;
        f.name = up.name;
        f.contentType = up.contentType;
        f.bytes = up.bytes;
        f.uploadTime = System.currentTimeMillis();
        int[] size = imageSize(up.bytes);
        f.width = size[0];
        f.height = size[1];
        f.image = size[0] > 0 || catalog.isImageName(up.name);
        store.files.put(f.id, f);
        return f;
    }

    /** Width and height read from the image header, or 0, 0 when the bytes are no image. */
    private static int[] imageSize(byte[] bytes) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers != null && readers.hasNext()) {
                ImageReader reader = readers.next();
                try {
                    reader.setInput(in);
                    return new int[]{reader.getWidth(0), reader.getHeight(0)};
                } finally {
                    reader.dispose();
                }
            }
        } catch (IOException | RuntimeException e) {
            // not an image the JDK can read
        }
        return new int[]{0, 0};
    }

    private long usedSize(Store.User u) {
        long used = 0;
        for (Store.StoredFile f : filesOf(u.id)) {
            used += f.bytes.length;
        }
        return used;
    }

    String fileUrl(Store.StoredFile f) {
        String name;
        try {
            name = URLEncoder.encode(f.name, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return baseUrl + "/files/" + f.id + "/" + name;
    }

    // ------------------------------------------------------------------ people

    private Object getByShareUrl(Call c) {
        Store.User viewer = user(c);
        String shareUrl = str(c, "shareUrl");
        Store.Tag tag = null;
        Store.User owner = null;
        for (Store.Tag t : store.tags.values()) {
            if (sameShareUrl(t.shareUrl, shareUrl)) {
                tag = t;
            }
        }
        if (tag != null) {
            if (TAG_PENDING.equals(tag.status)) {
                throw new Fail("Tag.NOT_NOT_ACTIVATED", "This tag is not activated yet");
            }
            owner = store.users.get(tag.userId);
            for (String cardId : tag.cardIds) {
                store.cards.get(cardId).viewCount++;
            }
        } else {
            for (Store.User u : store.users.values()) {
                if (sameShareUrl(u.shareUrl, shareUrl)) {
                    owner = u;
                }
            }
        }
        if (owner == null) {
            throw new Fail("ShareUrl.NOT_FOUND", "Nothing is shared at " + shareUrl);
        }

        List<Store.Card> shown = new ArrayList<>();
        if (tag != null) {
            for (String cardId : tag.cardIds) {
                Store.Card card = store.cards.get(cardId);
                if (canSee(viewer, card, tag)) {
                    shown.add(card);
                }
            }
        }
        for (Store.Card card : cardsOf(owner.id)) {
            if (!shown.contains(card) && canSee(viewer, card, tag)) {
                shown.add(card);
            }
        }

        Views.UserDetail v = new Views.UserDetail();
        v.user = userView(owner);
        v.cards = new ArrayList<>();
        for (Store.Card card : shown) {
            v.cards.add(cardDetail(card));
        }
        v.userRelation = relation(viewer.id, owner.id);
        v.followerCount = fansOf(owner.id).size();
        v.followingCount = followingOf(owner.id).size();
        v.tag = tag == null ? null : tagView(tag);
        return v;
    }

    /** Exact match, or the same path under the share domain (the host part may differ). */
    private static boolean sameShareUrl(String known, String asked) {
        if (known.equals(asked)) {
            return true;
        }
        int k = known.indexOf("/s/");
        int a = asked.indexOf("/s/");
        return k >= 0 && a >= 0 && known.substring(k).equals(asked.substring(a));
    }

    /**
     * PUBLIC: anyone; FOLLOWER_ACCEPTABLE: followers; TAG_ACCEPTABLE (and FOLLOWER_TAG_ACCEPTABLE):
     * reached through a tag bound to the card, or followers; ONLY_ME: the owner. The owner sees all.
     */
    private boolean canSee(Store.User viewer, Store.Card card, Store.Tag viaTag) {
        if (card.userId.equals(viewer.id)) {
            return true;
        }
        boolean follower = follows(viewer.id, card.userId);
        switch (card.permission) {
            case "PUBLIC":
                return true;
            case "FOLLOWER_ACCEPTABLE":
                return follower;
            case "TAG_ACCEPTABLE":
            case "FOLLOWER_TAG_ACCEPTABLE":
                return follower || (viaTag != null && viaTag.cardIds.contains(card.id));
            default:
                return false;
        }
    }

    private Object follow(Call c) {
        Store.User me = user(c);
        Store.User target = otherUser(me, str(c, "followUserId"));
        if (!follows(me.id, target.id)) {
            if (target.followRequireConsent) {
                if (findRelation(store.applications, me.id, target.id) == null) {
                    store.applications.add(new Store.Relation(me.id, target.id, System.currentTimeMillis()));
                }
            } else {
                store.follows.add(new Store.Relation(me.id, target.id, System.currentTimeMillis()));
            }
        }
        Views.Follow v = new Views.Follow();
        v.followingUser = target.id;
        v.relationStatus = relation(me.id, target.id);
        return v;
    }

    private Object unfollow(Call c) {
        Store.User me = user(c);
        Store.User target = otherUser(me, str(c, "unfollowUserId"));
        Store.Relation follow = findRelation(store.follows, me.id, target.id);
        Store.Relation apply = findRelation(store.applications, me.id, target.id);
        if (follow == null && apply == null) {
            throw new Fail("Relation.NOT_FOLLOWING", "You do not follow " + target.nickname);
        }
        store.follows.remove(follow);
        store.applications.remove(apply);
        return null;
    }

    private Object removeFan(Call c) {
        Store.User me = user(c);
        Store.User fan = otherUser(me, str(c, "fanUserId"));
        Store.Relation follow = findRelation(store.follows, fan.id, me.id);
        if (follow == null) {
            throw new Fail("Relation.NOT_FAN", fan.nickname + " does not follow you");
        }
        store.follows.remove(follow);
        return null;
    }

    private Object followList(Store.User me) {
        List<Views.RelationMember> list = new ArrayList<>();
        for (Store.Relation r : newestFirst(followingOf(me.id))) {
            list.add(member(store.users.get(r.targetId), r.time));
        }
        return list;
    }

    private Object fanList(Store.User me) {
        List<Views.RelationMember> list = new ArrayList<>();
        for (Store.Relation r : newestFirst(fansOf(me.id))) {
            list.add(member(store.users.get(r.fanId), r.time));
        }
        return list;
    }

    private Object followApplyList(Call c) {
        Store.User me = user(c);
        int pageIndex = Math.max(1, has(c, "pageIndex") ? integer(c, "pageIndex") : 1);
        int pageSize = Math.max(1, has(c, "pageSize") ? integer(c, "pageSize") : 100);
        List<Store.Relation> all = newestFirst(applicationsTo(me.id));
        List<Views.FollowApply> page = new ArrayList<>();
        for (int i = (pageIndex - 1) * pageSize; i < all.size() && i < pageIndex * pageSize; i++) {
            Store.Relation r = all.get(i);
            Store.User from = store.users.get(r.fanId);
            Views.FollowApply v = new Views.FollowApply();
            v.userId = from.id;
            v.nickname = from.nickname;
            v.avatar = from.avatar;
            v.biography = from.biography;
            v.applyTime = r.time;
            v.shareUrl = from.shareUrl;
            page.add(v);
        }
        return page;
    }

    private Object followApplyAccept(Call c) {
        Store.User me = user(c);
        String fromId = str(c, "fromUserId");
        Store.Relation apply = findRelation(store.applications, fromId, me.id);
        if (apply == null) {
            throw new Fail("Relation.APPLY_NOT_FOUND", "No follow request from user " + fromId);
        }
        store.applications.remove(apply);
        if (!follows(fromId, me.id)) {
            store.follows.add(new Store.Relation(fromId, me.id, System.currentTimeMillis()));
        }
        return null;
    }

    private Object followApplyReject(Call c) {
        Store.User me = user(c);
        String fromId = str(c, "fanUserId");
        Store.Relation apply = findRelation(store.applications, fromId, me.id);
        if (apply == null) {
            throw new Fail("Relation.APPLY_NOT_FOUND", "No follow request from user " + fromId);
        }
        store.applications.remove(apply);
        return null;
    }

    /** The relation seen from a towards b. */
    String relation(String a, String b) {
        boolean aFollowsB = follows(a, b);
        boolean bFollowsA = follows(b, a);
        if (aFollowsB) {
            return bFollowsA ? RL_FOLLOWED_EACH_OTHER : RL_I_FOLLOWED;
        }
        if (findRelation(store.applications, a, b) != null) {
            return RL_APPLIED;
        }
        return bFollowsA ? RL_FOLLOWED_ME : RL_NONE;
    }

    private boolean follows(String fanId, String targetId) {
        return findRelation(store.follows, fanId, targetId) != null;
    }

    private static Store.Relation findRelation(List<Store.Relation> list, String fanId, String targetId) {
        for (Store.Relation r : list) {
            if (r.fanId.equals(fanId) && r.targetId.equals(targetId)) {
                return r;
            }
        }
        return null;
    }

    List<Store.Relation> followingOf(String userId) {
        return relations(store.follows, userId, null);
    }

    List<Store.Relation> fansOf(String userId) {
        return relations(store.follows, null, userId);
    }

    List<Store.Relation> applicationsTo(String userId) {
        return relations(store.applications, null, userId);
    }

    /** The relations of the list from the fan, or to the target (whichever is given). */
    private static List<Store.Relation> relations(List<Store.Relation> all, String fanId, String targetId) {
        List<Store.Relation> list = new ArrayList<>();
        for (Store.Relation r : all) {
            if (fanId != null ? r.fanId.equals(fanId) : r.targetId.equals(targetId)) {
                list.add(r);
            }
        }
        return list;
    }

    /** The views of all the user's cards. */
    private int tapCount(Store.User u) {
        int taps = 0;
        for (Store.Card card : cardsOf(u.id)) {
            taps += card.viewCount;
        }
        return taps;
    }

    private static List<Store.Relation> newestFirst(List<Store.Relation> list) {
        List<Store.Relation> copy = new ArrayList<>(list);
        // the list is in insertion order; reversing keeps that order for equal times
        Collections.reverse(copy);
        copy.sort(Comparator.comparingLong((Store.Relation r) -> r.time).reversed());
        return copy;
    }

    // ------------------------------------------------------------------ lookups

    Store.User userByEmail(String email) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        for (Store.User u : store.users.values()) {
            if (u.email.equals(key)) {
                return u;
            }
        }
        return null;
    }

    /** The user's cards, newest first. */
    List<Store.Card> cardsOf(String userId) {
        List<Store.Card> list = new ArrayList<>();
        for (Store.Card card : store.cards.values()) {
            if (card.userId.equals(userId)) {
                list.add(card);
            }
        }
        list.sort(Comparator.comparingLong((Store.Card card) -> card.serial).reversed());
        return list;
    }

    /** The user's link groups, by sequence. */
    List<Store.LinkGroup> groupsOf(String userId) {
        List<Store.LinkGroup> list = new ArrayList<>();
        for (Store.LinkGroup g : store.linkGroups.values()) {
            if (g.userId.equals(userId)) {
                list.add(g);
            }
        }
        list.sort(Comparator.comparingInt(g -> g.sequence));
        return list;
    }

    /** The user's drive files (avatars excluded), newest first. */
    List<Store.StoredFile> filesOf(String userId) {
        List<Store.StoredFile> list = new ArrayList<>();
        for (Store.StoredFile f : store.files.values()) {
            if (f.userId.equals(userId) && !f.avatar) {
                list.add(f);
            }
        }
        list.sort(Comparator.comparingLong((Store.StoredFile f) -> f.serial).reversed());
        return list;
    }

    List<Store.Tag> tagsOf(String userId) {
        List<Store.Tag> list = new ArrayList<>();
        for (Store.Tag t : store.tags.values()) {
            if (t.userId.equals(userId)) {
                list.add(t);
            }
        }
        return list;
    }

    private Store.User user(Call c) {
        String userId = c.token == null ? null : store.sessions.get(c.token);
        if (userId == null || !store.users.containsKey(userId)) {
            throw new Fail(NOT_LOGIN, "Please log in");
        }
        return store.users.get(userId);
    }

    private Store.User otherUser(Store.User me, String userId) {
        Store.User u = store.users.get(userId);
        if (u == null) {
            throw new Fail("User.NOT_FOUND", "No user " + userId);
        }
        if (u == me) {
            throw new Fail("Relation.SELF", "This is your own account");
        }
        return u;
    }

    private Store.Card ownCard(Store.User u, String cardId) {
        Store.Card card = store.cards.get(cardId);
        if (card == null || !card.userId.equals(u.id)) {
            throw new Fail("Card.NOT_FOUND", "No card " + cardId);
        }
        return card;
    }

    private Store.LinkGroup ownGroup(Store.User u, String groupId) {
        Store.LinkGroup g = store.linkGroups.get(groupId);
        if (g == null || !g.userId.equals(u.id)) {
            throw new Fail("LinkGroup.NOT_FOUND", "No link group " + groupId);
        }
        return g;
    }

    private Store.StoredFile ownFile(Store.User u, String fileId) {
        Store.StoredFile f = store.files.get(fileId);
        if (f == null || !f.userId.equals(u.id) || f.avatar) {
            throw new Fail("File.NOT_FOUND", "No file " + fileId);
        }
        return f;
    }

    private static Store.Link link(Store.LinkGroup g, String linkId) {
        for (Store.Link l : g.links) {
            if (l.id.equals(linkId)) {
                return l;
            }
        }
        throw new Fail("Link.NOT_FOUND", "No link " + linkId + " in link group " + g.id);
    }

    private Views.SocialPlatform platform(String platformId) {
        Views.SocialPlatform p = catalog.platformById(platformId);
        if (p == null) {
            throw new Fail("Platform.NOT_FOUND", "No social platform " + platformId);
        }
        return p;
    }

    private static Store.Item findItem(List<Store.Item> items, String fileId) {
        for (Store.Item item : items) {
            if (item.fileId.equals(fileId)) {
                return item;
            }
        }
        return null;
    }

    private static int maxSequence(Store.LinkGroup g) {
        int max = 0;
        for (Store.Link l : g.links) {
            max = Math.max(max, l.sequence);
        }
        return max;
    }

    // ------------------------------------------------------------------ views

    private Views.User userView(Store.User u) {
        Views.User v = new Views.User();
        v.id = u.id;
        v.nickname = u.nickname;
        v.avatar = u.avatar;
        v.email = u.email;
        v.username = u.email;
        v.status = "NORMAL";
        v.followerCount = String.valueOf(fansOf(u.id).size());
        v.followingCount = String.valueOf(followingOf(u.id).size());
        v.tapCount = String.valueOf(tapCount(u));
        v.shareUrl = u.shareUrl;
        v.autoFollow = u.autoFollow;
        v.isProfilePublic = u.isProfilePublic;
        v.followRequireConsent = u.followRequireConsent;
        v.biography = u.biography;
        return v;
    }

    private Views.RelationMember member(Store.User u, long time) {
        Views.RelationMember v = new Views.RelationMember();
        v.followTime = time;
        v.userId = u.id;
        v.nickname = u.nickname;
        v.avatar = u.avatar;
        v.email = u.email;
        v.followerCount = String.valueOf(fansOf(u.id).size());
        v.followingCount = String.valueOf(followingOf(u.id).size());
        v.tapCount = String.valueOf(tapCount(u));
        v.shareUrl = u.shareUrl;
        v.biography = u.biography;
        return v;
    }

    private Views.CardType cardTypeView(String type) {
        Views.CardType t = catalog.cardType(type);
        if (t == null) {
            t = new Views.CardType();
            t.type = type;
            t.name = type;
        }
        return t;
    }

    private Views.CardDetail cardDetail(Store.Card card) {
        Views.CardDetail v = new Views.CardDetail();
        v.id = card.id;
        v.userId = card.userId;
        v.name = card.name;
        v.type = cardTypeView(card.type);
        v.content = content(card);
        v.status = "NORMAL";
        v.viewCount = String.valueOf(card.viewCount);
        v.permission = card.permission;
        v.tags = activeTagViews(card);
        return v;
    }

    /** Images, files or the link group of the card, each by sequence; the other lists stay null. */
    private Views.CardContent content(Store.Card card) {
        Views.CardContent v = new Views.CardContent();
        switch (card.type) {
            case "Image":
                v.images = new ArrayList<>();
                for (Store.Item item : bySequence(card.images)) {
                    Store.StoredFile f = store.files.get(item.fileId);
                    Views.ImageCardItem image = new Views.ImageCardItem();
                    image.id = f.id;
                    image.url = fileUrl(f);
                    image.thumbnailUrl = image.url;
                    image.width = f.width;
                    image.height = f.height;
                    image.size = f.bytes.length;
                    image.name = f.name;
                    image.sequence = item.sequence;
                    v.images.add(image);
                }
                break;
            case "File":
                v.files = new ArrayList<>();
                for (Store.Item item : bySequence(card.files)) {
                    v.files.add(fileCardItem(store.files.get(item.fileId)));
                }
                break;
            case "LinkGroup":
                v.linkGroups = new ArrayList<>();
                Store.LinkGroup g = store.linkGroups.get(card.linkGroupId);
                if (g != null) {
                    v.linkGroups.add(groupView(g));
                }
                break;
            default:
                break;
        }
        return v;
    }

    private static List<Store.Item> bySequence(List<Store.Item> items) {
        List<Store.Item> list = new ArrayList<>(items);
        list.sort(Comparator.comparingInt(item -> item.sequence));
        return list;
    }

    private Views.FileCardItem fileCardItem(Store.StoredFile f) {
        Views.FileCardItem v = new Views.FileCardItem();
        v.id = f.id;
        v.fileType = catalog.fileTypeOf(f.name);
        v.url = fileUrl(f);
        v.name = f.name;
        v.thumbnailUrl = f.image ? v.url : null;
        v.userId = f.userId;
        v.size = f.bytes.length;
        return v;
    }

    List<Views.FileInfo> fileInfos(Store.User u) {
        List<Views.FileInfo> list = new ArrayList<>();
        for (Store.StoredFile f : filesOf(u.id)) {
            Views.FileInfo v = new Views.FileInfo();
            v.id = f.id;
            v.fileType = catalog.fileTypeOf(f.name);
            v.userId = f.userId;
            v.url = fileUrl(f);
            v.name = f.name;
            v.thumbnailUrl = f.image ? v.url : null;
            v.size = f.bytes.length;
            list.add(v);
        }
        return list;
    }

    private Views.DiskDetail diskDetail(Store.User u) {
        Views.DiskDetail v = new Views.DiskDetail();
        v.diskSize = diskSize;
        v.usedSize = usedSize(u);
        v.fileCount = filesOf(u.id).size();
        return v;
    }

    private List<Views.LinkGroupCard> groupViewsOf(Store.User u) {
        List<Views.LinkGroupCard> list = new ArrayList<>();
        for (Store.LinkGroup g : groupsOf(u.id)) {
            list.add(groupView(g));
        }
        return list;
    }

    private Views.LinkGroupCard groupView(Store.LinkGroup g) {
        Store.Card card = g.cardId == null ? null : store.cards.get(g.cardId);
        Views.LinkGroupCard v = new Views.LinkGroupCard();
        v.id = g.id;
        v.userId = g.userId;
        v.name = g.name;
        v.type = "LinkGroup";
        v.directOn = g.directOn;
        v.status = "NORMAL";
        v.tapCount = card == null ? 0 : card.viewCount;
        v.links = linkViews(g);
        v.isDefault = g.isDefault;
        v.updateBy = g.userId;
        v.updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(g.updateTime));
        v.sequence = g.sequence;
        v.tags = card == null ? new ArrayList<>() : activeTagViews(card);
        return v;
    }

    /** The group's links by sequence (equal sequences in the order they were added). */
    private List<Views.Link> linkViews(Store.LinkGroup g) {
        List<Store.Link> links = new ArrayList<>(g.links);
        links.sort(Comparator.comparingInt((Store.Link l) -> l.sequence).thenComparingLong(l -> l.serial));
        List<Views.Link> list = new ArrayList<>();
        for (Store.Link l : links) {
            Views.SocialPlatform p = catalog.platformById(l.platformId);
            Views.Link v = new Views.Link();
            v.linkGroupId = l.linkGroupId;
            v.id = l.id;
            v.userId = l.userId;
            v.label = p.label;
            v.link = l.link;
            v.addToContact = l.addToContact;
            v.sequence = l.sequence;
            v.platformId = p.id;
            v.platformIcon = p.image;
            v.platformName = p.name;
            v.platformAppPattern = p.appPattern;
            v.platformWebPattern = p.webPattern;
            v.platform = p;
            v.name = l.name;
            list.add(v);
        }
        return list;
    }

    private Views.EditLink editLinkView(Store.Link l) {
        Views.EditLink v = new Views.EditLink();
        v.userId = l.userId;
        v.id = l.id;
        v.linkGroupId = l.linkGroupId;
        v.platformId = l.platformId;
        v.addToContact = l.addToContact;
        v.link = l.link;
        v.sequence = l.sequence;
        return v;
    }

    private List<Views.Tag> activeTagViews(Store.Card card) {
        List<Views.Tag> list = new ArrayList<>();
        for (Store.Tag t : store.tags.values()) {
            if (TAG_ACTIVE.equals(t.status) && t.cardIds.contains(card.id)) {
                list.add(tagView(t));
            }
        }
        return list;
    }

    private Views.Tag tagView(Store.Tag t) {
        Views.Tag v = new Views.Tag();
        v.id = t.id;
        v.userId = t.userId;
        v.uid = t.uid;
        v.status = t.status;
        v.shareUrl = t.shareUrl;
        v.linkGroupId = tagLinkGroupId(t);
        return v;
    }

    private Views.Activate activateView(Store.Tag t) {
        Views.Activate v = new Views.Activate();
        v.userId = t.userId;
        v.uid = t.uid;
        v.linkGroupId = tagLinkGroupId(t);
        v.shareUrl = t.shareUrl;
        v.id = t.id;
        return v;
    }

    /** The link group of the first LinkGroup card of the tag, or null. */
    private String tagLinkGroupId(Store.Tag t) {
        for (String cardId : t.cardIds) {
            Store.Card card = store.cards.get(cardId);
            if (card != null && card.linkGroupId != null) {
                return card.linkGroupId;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ parameters

    private static void method(Call c, String expected) {
        if (!expected.equals(c.method)) {
            throw new Fail("Request.METHOD_NOT_ALLOWED", c.path + " takes " + expected + ", not " + c.method);
        }
    }

    private static boolean has(Call c, String key) {
        JsonElement e = c.params.get(key);
        return e != null && !e.isJsonNull();
    }

    /** A required, non-empty value as text (numbers as their text). */
    private static String str(Call c, String key) {
        String s = optStr(c, key);
        if (s.isEmpty()) {
            throw new Fail("Param.MISSING", "Missing parameter: " + key);
        }
        return s;
    }

    /** The value as text, "" when absent. */
    private static String optStr(Call c, String key) {
        if (!has(c, key)) {
            return "";
        }
        JsonElement e = c.params.get(key);
        if (!e.isJsonPrimitive()) {
            throw new Fail("Param.INVALID", "Parameter " + key + " must be a plain value");
        }
        return e.getAsString();
    }

    private static String email(Call c, String key) {
        return str(c, key).trim().toLowerCase(Locale.ROOT);
    }

    private static boolean bool(Call c, String key) {
        String s = str(c, key);
        if ("true".equals(s) || "false".equals(s)) {
            return Boolean.parseBoolean(s);
        }
        throw new Fail("Param.INVALID", "Parameter " + key + " must be true or false, not " + s);
    }

    private static int integer(Call c, String key) {
        String s = str(c, key);
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Fail("Param.INVALID", "Parameter " + key + " must be a whole number, not " + s);
        }
    }

    /** A JSON array, also when it came as the text of one. */
    private static JsonArray array(Call c, String key) {
        if (!has(c, key)) {
            throw new Fail("Param.MISSING", "Missing parameter: " + key);
        }
        JsonElement e = c.params.get(key);
        if (e instanceof JsonPrimitive && ((JsonPrimitive) e).isString()) {
            try {
                e = JsonParser.parseString(e.getAsString());
            } catch (RuntimeException ignored) {
                // reported below
            }
        }
        if (!e.isJsonArray()) {
            throw new Fail("Param.INVALID", "Parameter " + key + " must be an array");
        }
        return e.getAsJsonArray();
    }

    private String permission(Call c) {
        String permission = str(c, "permission");
        if (!PERMISSIONS.contains(permission)) {
            throw new Fail("Card.INVALID_PERMISSION", "Unknown card permission: " + permission);
        }
        return permission;
    }

    private static Upload upload(Call c, String key) {
        Upload up = c.uploads == null ? null : c.uploads.get(key);
        if (up == null) {
            throw new Fail("File.MISSING", "Missing file part: " + key);
        }
        return up;
    }

    private String code(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
