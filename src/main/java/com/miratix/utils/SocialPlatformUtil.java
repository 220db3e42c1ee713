/*
 * Keeps an in-memory list of social platform details, loaded from memory first, then from a
 * single-row database cache of the raw server response, then from the network, and refreshed every
 * three minutes by startUpdateTask. Card and file type lists are fetched on request and replaced
 * in place on each correct result. go opens a user's link for a platform. Links with http or https
 * go to a browser view intent, links with any other scheme go to an app intent, and links that
 * have no scheme or fail to launch fall back through appPattern, then webPattern, then a failure
 * toast. Static helpers map exact platform names to drawable ids and Android package names.
 */
package com.miratix.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.miratix.AppLogger;
import com.miratix.R;
import com.miratix.base.BaseApplication;
import com.miratix.dao.SimpleRspStrCacheDao;
import com.miratix.entity.SimpleRspStrCache;
import com.miratix.entity.rsp.CardType;
import com.miratix.entity.rsp.FileType;
import com.miratix.entity.rsp.SocialPlatformDetail;
import com.miratix.manager.GreenDaoManager;
import com.miratix.manager.ThreadManager;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.google.gson.reflect.TypeToken;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Process-wide singleton; the platform, card type and file type lists are shared state owned by
 * the one instance and mutated from request callbacks.
 */
public class SocialPlatformUtil {
    private static final String TAG = "SocialPlatformUtil";

    /**
     * Created lazily inside the synchronized getInstance, so concurrent first callers receive the
     * same object.
     */
    private static SocialPlatformUtil instance;
    /**
     * An empty list means "not loaded yet" to getSocialPlatforms; loaders clear and refill it, so
     * readers holding this reference see new contents.
     */
    private List<SocialPlatformDetail> socialPlatforms = new ArrayList<>();
    private List<CardType> cardTypeInfo = new ArrayList<>();
    private List<FileType> fileTypeInfo = new ArrayList<>();
    /**
     * At most one scheduled refresh is kept here; startUpdateTask cancels the previous task before
     * replacing it.
     */
    private TimerTask socialPlatformUpdater;
    private Context context =  BaseApplication.getInstance();

    private SocialPlatformUtil() {}

    public synchronized static SocialPlatformUtil getInstance() {
        if (instance == null) {
            instance = new SocialPlatformUtil();
        }
        return instance;
    }

    /**
     * 通过{@link SocialPlatformDetail#name}获取默认的图片。
     */
    public static int getPlatformDefaultImageRes(String pName) {
        // Null or empty names return -1, the same value as an unknown name, so callers must test
        // for -1 before using the result as a resource id.
        if (TextUtils.isEmpty(pName)) {
            return -1;
        }

        int iconSourceId = -1;
        // Matching is exact and case-sensitive, e.g. "youtube" matches no case and returns -1
        // while "Youtube" returns its drawable; "Contact" and "Custom Link" share one drawable.
        switch (pName) {
            case "Spotify":
                iconSourceId = R.drawable.ic_platform_spotify;
                break;
            case "Apple Music":
                iconSourceId = R.drawable.ic_platform_apple_music;
                break;
            case "Soundcloud":
                iconSourceId = R.drawable.ic_platform_soundcloud;
                break;
            case "Contact":
                iconSourceId = R.drawable.ic_platform_custom_link;
                break;
            case "Facebook":
                iconSourceId = R.drawable.ic_platform_facebook;
                break;
            case "Google Map":
                iconSourceId = R.drawable.ic_platform_map;
                break;
            case "Instagram":
                iconSourceId = R.drawable.ic_platform_instagram;
                break;
            case "Snapchat":
                iconSourceId = R.drawable.ic_platform_snapchat;
                break;
            case "Twitter":
                iconSourceId = R.drawable.ic_platform_twitter;
                break;
            case "Email":
                iconSourceId = R.drawable.ic_platform_email;
                break;
            case "Phone":
                iconSourceId = R.drawable.ic_platform_phone;
                break;
            case "Tiktok":
                iconSourceId = R.drawable.ic_platform_tiktok;
                break;
            case "Whatsapp":
                iconSourceId = R.drawable.ic_platform_whatsapp;
                break;
            case "LinkedIn":
                iconSourceId = R.drawable.ic_platform_linkin;
                break;
            case "Venmo":
                iconSourceId = R.drawable.ic_platform_venmo;
                break;
            case "Cash":
                iconSourceId = R.drawable.ic_platform_cash;
                break;
            case "Paypal":
                iconSourceId = R.drawable.ic_platform_paypal;
                break;
            case "Youtube":
                iconSourceId = R.drawable.ic_platform_youtube;
                break;
            case "Twitch":
                iconSourceId = R.drawable.ic_platform_twitch;
                break;
            case "Custom Link":
                iconSourceId = R.drawable.ic_platform_custom_link;
                break;
            case "Website Link":
                iconSourceId = R.drawable.ic_platform_website_link;
                break;
            case "File":
                iconSourceId = R.drawable.ic_platform_file;
                break;
        }
        return iconSourceId;
    }

