/*
 * Stores per-site browsing permission flags as booleans in the shared store, writing and reading
 * each one directly with no cached copy. resetDefaults switches page dialogs, cookies and
 * third-party cookies on. describeAll reports five of the flags as key, type and value entries for
 * export.
 */
package cn.zalnevik.h.settings;

import cn.zalnevik.App;
import cn.zalnevik.helper.Preferences;
import cn.zalnevik.model.SettingItem;

import java.util.ArrayList;
import java.util.List;

public class SitePermissions {
  private Preferences prefs;
  private static SitePermissions instance;
  private final String pageDialogKey;
  private final String geolocationKey;
  private final String acceptCookieKey;
  private final String thirdCookieKey;
  private final String sslDialogKey;
  private final String safeBrowsingKey;


  private SitePermissions() {
    pageDialogKey = "SETTING_PAGEDIALOG";
    geolocationKey = "SETTING_GEOLOCATION";
    acceptCookieKey = "STTING_ACCEPTCOOKIE";
    thirdCookieKey = "SETTING_THIRDCOOKIE";
    sslDialogKey = "STTING_SSLDIALOG";
    safeBrowsingKey = "STTING_SAFEBROSING";

    prefs = App.getDataStore();
  }

  /**
   * 单例模式
   */
  public static SitePermissions getInstance() {
    // Uses the same lazy double-checked creation as the other settings classes, so the first call
    // builds the instance and later calls reuse it.
    if (instance == null) {
      synchronized (SitePermissions.class) {
        if (instance == null) {
          instance = new SitePermissions();
        }
      }
    }
    return instance;
  }

  public void setAcceptCookie(boolean accept) {
    prefs.putBoolean(acceptCookieKey, accept);
  }

  /**
   * Geolocation and the SSL dialog are left out of the reset and keep whatever value is already
   * stored.
   */
  public void resetDefaults() {
    setPageDialog(true);
    setAcceptCookie(true);
    setThirdCookie(true);
  }

  public void setThirdCookie(boolean accept) {
    prefs.putBoolean(thirdCookieKey, accept);
  }

  public void setSslDialog(boolean show) {
    prefs.putBoolean(sslDialogKey, show);
  }

  public boolean isAcceptCookie() {
    return prefs.getBoolean(acceptCookieKey);
  }

  public void setPageDialog(boolean enable) {
    prefs.putBoolean(pageDialogKey, enable);
  }

  public boolean isThirdCookie() {
    return prefs.getBoolean(thirdCookieKey);
  }

  public void setGeolocation(boolean enable) {
    prefs.putBoolean(geolocationKey, enable);
  }

  public boolean isSslDialog() {
    return prefs.getBoolean(sslDialogKey);
  }

  public boolean isPageDialog() {
    return prefs.getBoolean(pageDialogKey);
  }

  public boolean isGeolocation() {
    return prefs.getBoolean(geolocationKey);
  }

  public List<SettingItem> describeAll() {
    List<SettingItem> items = new ArrayList<>();
    // Each value is read fresh from the store, so the list reflects writes made just before the
    // call, in a fixed order.
    items.add(new SettingItem(acceptCookieKey, "boolean", String.valueOf(isAcceptCookie())));
    items.add(new SettingItem(geolocationKey, "boolean", String.valueOf(isGeolocation())));
    items.add(new SettingItem(pageDialogKey, "boolean", String.valueOf(isPageDialog())));
    items.add(new SettingItem(sslDialogKey, "boolean", String.valueOf(isSslDialog())));
    items.add(new SettingItem(thirdCookieKey, "boolean", String.valueOf(isThirdCookie())));
    return items;
  }
}
