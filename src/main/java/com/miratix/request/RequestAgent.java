/*
 * Builds and sends every backend request this app makes from this class, through one lazily
 * created singleton. Each public method takes a fresh map from generateCommonParamMap, adds its
 * own fields, appends a fixed path to mCurrentBaseUrl and passes the URL, map and the caller's
 * SimpleRspHandler to the OKHttpRequestTool singleton as a GET, form POST or multipart POST.
 * Results reach the caller only through that handler, since every request method returns void. The
 * base address is picked from Config when the singleton is built and picked again whenever
 * update() runs.
 */
package com.miratix.request;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.miratix.Config;
import com.miratix.base.BaseApplication;
import com.miratix.entity.ItemSequence;
import com.miratix.entity.LinkSequence;
import com.miratix.entity.rsp.AccountDetailRsp;
import com.miratix.entity.rsp.AccountDetailRspV2;
import com.miratix.entity.rsp.ActivateRsp;
import com.miratix.entity.rsp.CardBaseInfoRsp;
import com.miratix.entity.rsp.CardDetailRsp;
import com.miratix.entity.rsp.CardType;
import com.miratix.entity.rsp.EditLinkRsp;
import com.miratix.entity.rsp.FileType;
import com.miratix.entity.rsp.FileUploadRsp;
import com.miratix.entity.rsp.FollowRsp;
import com.miratix.entity.rsp.FollowerApplListRsp;
import com.miratix.entity.rsp.Link;
import com.miratix.entity.rsp.LinkGroupCard;
import com.miratix.entity.rsp.LoginRsp;
import com.miratix.entity.rsp.RelationMember;
import com.miratix.entity.rsp.ServerPropertyRsp;
import com.miratix.entity.rsp.SocialPlatformDetail;
import com.miratix.entity.rsp.User;
import com.miratix.entity.rsp.UserDetailRsp;
import com.miratix.entity.rsp.UserSpaceDetailRsp;
import com.miratix.utils.DeviceUtil;
import com.miratix.utils.ToastUtil;
import com.miratix.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Observer only to hear about environment changes: update() ignores which Observable
 * fired and what argument it passed, and just re-reads Config.
 */
public class RequestAgent  implements Observer {

    /**
     * Prefix for every endpoint. Each request method reads it when it builds its URL string, so a
     * change made by update() affects requests built afterwards, not URLs already handed to the
     * request tool.
     */
    private String mCurrentBaseUrl;

    /**
     * Used only as the fallback when the miratix.devBaseUrl system property is not set; the
     * production address below is used as is.
     */
    public static final String BASE_URL_DEV = "http://203.0.113.10:8090";
    public static final String BASE_URL_PRODUCT = "https://api.example";

    /**
     * Application-level context from BaseApplication. It is used for the parameter-error toasts
     * and for the JPush registration ID lookup in bindJGPushToken.
     */
    private Context mContext;

    /**
     * Created on the first getInstance() call and then reused for the life of the process.
     */
    private static RequestAgent sInstance;

    /**
     * Private, so getInstance() is the only way to obtain an agent. The base address is chosen
     * here once; later environment switches take effect only through update().
     */
    private RequestAgent() {
        mContext = BaseApplication.getInstance();
        selectBaseUrl();
    }

    /**
     * Synchronized, so two threads making the first call still end up sharing a single instance.
     * Every later call also takes the class lock, but only to return the existing object.
     */
    public static synchronized RequestAgent getInstance() {
        if (sInstance == null) {
            sInstance = new RequestAgent();
        }
        return sInstance;
    }

    /**
     * Any environment value other than Config.ENV_DEV selects the production address. The property
     * value is used verbatim as a prefix, and every path below starts with "/". A property value
     * ending in "/" therefore yields a double slash, for example value + "/login" becomes ".../" +
     * "/login".
     */
    private void selectBaseUrl() {
        // environment 1 is the development environment; the miratix.devBaseUrl system property
        // points it at another address
        if (Config.getCurrentEnv() == Config.ENV_DEV) {
            mCurrentBaseUrl = System.getProperty("miratix.devBaseUrl", BASE_URL_DEV);
        } else {
            mCurrentBaseUrl = BASE_URL_PRODUCT;
        }
    }