    /**
     * 同步卡片类型icon，保存至{@link #cardTypeInfo}
     *
     */
    public void syncCardType() {
        // Asynchronous; the list is replaced only on a correct result, so a failed request leaves
        // the previous card types in place.
        RequestAgent.getInstance().getCardType(new SimpleRspHandler<List<CardType>>() {
            @Override
            protected void onCorrectResult(BaseRsp<List<CardType>> rsp, List<CardType> data) {
                // Clear then addAll keeps the same list object that findCardTypeIcon iterates.
                cardTypeInfo.clear();
                cardTypeInfo.addAll(data);
            }

            @Override
            protected void onFinished(boolean success) {
                super.onFinished(success);
            }
        });
    }

    /**
     * 同步文件类型icon，保存至{@link #fileTypeInfo}
     *
     */
    public void syncFileType() {
        // Same pattern as syncCardType: contents are replaced only when the request returns a
        // correct result.
        RequestAgent.getInstance().getFileType(new SimpleRspHandler<List<FileType>>() {
            @Override
            protected void onCorrectResult(BaseRsp<List<FileType>> rsp, List<FileType> data) {
                fileTypeInfo.clear();
                fileTypeInfo.addAll(data);
            }

            @Override
            protected void onFinished(boolean success) {
                super.onFinished(success);
            }
        });
    }

    /**
     * 在{@link #cardTypeInfo}里查找，有就直接返回
     */
    public String findCardTypeIcon(String type) {
        // Returns an empty string, never null, both before syncCardType has delivered data and
        // when no type matches.
        if (CollectionUtils.isEmpty(cardTypeInfo)) {
            return "";
        }

        for (CardType cardIcon : cardTypeInfo) {
            // First match wins; with two entries of the same type the earlier one's icon is
            // returned.
            if (cardIcon.type.equals(type)) {
                return cardIcon.icon;
            }
        }

        return "";
    }

    /**
     * 抓取Google Map的真实http连接
     */
    public static String pickGoogleMapHttpContent(String googleMapLink) {
        AppLogger.i(TAG, "Google Map，split and pick");
        String result = null;
        for (String part : googleMapLink.split(" ")) {
            for (String token : part.split("\n")) {
                if (token.startsWith("http")) {
                    AppLogger.i(TAG, "pick：" + token);
                    result = token;
                }
            }
        }
        return result;
    }

