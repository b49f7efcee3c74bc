/*
 * Holds the signed-in user and app settings for the whole process, persisted in two private
 * SharedPreferences files and cached in memory. User fields are stored under fixed keys, and only
 * the access token is encrypted with an Encryptor keyed from the package name and install ID.
 * Settings are stored as a single Gson JSON string. Reads load lazily, then serve the cache, while
 * saves write to preferences and refresh the cache, all under one lock object. A user exists only
 * when a non-empty stored token decrypts to a non-empty value.
 */
package lct.vdispatch.appBase.busServices;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.security.GeneralSecurityException;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.utils.DeviceUtils;
import lct.vdispatch.appBase.utils.Encryptor;

public class UserService  {

  private static UserService sUserService;

  private SharedPreferences mUserPrefs;
  private SharedPreferences mAppDataPrefs;
  private final Object mLocker;

  private final Gson mGson;
  private UserResponse mUser;
  /**
   * Separates "not read yet" from "read and found no user", so a missing user is not reread from
   * preferences on every call.
   */
  private boolean mIsUserLoaded;
  private boolean mIsSettingsLoaded;
  private SettingsResponse mSettings;
  private Encryptor mEncryptor;

  /**
   * Stored values are found only under these exact keys; changing one hides data already saved
   * under the old key.
   */
  private static final String U_NAME = "4BC7-552B-2";
  private static final String U_ACCESS_TOKEN = "763D-4D50-0";
  private static final String U_EMAIL = "4424-A047-4";
  private static final String U_AVATAR = "084A-B186F-3";
  private static final String U_PHONE_NATIONAL = "A37C-4C421-5";
  private static final String U_PHONE_DIAL_CODE = "C2291-32F79-6";
  private static final String U_PHONE_REGION_CODE = "DFF242-FD232-7";
  private static final String U_ID = "B6C5-9A05-1";
  private static final String A_SETTINGS_RESPONSE = "7DA4SDF-4B4-0";

  private UserService(Context context) {
    mUserPrefs = context.getSharedPreferences("F873D4C7-F009-444E-8BA0-2412B22ADC3B", Context.MODE_PRIVATE);
    mAppDataPrefs = context.getSharedPreferences("9A8F4536-3655-423A-BFE8-751CD2D4E93D", Context.MODE_PRIVATE);
    mLocker = new Object();
    mGson = GsonFactory.create();

    // The key is the text of an int hash followed by a fixed suffix, cut to at most 12 characters.
    // Because the package name and install ID feed the hash, a change in either makes previously
    // stored tokens undecryptable.
    String pw = (context.getPackageName() + "&3-42" + DeviceUtils.getInstallID(context)).hashCode() + "F9E5$*97";
    mEncryptor = new Encryptor(pw.substring(0, Math.min(pw.length(), 12)));
  }

  /**
   * Creates the instance only on the first call, and falls back to the application context when
   * given null.
   */
  public static void init(Context context) {
    if (sUserService == null)
      sUserService = new UserService(context == null ? App.getAppContext() : context);
  }

  public static UserService getInstance() {
    if (sUserService == null)
      init(App.getAppContext());
    return sUserService;
  }

  public boolean isLoggedIn() {
    synchronized (mLocker) {
      return getCurrentUser() != null;
    }
  }

  /**
   * With clone true, the caller gets a copy it may modify freely. With clone false, it gets the
   * cached object itself, so changes to it alter what later callers see.
   */
  public UserResponse getCurrentUser(boolean clone) {
    synchronized (mLocker) {
      if (!mIsUserLoaded) {
        mUser = loadUser(mUserPrefs);
        mIsUserLoaded = true;
      }
      return clone ? cloneUser(mUser) : mUser;
    }
  }

  public UserResponse getCurrentUser() {
    return getCurrentUser(false);
  }

  /**
   * A null user clears every key in the user preferences file, which logs the user out. The cache
   * keeps a clone, so later edits to the caller's object do not reach it.
   */
  public void saveCurrentUser(UserResponse user) {
    synchronized (mLocker) {
      SharedPreferences.Editor editor = mUserPrefs.edit();

      if (user == null) {
        editor.clear();
      } else {
        // Only the token is encrypted. A null or empty token is stored unchanged, and loadUser
        // then treats it as no user.
        editor
            .putString(U_NAME, user.name)
            .putString(U_ACCESS_TOKEN, encrypt(user.access_token))
            .putLong(U_ID, user.id)
            .putString(U_EMAIL, user.email)
            .putString(U_AVATAR, user.avatar)
            .putString(U_PHONE_NATIONAL, user.phone_national)
            .putString(U_PHONE_DIAL_CODE, user.phone_dial_code)
            .putString(U_PHONE_REGION_CODE, user.phone_region_code);
      }

      editor.commit();
      mUser = cloneUser(user);
      mIsUserLoaded = true;
    }
  }