    /**
     * Get social platform list
     *
     * @param simpleRspHandler
     */
    public void getSocialPlatform(SimpleRspHandler<List<SocialPlatformDetail>> simpleRspHandler) {
        // Sends nothing beyond the common fields, yet still goes out as a POST, unlike the GET
        // lookups such as getCardType.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/social-platform/query";
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Register an account
     *
     * @param emailAddress
     * @param nickname
     * @param password
     * @param simpleRspHandler
     */
    public void register(String emailAddress, String nickname, String password, SimpleRspHandler<LoginRsp> simpleRspHandler) {
        // The response is parsed into LoginRsp, the same type login uses, so one response-handling
        // path can serve both calls.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/register";
        paramMap.put("email", emailAddress);
        paramMap.put("password", password);
        paramMap.put("nickname", nickname);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Find password
     *
     * @param emailAddress
     * @param code
     * @param newPwd
     * @param simpleRspHandler
     */
    public void findPsw(String emailAddress, String code, String newPwd,
                        SimpleRspHandler<Void> simpleRspHandler) {
        // The code is the one sendCodeForReset asks the server to email. Note the field names
        // differ: that call sends the address under "username", while this one sends it under
        // "email", with the code under "verificationCode".
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/reset-password-confirm";
        paramMap.put("email", emailAddress);
        paramMap.put("verificationCode", code);
        paramMap.put("newPassword", newPwd);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * reset password
     *
     * @param oldPsw
     * @param newPsw
     * @param simpleRspHandler
     */
    public void resetPsw(String oldPsw, String newPsw, SimpleRspHandler<Void> simpleRspHandler) {
        // Besides the common fields, only the old and new passwords are sent; no email or user id
        // is added here.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/modify-password";
        paramMap.put("oldPassword", oldPsw);
        paramMap.put("newPassword", newPsw);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Activation
     *
     * @param cardNdef
     * @param cardsId
     * @param simpleRspHandler
     */
    public void activate(String cardNdef, String[] cardsId, SimpleRspHandler<ActivateRsp> simpleRspHandler) {
        // The card's NDEF value goes under "uid". The card ids are converted with the org.json
        // array constructor, so for example {"a", "b"} becomes ["a","b"] in the body under
        // "cardIds".
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/tag/v2/active";
        paramMap.put("uid", cardNdef);
        JSONArray cardIdJsonArray = null;
        try {
            cardIdJsonArray = new JSONArray(cardsId);
        } catch (JSONException e) {
            // The same "Params error 001" toast text is used for every parameter-building failure
            // in this class. After it, execution continues to the put and the request below.
            ToastUtil.showShortToast(mContext, "Params error 001");
            e.printStackTrace();
        }
        paramMap.put("cardIds", cardIdJsonArray);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Activation confirm
     *
     * @param cardNdef
     * @param simpleRspHandler
     */
    public void activationConfirm(String cardNdef, SimpleRspHandler<ActivateRsp> simpleRspHandler) {
        // Sends the same "uid" key as activate, but with no card ids, and expects the same
        // ActivateRsp type back.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/tag/v2/active-confirm";
        paramMap.put("uid", cardNdef);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Get all card types
     *
     * @param simpleRspHandler
     */
    public void getCardType(SimpleRspHandler<List<CardType>> simpleRspHandler) {
        // A GET with only the common fields. How they are encoded on the URL is left to
        // OKHttpRequestTool.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/common/card-types";
        OKHttpRequestTool.getInstance().requestByGet(url, paramMap, simpleRspHandler);
    }

    /**
     * Get all file types
     *
     * @param simpleRspHandler
     */
    public void getFileType(SimpleRspHandler<List<FileType>> simpleRspHandler) {
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/common/file-types";
        OKHttpRequestTool.getInstance().requestByGet(url, paramMap, simpleRspHandler);
    }

    /**
     * Create a new card
     *
     * @param cardType
     * @param cardName
     * @param cardPrivacy
     * @param simpleRspHandler
     */
    public void createNewCard(String cardType,
                              String cardName,
                              String cardPrivacy,
                              SimpleRspHandler<CardDetailRsp> simpleRspHandler) {
        // The three strings are sent as given under "type", "name" and "permission"; no emptiness
        // check is made here, unlike editCard.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/card/save";
        paramMap.put("type", cardType);
        paramMap.put("name", cardName);
        paramMap.put("permission", cardPrivacy);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Update image info in card
     *
     * @param cardId
     * @param images
     * @param simpleRspHandler
     */
    public void saveImagesToCard(String cardId,
                                 List<ItemSequence> images,
                                 SimpleRspHandler<CardDetailRsp> simpleRspHandler) {
        // A null images list throws NullPointerException at size() before any request is made. An
        // empty list sends an empty "images" array.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/card/save-images-to-card";
        paramMap.put("cardId", cardId);

        JSONArray jsonArray = new JSONArray();
        ItemSequence image;
        // Each item becomes one object with "id" and "sequence", put at index i, so the array
        // keeps the list's order. For example, items (x,0) and (y,1) become
        // [{"id":"x","sequence":0},{"id":"y","sequence":1}]. The key order inside each object
        // follows the HashMap, not insertion order.
        for (int i = 0; i < images.size(); i++) {
            image = images.get(i);
            Map<String, Object> imgMap = new HashMap<>();
            imgMap.put("id", image.id);
            imgMap.put("sequence", image.sequence);
            try {
                jsonArray.put(i, new JSONObject(imgMap));
            } catch (JSONException e) {
                ToastUtil.showShortToast(mContext, "Params error 001");
                e.printStackTrace();
            }
        }

        paramMap.put("images", jsonArray);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Update files info in card
     *
     * @param cardId
     * @param files
     * @param simpleRspHandler
     */
    public void saveFilesToCard(String cardId,
                                List<ItemSequence> files,
                                SimpleRspHandler<CardDetailRsp> simpleRspHandler) {
        // Same shape as saveImagesToCard, but the array is sent under "files" to a different path.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/card/save-files-to-card";
        paramMap.put("cardId", cardId);

        JSONArray jsonArray = new JSONArray();
        ItemSequence file;
        for (int i = 0; i < files.size(); i++) {
            file = files.get(i);
            Map<String, Object> fileMap = new HashMap<>();
            fileMap.put("id", file.id);
            fileMap.put("sequence", file.sequence);
            try {
                jsonArray.put(i, new JSONObject(fileMap));
            } catch (JSONException e) {
                ToastUtil.showShortToast(mContext, "Params error 001");
                e.printStackTrace();
            }
        }

        paramMap.put("files", jsonArray);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * unActive
     *
     * @param cardNdef
     * @param simpleRspHandler
     */
    public void unActivate(String cardNdef, SimpleRspHandler<ActivateRsp> simpleRspHandler) {
        // Unlike activate and activationConfirm, the card value is sent under "tagId", not "uid",
        // and on the non-v2 path.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/tag/unactive";
        paramMap.put("tagId", cardNdef);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }


    /**
     * Login with email
     *
     * @param emailAddress
     * @param password
     * @param simpleRspHandler
     */
    public void login(String emailAddress, String password, SimpleRspHandler<LoginRsp> simpleRspHandler) {
        // The credentials are added after the common fields. A caller key named "ts", "version" or
        // "imei" would overwrite the common value, but none of the methods here use those names.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/login";
        paramMap.put("email", emailAddress);
        paramMap.put("password", password);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }


    /**
     * Sends a verification code in the form of an email
     *
     * @param email
     * @param simpleRspHandler
     */
    public void sendCodeForReset(String email, SimpleRspHandler<LoginRsp> simpleRspHandler) {
        // The response type is LoginRsp even though only the address is sent, and that address
        // goes under "username".
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/reset-password-send-mail";
        paramMap.put("username", email);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Get account details
     *
     * @param simpleRspHandler
     */
    public void getAccountDetail(SimpleRspHandler<AccountDetailRsp> simpleRspHandler) {
        // Identical request to getAccountDetailV2 apart from the path; the two differ in the
        // response type the handler receives.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/user/me";
        OKHttpRequestTool.getInstance().requestByGet(url, paramMap, simpleRspHandler);
    }

    /**
     * Get account details
     *
     * @param simpleRspHandler
     */
    public void getAccountDetailV2(SimpleRspHandler<AccountDetailRspV2> simpleRspHandler) {
        // Use this variant when the caller needs AccountDetailRspV2; the request carries only the
        // common fields.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/user/v2/me";
        OKHttpRequestTool.getInstance().requestByGet(url, paramMap, simpleRspHandler);
    }

    /**
     * Get source card list
     *
     * @param simpleRspHandler
     */
    public void getCardList(SimpleRspHandler<List<CardBaseInfoRsp>> simpleRspHandler) {
        // A GET with only the common fields; the user's cards come back as a list of
        // CardBaseInfoRsp.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/card/my";
        OKHttpRequestTool.getInstance().requestByGet(url, paramMap, simpleRspHandler);
    }

    /**
     * Get source card detail info
     *
     * @param cardId
     */
    public void getCardDetail(String cardId, SimpleRspHandler<CardDetailRsp> simpleRspHandler) {
        Map<String, Object> paramMap = generateCommonParamMap();
        // The id is appended to the path as is, with no encoding here. A null cardId produces the
        // path "/card/get/null" through plain string concatenation.
        String url = mCurrentBaseUrl + "/card/get/" + cardId;
        OKHttpRequestTool.getInstance().requestByGet(url, paramMap, simpleRspHandler);
    }

    /**
     * Edit user info
     *
     * @param aliasName
     * @param biography
     * @param followReqConsentEnable
     * @param autoFollowEnable
     * @param simpleRspHandler
     */
    public void editAccountDetail(String aliasName, String biography, boolean followReqConsentEnable, boolean autoFollowEnable, SimpleRspHandler<User> simpleRspHandler) {
        // Unlike editCard, all four fields are put every time, including null or empty strings.
        // The two booleans are autoboxed into the map.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/user/edit";
        paramMap.put("biography", biography);
        paramMap.put("nickname", aliasName);
        paramMap.put("followRequireConsent", followReqConsentEnable);
        // autoFollowEnable is sent as autoFollow, and followReqConsentEnable as
        // followRequireConsent.
        paramMap.put("autoFollow", autoFollowEnable);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Get following list
     *
     * @param simpleRspHandler
     */
    public void getFollowList(SimpleRspHandler<List<RelationMember>> simpleRspHandler) {
        // A GET with only the common fields; the followed users come back as a list of
        // RelationMember.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/user-relation/follow-list";
        OKHttpRequestTool.getInstance().requestByGet(url, paramMap, simpleRspHandler);
    }

    /**
     * Follow
     *
     * @param followUserId
     * @param simpleRspHandler
     */
    public void follow(String followUserId, SimpleRspHandler<FollowRsp> simpleRspHandler) {
        // Uses the v2 path and returns a FollowRsp, while unFollow uses the non-v2 path and
        // returns nothing.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/user-relation/v2/follow";
        // The target user goes under followUserId.
        paramMap.put("followUserId", followUserId);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Unfollow
     *
     * @param unfollowUserId
     * @param simpleRspHandler
     */
    public void unFollow(String unfollowUserId, SimpleRspHandler<Void> simpleRspHandler) {
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/user-relation/unfollow";
        // The id goes under "unfollowUserId", the counterpart of follow's "followUserId".
        paramMap.put("unfollowUserId", unfollowUserId);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * delete follower
     *
     * @param fansUid
     * @param simpleRspHandler
     */
    public void deleteFan(String fansUid, SimpleRspHandler<Void> simpleRspHandler) {
        // The fansUid argument is sent under "fanUserId".
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/user-relation/remove-fan";
        paramMap.put("fanUserId", fansUid);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Save the file in the links group list
     *
     * @param linkGroupId
     * @param fileId
     * @param sequence
     * @param simpleRspHandler
     */
    public void saveFileToLinkGroup(String linkGroupId, String fileId, int sequence, SimpleRspHandler<Void> simpleRspHandler) {
        // The sequence int is sent as given. No range check is made here, so order validation is
        // left to the server.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/social-link/save-file-to-group";
        paramMap.put("linkGroupId", linkGroupId);
        paramMap.put("fileId", fileId);
        paramMap.put("sequence", sequence);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Get follower list
     *
     * @param simpleRspHandler
     */
    public void getFansList(SimpleRspHandler<List<RelationMember>> simpleRspHandler) {
        // Same request shape as getFollowList, only on the fan-list path.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/user-relation/fan-list";
        OKHttpRequestTool.getInstance().requestByGet(url, paramMap, simpleRspHandler);
    }

    /**
     * File upload
     *
     * @param uploadFile
     * @param simpleRspHandler
     */
    public void uploadFile(File uploadFile, SimpleRspHandler<FileUploadRsp> simpleRspHandler) {
        // The File object itself goes into the map under "file". Building the multipart body from
        // it is left to the request tool.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/file/upload";
        paramMap.put("file", uploadFile);
        // A File value goes through requestByMultipartPost instead of requestByPost. The uploads
        // here and in uploadUserAvatar are the only callers of it in this class.
        OKHttpRequestTool.getInstance().requestByMultipartPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Get the files of the current user
     *
     * @param simpleRspHandler
     */
    public void getMyFiles(SimpleRspHandler<List<UserSpaceDetailRsp.FileInfo>> simpleRspHandler) {
        // A GET with only the common fields; the result is a list of UserSpaceDetailRsp.FileInfo.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/user/my-files";
        OKHttpRequestTool.getInstance().requestByGet(url, paramMap, simpleRspHandler);
    }

    /**
     * Upload user avatar, the picture is a file
     *
     * @param avatarFile
     * @param simpleRspHandler
     */
    public void uploadUserAvatar(File avatarFile, SimpleRspHandler<User> simpleRspHandler) {
        // Same multipart route as uploadFile, with the file under "avatar". The response is the
        // updated User rather than a FileUploadRsp.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/user/upload-avatar";
        paramMap.put("avatar", avatarFile);
        OKHttpRequestTool.getInstance().requestByMultipartPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Get storage information for your own files
     *
     * @param simpleRspHandler
     */
    public void getDiskAndFiles(SimpleRspHandler<UserSpaceDetailRsp> simpleRspHandler) {
        // Returns the whole UserSpaceDetailRsp, whereas getMyFiles returns only the file list.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/user/disk-and-files";
        OKHttpRequestTool.getInstance().requestByGet(url, paramMap, simpleRspHandler);
    }

    /**
     * Add New Link Group
     *
     * @param newGroupName
     * @param groupSequence
     * @param simpleRspHandler
     */
    public void addLinkGroup(String newGroupName, int groupSequence, SimpleRspHandler<Void> simpleRspHandler) {
        // No group id is sent; only a name and position go out, and the handler receives no
        // payload.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/social-link-group/save";
        paramMap.put("name", newGroupName);
        paramMap.put("sequence", groupSequence);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Edit link group name
     *
     * @param editGroupId
     * @param editGroupName
     * @param editGroupSequence
     * @param simpleRspHandler
     */
    public void renameLinkGroup(String editGroupId, String editGroupName, int editGroupSequence, SimpleRspHandler<Void> simpleRspHandler) {
        // The sequence is sent on every rename, so the caller must supply the group's current
        // position even when only renaming.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/social-link-group/edit";
        paramMap.put("linkGroupId", editGroupId);
        paramMap.put("name", editGroupName);
        paramMap.put("sequence", editGroupSequence);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Edit card, empty name or permission is left unchanged
     *
     * @param cardId
     * @param cardNameEdit
     * @param cardPrvacyEdit
     * @param simpleRspHandler
     */
    public void editCard(String cardId, String cardNameEdit, String cardPrvacyEdit, SimpleRspHandler<Void> simpleRspHandler) {
        // TextUtils.isEmpty is true for both null and "", so either value leaves that field out of
        // the body. For example, editCard("c1", "", "p", h) sends cardId and permission but no
        // name.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/card/edit";
        paramMap.put("cardId", cardId);
        if (!TextUtils.isEmpty(cardNameEdit)) {
            paramMap.put("name", cardNameEdit);
        }
        if (!TextUtils.isEmpty(cardPrvacyEdit)) {
            paramMap.put("permission", cardPrvacyEdit);
        }
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Delete link group
     *
     * @param linkGroupId
     * @param simpleRspHandler
     */
    public void deleteLinkGroup(String linkGroupId, SimpleRspHandler<Void> simpleRspHandler) {
        Map<String, Object> paramMap = generateCommonParamMap();
        // Sends only the group id under "linkGroupId"; the handler receives no payload.
        String url = mCurrentBaseUrl + "/social-link-group/delete";
        paramMap.put("linkGroupId", linkGroupId);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Delete card
     *
     * @param cardId
     * @param simpleRspHandler
     */
    public void deleteCard(String cardId, SimpleRspHandler<Void> simpleRspHandler) {
        Map<String, Object> paramMap = generateCommonParamMap();
        // Sends only the card id under "cardId"; the handler receives no payload.
        String url = mCurrentBaseUrl + "/card/delete";
        paramMap.put("cardId", cardId);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Delete cloud drive files
     *
     * @param fileId
     * @param simpleRspHandler
     */
    public void deleteFile(String fileId, SimpleRspHandler<UserSpaceDetailRsp.DiskDetail> simpleRspHandler) {
        // The response is parsed as UserSpaceDetailRsp.DiskDetail rather than Void.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/file/delete";
        paramMap.put("fileId", fileId);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Delete image info in card
     *
     * @param cardId
     * @param imageIds
     * @param simpleRspHandler
     */
    public void deleteImageInCard(String cardId, String[] imageIds, SimpleRspHandler<Void> simpleRspHandler) {
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/card/delete-images-from-card";
        paramMap.put("cardId", cardId);
        JSONArray imageIdJsonArray = null;
        try {
            // Same conversion as in activate. The array holds the image ids and is sent under
            // imageIds.
            imageIdJsonArray = new JSONArray(imageIds);
        } catch (JSONException e) {
            ToastUtil.showShortToast(mContext, "Params error 001");
            e.printStackTrace();
        }
        paramMap.put("imageIds", imageIdJsonArray);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Delete file in card
     *
     * @param cardId
     * @param fileIds
     * @param simpleRspHandler
     */
    public void deleteFileInCard(String cardId, String[] fileIds, SimpleRspHandler<Void> simpleRspHandler) {
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/card/delete-files-from-card";
        // Same conversion and failure handling as deleteImageInCard, with the ids sent under
        // "fileIds".
        paramMap.put("cardId", cardId);
        JSONArray fileIdJsonArray = null;
        try {
            fileIdJsonArray = new JSONArray(fileIds);
        } catch (JSONException e) {
            ToastUtil.showShortToast(mContext, "Params error 001");
            e.printStackTrace();
        }
        paramMap.put("fileIds", fileIdJsonArray);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Save link in link group list
     *
     * @param linkGroupId
     * @param linkPlatformId
     * @param linkAddr
     * @param socialLinkIndex
     * @param simpleRspHandler
     */
    public void saveLinkToGroup(String linkGroupId, String linkPlatformId, String linkAddr, int socialLinkIndex, SimpleRspHandler<EditLinkRsp> simpleRspHandler) {
        // The position argument socialLinkIndex is sent under "sequence", the same key used by the
        // group and file calls.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/social-link/save-link-to-group";
        paramMap.put("linkGroupId", linkGroupId);
        paramMap.put("platformId", linkPlatformId);
        paramMap.put("link", linkAddr);
        paramMap.put("sequence", socialLinkIndex);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Intend to edit a link in a link group
     *
     * @param linkId
     * @param editGroupId
     * @param editSocialPlatformId
     * @param editSocialLink
     * @param socialLinkNewIndex
     * @param simpleRspHandler
     */
    public void editSocialLink(String linkId, String editGroupId, String editSocialPlatformId, String editSocialLink, int socialLinkNewIndex, SimpleRspHandler<EditLinkRsp> simpleRspHandler) {
        // Shares its path with editLinkAddToContactStatus. This call leaves "addToContact" out of
        // the body entirely rather than sending false.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/social-link/edit-link";
        paramMap.put("linkId", linkId);
        paramMap.put("linkGroupId", editGroupId);
        paramMap.put("platformId", editSocialPlatformId);
        paramMap.put("link", editSocialLink);
        paramMap.put("sequence", socialLinkNewIndex);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Edit the display status of the link, whether to add it to contacts
     *
     * @param linkId
     * @param editGroupId
     * @param editSocialPlatformId
     * @param editSocialLink
     * @param socialLinkNewIndex
     * @param statu
     * @param simpleRspHandler
     */
    public void editLinkAddToContactStatus(String linkId, String editGroupId, String editSocialPlatformId, String editSocialLink, int socialLinkNewIndex, boolean statu, SimpleRspHandler<EditLinkRsp> simpleRspHandler) {
        // Every link field is re-sent along with the flag, so the caller must pass the link's
        // current group, platform, address and sequence even when only the flag changes.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/social-link/edit-link";
        paramMap.put("linkId", linkId);
        paramMap.put("linkGroupId", editGroupId);
        paramMap.put("platformId", editSocialPlatformId);
        paramMap.put("link", editSocialLink);
        paramMap.put("sequence", socialLinkNewIndex);
        paramMap.put("addToContact", statu);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Update the order of links
     *
     * @param linkGroupId
     * @param linkSequenceList
     * @param simpleRspHandler
     */
    public void updateLinksSequence(String linkGroupId, List<LinkSequence> linkSequenceList, SimpleRspHandler<List<Link>> simpleRspHandler) {
        // Each LinkSequence becomes {"linkId", "sequence"} at its list index under "links". The
        // server's reordered list comes back as List<Link>.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/social-link-group/update-links-sequence";
        paramMap.put("linkGroupId", linkGroupId);

        JSONArray jsonArray = new JSONArray();
        LinkSequence linkSequenceItem;
        for (int i = 0; i < linkSequenceList.size(); i++) {
            linkSequenceItem = linkSequenceList.get(i);
            Map<String, Object> linkSequenceMap = new HashMap<>();
            linkSequenceMap.put("linkId", linkSequenceItem.linkId);
            linkSequenceMap.put("sequence", linkSequenceItem.sequence);
            try {
                jsonArray.put(i, new JSONObject(linkSequenceMap));
            } catch (JSONException e) {
                ToastUtil.showShortToast(mContext, "Params error 001");
                e.printStackTrace();
            }
        }
        paramMap.put("links", jsonArray);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Update information sorting
     *
     * @param cardId
     * @param contentSequenceList
     */
    public void updateItemSequence(String cardId, List<ItemSequence> contentSequenceList, SimpleRspHandler<Void> simpleRspHandler) {
        // Mirrors saveImagesToCard, but the id/sequence objects go under "contents" and the
        // handler receives no payload.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/card/update-content-sequence";
        paramMap.put("cardId", cardId);

        JSONArray jsonArray = new JSONArray();
        ItemSequence contentSequenceItem;
        for (int i = 0; i < contentSequenceList.size(); i++) {
            contentSequenceItem = contentSequenceList.get(i);
            Map<String, Object> contentSequenceMap = new HashMap<>();
            contentSequenceMap.put("id", contentSequenceItem.id);
            contentSequenceMap.put("sequence", contentSequenceItem.sequence);
            try {
                jsonArray.put(i, new JSONObject(contentSequenceMap));
            } catch (JSONException e) {
                ToastUtil.showShortToast(mContext, "Params error 001");
                e.printStackTrace();
            }
        }
        paramMap.put("contents", jsonArray);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Set whether this link group is displayed directly
     *
     * @param editGroupId
     * @param statu
     * @param simpleRspHandler
     */
    public void updateDirectStatus(String editGroupId, boolean statu, SimpleRspHandler<LinkGroupCard> simpleRspHandler) {
        // The path starts with /link-group/, not the /social-link-group/ used by the other group
        // calls; the same holds for setDefaultLinkGroup.
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/link-group/update-group-direct-on";
        paramMap.put("linkGroupId", editGroupId);
        paramMap.put("directOn", statu);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Set whether the own profile is public
     *
     * @param statu
     * @param simpleRspHandler
     */
    public void updateProfileStatus(boolean statu, SimpleRspHandler<User> simpleRspHandler) {
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/user/make-profile-public";
        // The boolean is autoboxed and sent under "isProfilePublic"; the updated User comes back.
        paramMap.put("isProfilePublic", statu);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Set your own homepage display link group
     *
     * @param editGroupId
     * @param simpleRspHandler
     */
    public void setDefaultLinkGroup(String editGroupId, SimpleRspHandler<LinkGroupCard> simpleRspHandler) {
        Map<String, Object> paramMap = generateCommonParamMap();
        // Only the group id is sent; the response is the affected LinkGroupCard.
        String url = mCurrentBaseUrl + "/link-group/update-group-default";
        paramMap.put("linkGroupId", editGroupId);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Get launch properties from the server
     *
     * @param simpleRspHandler
     */
    public void getProperty(SimpleRspHandler<ServerPropertyRsp> simpleRspHandler) {
        Map<String, Object> paramMap = generateCommonParamMap();
        // A GET with only the common fields; the result is a ServerPropertyRsp.
        String url = mCurrentBaseUrl + "/launch-properties";
        OKHttpRequestTool.getInstance().requestByGet(url, paramMap, simpleRspHandler);
    }

    /**
     * Get the user details behind a shared link
     *
     * @param shareUrl
     * @param simpleRspHandler
     */
    public void getUserDetailByShareUrl(String shareUrl, SimpleRspHandler<UserDetailRsp> simpleRspHandler) {
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/user/v2/get-by-share-url";
        paramMap.put("shareUrl", shareUrl);
        // The "from" value is fixed, so every lookup made through this method reports the same
        // source.
        paramMap.put("from", "app-tag");
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Get a page of follow applications
     *
     * @param pageIndex
     * @param simpleRspHandler
     */
    public void getFollowerApplicationList(int pageIndex, SimpleRspHandler<List<FollowerApplListRsp>> simpleRspHandler) {
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/user-relation/v2/follow-apply-list";
        paramMap.put("pageIndex", pageIndex);
        // The page size is fixed at 100. A caller paging through applications advances pageIndex
        // itself; whether the first page is 0 or 1 is not set here.
        paramMap.put("pageSize", 100);
        OKHttpRequestTool.getInstance().requestByGet(url, paramMap, simpleRspHandler);
    }

    /**
     * Accept a follow application
     *
     * @param fromUserId
     */
    public void acceptApplication(String fromUserId, SimpleRspHandler<Void> simpleRspHandler) {
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/user-relation/v2/follow-apply/accept";
        // Accept sends the applicant under "fromUserId", while refuseApplication sends it under
        // "fanUserId".
        paramMap.put("fromUserId", fromUserId);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Reject a follow application
     *
     * @param fanUserId
     */
    public void refuseApplication(String fanUserId, SimpleRspHandler<Void> simpleRspHandler) {
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/user-relation/v2/follow-apply/reject";
        paramMap.put("fanUserId", fanUserId);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Delete social media links
     *
     * @param linkGroupId
     * @param linkId
     */
    public void deleteSocialLink(String linkGroupId, String linkId, SimpleRspHandler<Void> simpleRspHandler) {
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/social-link/delete-link-from-group";
        // Both the group and the link id are sent; the handler receives no payload.
        paramMap.put("linkGroupId", linkGroupId);
        paramMap.put("linkId", linkId);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Log out of the current account
     *
     * @param simpleRspHandler
     */
    public void logout(SimpleRspHandler<Void> simpleRspHandler) {
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/logout";
        // Only the common fields are sent. No local session state is cleared by this method.
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    /**
     * Send JG Push Token
     *
     * @param simpleRspHandler
     */
    public void bindJGPushToken(SimpleRspHandler<Void> simpleRspHandler) {
        Map<String, Object> paramMap = generateCommonParamMap();
        String url = mCurrentBaseUrl + "/push/jg/bind-token";
        // The os value is fixed. The registration ID is read from JPush at call time and sent as
        // is, with no empty check here.
        paramMap.put("os", "Android");
        String registrationId = JPushInterface.getRegistrationID(mContext);
        paramMap.put("pushToken", registrationId);
        OKHttpRequestTool.getInstance().requestByPost(url, paramMap, simpleRspHandler);
    }

    @Override
    public void update(Observable o, Object arg) {
        // environment changes refresh the base address
        selectBaseUrl();
    }

    /**
     * Builds a new HashMap on each call, so fields added by one request never leak into another.
     * Every request method in this class starts from it.
     */
    public Map<String, Object> generateCommonParamMap() {
        Map<String, Object> commonMap = new HashMap<>();
        // Epoch milliseconds taken when the map is built, not when the request is actually
        // transmitted.
        commonMap.put("ts", System.currentTimeMillis());
        commonMap.put("version", Utils.getPkgVersionName(BaseApplication.getInstance()));
        // Read from DeviceUtil on every call rather than cached here.
        commonMap.put("imei", DeviceUtil.getIMEI(BaseApplication.getInstance()));
        return commonMap;
    }

}