    /**
     * 验证流程：
     * <ul>
     * <li>先内存</li>
     * <li>再缓存</li>
     * <li>再网络接口</li>
     * </ul>
     * <p>
     * 更新，内容变化等，请依靠{@link #startUpdateTask()}
     */
    public void getSocialPlatforms(final Callback callback) {
        // Memory hit: the callback runs synchronously on the caller's thread and receives the
        // shared list itself.
        if (!CollectionUtils.isEmpty(socialPlatforms)) {
            callback.onResult(socialPlatforms);
            AppLogger.i(TAG, "get socialPlatforms from memory");
            return;
        }

        // The cache table is treated as holding at most one row, hence unique(); a fresh install
        // has none.
        SimpleRspStrCache strCache = GreenDaoManager.getInstance().getCommonDbSession()
                .getSimpleRspStrCacheDao().queryBuilder().unique();
        // The cached string goes through the same parser used for network responses; no cached row
        // gives null and falls through to the network.
        BaseRsp<List<SocialPlatformDetail>> parseRsp = strCache == null ? null : SimpleRspHandler.parseResponse(strCache.platformsRsp,
                new TypeToken<List<SocialPlatformDetail>>() {
                }.getType());
        // A cached response whose data is null or empty counts as a miss and triggers a request.
        if (parseRsp != null && !CollectionUtils.isEmpty(parseRsp.data)) {
            socialPlatforms.clear();
            socialPlatforms.addAll(parseRsp.data);
            callback.onResult(socialPlatforms);
            AppLogger.i(TAG, "get socialPlatforms from db");
        } else {
            // Network path: onUpdateFinished fires whether or not the request succeeded, so after
            // a failure the callback receives the still-empty list.
            updateSocialPlatformInfo(new SocialPlatformInfoUpdateListener() {
                @Override
                public void onUpdateFinished() {
                    callback.onResult(socialPlatforms);
                    AppLogger.i(TAG, "get socialPlatforms from server");
                }
            });
        }
    }

