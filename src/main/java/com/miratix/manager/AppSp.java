/*
 * SharedPreferences-backed singleton holding the app's small persistent settings: session uid and
 * token, social domain, onboarding and prompt flags, and an app UUID. Each getter reads a fixed
 * key with a default, "" for strings and false for flags, and each setter writes with apply().
 * Most accessors also log through AppLogger, and the token and UUID accessors never log their
 * values.
 */
package com.miratix.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.miratix.AppLogger;

public class AppSp {
    /**
     * Name of the preferences file; changing it starts from an empty store and orphans the old
     * values.
     */
    private static final String NAME = "HeyCheeseSp";

    private static final String TAG = "AppSp";

    /**
     * Key strings are the stored identities; renaming any of them makes earlier saved values
     * unreadable under the new key.
     */
    private static final String KEY_GUIDED = "guided";
    private static final String KEY_ACTIVATION_NEVER_PROMPT = "activation_never_prompt";
    private static final String KEY_READING_CHEESE_NEVER_PROMPT = "reading_cheese_never_prompt";
    private static final String KEY_UID = "uid";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_SOCIAL_DOMAIN = "social_domain";
    /**
     * These two keys are declared but no accessor in this class reads or writes them.
     */
    private static final String KEY_NEED_CONSENT = "need_consent";
    private static final String KEY_AUTO_FOLLOW = "auto_follow";
    private static final String KEY_APP_UUID = "app_uuid";

    private SharedPreferences mSp;
    private Context mContext;

    private static AppSp sInstance;

    private AppSp(Context context) {
        // Keeps the application context so the singleton does not hold on to a short-lived
        // Activity.
        mContext = context.getApplicationContext();
        // MODE_PRIVATE restricts the file to this app.
        mSp = mContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The context matters only on the first call; later calls return the existing instance
     * whatever context is passed.
     */
    public static synchronized AppSp getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppSp(context);
        }
        return sInstance;
    }

    public String getUid() {
        // Returns "" when no uid was ever stored or after logout blanked it.
        String uid = mSp.getString(KEY_UID, "");
        AppLogger.i(TAG, "getUid : " + uid);
        return uid;
    }

    public void setUid(String uid) {
        // apply() updates the in-memory map at once and writes to disk in the background, so an
        // immediate getUid sees the new value.
        mSp.edit().putString(KEY_UID, uid).apply();
        AppLogger.i(TAG, "setUid : " + uid);
    }

    public void setToken(String token) {
        mSp.edit().putString(KEY_TOKEN, token).apply();
        // the token value itself is never written to the log
        AppLogger.i(TAG, "setToken");
    }

    public String getToken() {
        String token = mSp.getString(KEY_TOKEN, "");
        AppLogger.i(TAG, "getToken");
        return token;
    }

    public void setSocialDomain(String domain) {
        mSp.edit().putString(KEY_SOCIAL_DOMAIN, domain).apply();
        AppLogger.i(TAG, "setSocialDomain : " + domain);
    }

    public String getSocialDomain() {
        String domain = mSp.getString(KEY_SOCIAL_DOMAIN, "");
        AppLogger.i(TAG, "getSocialDomain : " + domain);
        return domain;
    }

    /**
     * Defaults to false, so a fresh install reports not guided.
     */
    public boolean getIsGuided() {
        boolean guided = mSp.getBoolean(KEY_GUIDED, false);
        AppLogger.i(TAG, "getIsGuided : " + guided);
        return guided;
    }

    public void setIsGuided(boolean isGuided) {
        mSp.edit().putBoolean(KEY_GUIDED, isGuided).apply();
        AppLogger.i(TAG, "setIsGuided : " + isGuided);
    }

    /**
     * Defaults to false, meaning prompts show until a true value is stored.
     */
    public boolean isActivationNeverPrompt() {
        boolean neverPrompt = mSp.getBoolean(KEY_ACTIVATION_NEVER_PROMPT, false);
        AppLogger.i(TAG, "isActivationNeverPrompt : " + neverPrompt);
        return neverPrompt;
    }

    public void setActivationNeverPrompt(boolean neverPrompt) {
        mSp.edit().putBoolean(KEY_ACTIVATION_NEVER_PROMPT, neverPrompt).apply();
        AppLogger.i(TAG, "setActivationNeverPrompt : " + neverPrompt);
    }

    public boolean isReadingCheeseNeverPrompt() {
        boolean neverPrompt = mSp.getBoolean(KEY_READING_CHEESE_NEVER_PROMPT, false);
        AppLogger.i(TAG, "isReadingCheeseNeverPrompt : " + neverPrompt);
        return neverPrompt;
    }

    public void setReadingCheeseNeverPrompt(boolean neverPrompt) {
        mSp.edit().putBoolean(KEY_READING_CHEESE_NEVER_PROMPT, neverPrompt).apply();
        AppLogger.i(TAG, "setReadingCheeseNeverPrompt : " + neverPrompt);
    }

    /**
     * Returns "" until setAppUUID has stored a value; this class never generates one itself.
     */
    public String getAppUUID() {
        return mSp.getString(KEY_APP_UUID, "");
    }

    public void setAppUUID(String uuid) {
        mSp.edit().putString(KEY_APP_UUID, uuid).apply();
    }
}