  /**
   * When the JSON is missing or fails to parse, the loaded flag stays false, so the next call
   * tries again and null is returned meanwhile.
   */
  public SettingsResponse getSettings() {
    synchronized (mLocker) {
      if (mIsSettingsLoaded) {
        return mSettings;
      }

      String json = mAppDataPrefs.getString(A_SETTINGS_RESPONSE, null);
      if (!TextUtils.isEmpty(json)) {
        try {
          mSettings = mGson.fromJson(json, SettingsResponse.class);
          mIsSettingsLoaded = true;
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    return mSettings;
  }

  /**
   * Settings are always saved, and null removes them. The user is replaced only when present or
   * when saveUserWhenNull is set, so null plus true logs the user out.
   */
  public void saveAppStartResponse(AppStartResponseModel responseModel, boolean saveUserWhenNull) {
    synchronized (mLocker) {
      saveSettings(responseModel.settings);
      if (responseModel.user != null || saveUserWhenNull) {
        saveCurrentUser(responseModel.user);
      }
    }
  }

  public void saveSettings(SettingsResponse settings) {
    synchronized (mLocker) {
      mSettings = settings;
      mIsSettingsLoaded = true;

      if (settings != null) {
        String json = mGson.toJson(settings);
        SharedPreferences.Editor editor = mAppDataPrefs.edit();
        editor.putString(A_SETTINGS_RESPONSE, json);
        editor.commit();
      } else {
        // Removal uses apply, which writes asynchronously, while storing uses commit, which writes
        // before returning.
        mAppDataPrefs.edit().remove(A_SETTINGS_RESPONSE).apply();
      }
    }
  }

  /**
   * The user id and token are copied onto the new Principal only when a user is given.
   */
  public Principal getPrincipal(Context context, UserResponse user) {
    Principal principal = Principal.create(context);
    if (user != null) {
      principal.user_id = user.id;
      principal.access_token = user.access_token;
    }
    return principal;
  }

  public Principal getCurrentPrincipal(Context context) {
    return getPrincipal(context, getCurrentUser());
  }

  private UserResponse loadUser(SharedPreferences prefs) {
    UserResponse user = null;

    try {
      String access_token_raw = prefs.getString(U_ACCESS_TOKEN, null);
      if (!TextUtils.isEmpty(access_token_raw)) {

        String access_token = decrypt(access_token_raw);

        // decrypt yields null on failure, so an empty result means the token is unreadable. The
        // stored token is then cleared and no user is returned.
        if (TextUtils.isEmpty(access_token)) {
          // Token can not be decrypted. Destroy it.
          prefs.edit().putString(U_ACCESS_TOKEN, null).apply();
        } else {
          user = new UserResponse();
          user.access_token = access_token;
          // A missing id reads as 0.
          user.id = prefs.getLong(U_ID, 0);
          user.name = prefs.getString(U_NAME, null);
          user.email = prefs.getString(U_EMAIL, null);
          user.avatar = prefs.getString(U_AVATAR, null);
          user.phone_national = prefs.getString(U_PHONE_NATIONAL, null);
          user.phone_dial_code = prefs.getString(U_PHONE_DIAL_CODE, null);
          user.phone_region_code = prefs.getString(U_PHONE_REGION_CODE, null);
        }
      }
    } catch (Exception ex) {
      // Any failure while reading results in no user rather than a partial one.
      ex.printStackTrace();
      user = null;
    }

    return user;
  }

  private UserResponse cloneUser(UserResponse src) {
    if (src == null)
      return null;

    UserResponse newUser = new UserResponse();
    newUser.id = src.id;
    newUser.access_token = src.access_token;
    newUser.name = src.name;
    newUser.email = src.email;
    newUser.avatar = src.avatar;
    newUser.phone_national = src.phone_national;
    newUser.phone_dial_code = src.phone_dial_code;
    newUser.phone_region_code = src.phone_region_code;
    return newUser;
  }

  private String encrypt(String data) {
    if (!TextUtils.isEmpty(data)) {
      try {
        data = mEncryptor.encrypt(data);
      } catch (GeneralSecurityException ex) {
        throw new RuntimeException(ex);
      }
    }

    return data;
  }

  /**
   * Any decryption exception becomes null, which loadUser treats as an unreadable token.
   */
  private String decrypt(String data) {
    try {
      if (!TextUtils.isEmpty(data)) {
        data = mEncryptor.decrypt(data);
      }
    } catch (Exception ignore) {
      // Can not decrypt.
      data = null;
    }

    return data;
  }
}