    /**
     * 1.验证link 2.跳转
     */
    public void go(Context context, SocialPlatformDetail platformInfo, String originLink) {
        // With no link, the platform's app is launched by package name, falling back to opening
        // webPattern in a browser.
        if (TextUtils.isEmpty(originLink)) {
            onLinkEmpty(context, platformInfo);
            return;
        }

        if ("Google Map".equals(platformInfo.name)) {
            // 没有找到http链接时保留原始链接
            String picked = pickGoogleMapHttpContent(originLink);
            if (picked != null) {
                originLink = picked;
            }
        }

        Uri uri = Uri.parse(originLink);
        // A link without a scheme, e.g. the bare handle "someuser", is treated as variant 1 and
        // completed with appPattern or webPattern in onOriginLinkInvalid.
        if (uri == null || TextUtils.isEmpty(uri.getScheme())) {
            onOriginLinkInvalid(context, 1, platformInfo, originLink);
        } else if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) {
            try {
                goBrowser(context, originLink);
            } catch (Exception e) {
                onOriginLinkInvalid(context, 2, platformInfo, originLink);
            }
        } else {
            // Any other scheme, e.g. an "intent:" link or an app's own scheme, goes through
            // parseBrowsableIntent; a failure retries as variant 3.
            try {
                goAppByUri(context, platformInfo.name, originLink);
            } catch (Exception e) {
                onOriginLinkInvalid(context, 3, platformInfo, originLink);
            }
        }

    }

    /**
     * 根据平台{@link SocialPlatformDetail#id}查找详细对象
     */
    @Nullable
    public static SocialPlatformDetail findPlatformInfoById(String id, List<SocialPlatformDetail> socialPlatforms) {
        // Returns null for an empty id, an empty list or no match; the first platform with an
        // equal id wins.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        if (CollectionUtils.isEmpty(socialPlatforms)) {
            return null;
        }

        SocialPlatformDetail result = null;
        for (SocialPlatformDetail platform : socialPlatforms) {
            if (id.equals(platform.id)) {
                result = platform;
                break;
            }
        }
        return result;
    }

    /**
     * 开启平台信息更新任务，定时从网络同步{@link SocialPlatformDetail}信息
     */
    public void startUpdateTask() {
        // Cancelling first keeps repeated calls from leaving several refresh loops on the shared
        // timer.
        if (socialPlatformUpdater != null) {
            socialPlatformUpdater.cancel();
        }

        socialPlatformUpdater = new TimerTask() {
            @Override
            public void run() {
                updateSocialPlatformInfo(null);
            }
        };
        // First run is immediate (delay 0), then every 180000 ms, i.e. every three minutes, on the
        // timer's thread, with no listener.
        ThreadManager.getTimer().schedule(socialPlatformUpdater, 0, 180000);
    }

    /**
     * 网络请求同步{@link SocialPlatformDetail}信息
     */
    private void updateSocialPlatformInfo(final SocialPlatformInfoUpdateListener listener) {
        RequestAgent.getInstance().getSocialPlatform(new SimpleRspHandler<List<SocialPlatformDetail>>() {
            @Override
            protected void onCorrectResult(BaseRsp<List<SocialPlatformDetail>> rsp, List<SocialPlatformDetail> data) {
                // The raw response string kept by the handler is what gets cached, so
                // getSocialPlatforms can parse it again on a later start.
                handleRequestResult(data, getOriginRsp());
            }

            @Override
            protected void onFinished(boolean success) {
                // The listener is notified after the base handling, for both success and failure.
                super.onFinished(success);
                if (listener != null) {
                    listener.onUpdateFinished();
                }
            }

            @Override
            protected void onBadResult(String errorCode, String errorMsg) {
            }
        });
    }

    /**
     * <ul>
     * <li>先更新至{@link #socialPlatforms}</li>
     * <li>再存数据库</li>
     * </ul>
     */
    private void handleRequestResult(List<SocialPlatformDetail> data, String originRspStr) {
        // Empty data leaves the in-memory list unchanged, yet a non-empty raw string is still
        // written to the cache.
        if (!CollectionUtils.isEmpty(data)) {
            socialPlatforms.clear();
            socialPlatforms.addAll(data);
        }
        if (!TextUtils.isEmpty(originRspStr)) {
            saveRspToDb(originRspStr);
        }
    }

    private void onLinkEmpty(Context context, SocialPlatformDetail platformInfo) {
        //跳转应用，失败跳浏览器
        try {
            String packageName = findPackageName(context, platformInfo.name);
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
            PohaSUtils.logAndToastForDebug(context, "empty link, go by packagename:" + packageName);
        } catch (Exception e) {
            try {
                goBrowser(context, platformInfo.webPattern);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * variant only labels which branch failed (1 no scheme, 2 browser launch, 3 app launch) for
     * the debug message, which is logged whatever the outcome.
     */
    private void onOriginLinkInvalid(Context context, int variant, SocialPlatformDetail platformInfo, String originLink) {
        try {
            goAppByUri(context, platformInfo.name, platformInfo.appPattern + originLink);
        } catch (Exception e2) {
            try {
                goBrowser(context, platformInfo.webPattern + originLink);
            } catch (Exception e3) {
                ToastUtil.showShortToast(context, context.getString(R.string.load_failed));
            }
        }

        PohaSUtils.logAndToastForDebug(context,
                "origin link:" + originLink + " | " + variant + "\n appPattern:" + platformInfo.appPattern + "\n webPattern:" + platformInfo.webPattern);
    }

    /**
     * 若platformName没有在{@link #findPackageName}找到对应包名，则不指定包名跳转
     *
     * @param originLink 可以是http链接，也可以是应用的scheme链接
     */
    private void goAppByUri(Context context, String platformName, String originLink) throws URISyntaxException {
        try {
            Intent intent = parseBrowsableIntent(originLink);
            String packageName = findPackageName(context, platformName);
            // Unknown platforms map to the browser package, which is not pinned, so the system
            // picks a handler; known packages are pinned so the intent targets that app.
            if (!"com.android.browser".equals(packageName) && !TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            // If the pinned launch throws, e.g. the app is not installed, it is retried without a
            // package; a URISyntaxException here reaches the caller's catch.
            context.startActivity(parseBrowsableIntent(originLink));
        }
    }

    private static Intent parseBrowsableIntent(String link) throws URISyntaxException {
        // URI_INTENT_SCHEME lets "intent:" links describe a full intent; the next steps add the
        // BROWSABLE category, drop any explicit component and selector, and clear URI grant flags,
        // so the link can only reach activities that accept browsable intents and cannot pass read
        // or write URI permissions.
        Intent intent = Intent.parseUri(link, Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setFlags(intent.getFlags()
                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        return intent;
    }

    /**
     * Opens the link in whichever browser the device has. With none, startActivity throws, and
     * every caller catches that.
     */
    private void goBrowser(Context context, String originLink) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(originLink);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Keeps the cache at one row: the existing row is updated, and a row is inserted only when
     * none exists.
     */
    private void saveRspToDb(String originRspStr) {
        SimpleRspStrCacheDao simpleRspStrCacheDao = GreenDaoManager.getInstance().getCommonDbSession()
                .getSimpleRspStrCacheDao();
        SimpleRspStrCache strCache = simpleRspStrCacheDao.queryBuilder().unique();
        if (strCache == null) {
            //Create
            strCache = new SimpleRspStrCache();
            strCache.platformsRsp = originRspStr;
            simpleRspStrCacheDao.insert(strCache);
            AppLogger.i(TAG, "originRspStr Insert!!!");
        } else {
            //Update
            strCache.platformsRsp = originRspStr;
            simpleRspStrCacheDao.update(strCache);
            AppLogger.i(TAG, "originRspStr Update!!!");
        }
    }

    /**
     * A null name makes the switch throw NullPointerException; unlisted names return the browser
     * package, which goAppByUri treats as "do not pin".
     */
    private static String findPackageName(Context context, String platformName) {
        String result;
        switch (platformName) {
            case "Line":
                result = "jp.naver.line.android";
                break;
            case "Google Map":
                result = "com.google.android.apps.maps";
                break;
            case "Apple Music":
                result = "com.apple.android.music";
                break;
            case "Soundcloud":
                result = "com.soundcloud.android";
                break;
            case "Spotify":
                result = "com.spotify.tv.android";
                break;
            case "Contacts":
                result = "com.android.contacts";
                break;
            case "Tiktok":
                result = "com.zhiliaoapp.musically";
                break;
            case "Paypal":
                result = "com.paypal.android.p2pmobile";
                break;
            case "Venmo":
                result = "com.venmo";
                break;
            case "Youtube":
                result = "com.google.android.youtube";
                break;
            case "Email":
                result = "com.android.email";
                break;
            case "Cash":
                result = "proxima.easymoney.android";
                break;
            case "Twitch":
                result = "tv.twitch.android.app";
                break;
            case "Whatsapp":
                result = "com.whatsapp";
                break;
            case "LinkedIn":
                result = "com.linkedin.android";
                break;
            case "Phone":
                result = "com.android.dialer";
                break;
            case "Twitter":
                result = "com.twitter.android";
                break;
            case "Snapchat":
                result = "com.snapchat.android";
                break;
            case "Instagram":
                result = "com.instagram.android";
                break;
            case "Facebook":
                result = "com.facebook.katana";
                break;
            default:
                //对于未知应用，调用浏览器
                result = "com.android.browser";
                break;
        }
        return result;
    }

    /**
     * Receives the shared in-memory list, not a copy.
     */
    public interface Callback {
        void onResult(List<SocialPlatformDetail> socialPlatforms);
    }

    /**
     * Called once each time an update request finishes, whether it succeeded or not.
     */
    public interface SocialPlatformInfoUpdateListener {
        void onUpdateFinished();
    }
}
