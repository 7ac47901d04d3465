/*
 * Holds app-wide edition, account, experience, point and timestamp values in the shared preference
 * store, and on first construction either seeds defaults or migrates settings after a version
 * change. The constructor copies the night-mode flag into AppState and loads the last recorded
 * version code. It then runs initDefaults when the init flag is unset and upgrade otherwise, and
 * each records the current version code when it does its work. The edition checks depend on each
 * other: isTrial uses isPlayEdition and isAuditEdition, and isAuditEdition can rewrite the stored
 * edition. Getters read the store on every call, except lastVersion, which is also cached in a
 * field.
 */
package cn.zalnevik.h.settings;

import cn.zalnevik.App;
import cn.zalnevik.browser.manager.BookmarkManager;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.helper.Preferences;
import cn.zalnevik.backup.AppInfo;
import cn.zalnevik.backup.BackupManager;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.DateUtils;
import cn.zalnevik.backup.DigestHelper;
import cn.zalnevik.util.IntentUtils;

import java.io.File;

public class AppConfig {
  private Preferences prefs;
  private static AppConfig instance;
  /**
   * Cached copy of the stored last version code, kept in step by setLastVersion; upgrade compares
   * the installed code against it.
   */
  private int lastVersion;
  private final String editionKey;
  private final String pointKey;
  private final String expKey;
  private final String initKey;
  private final String lastVersionKey;
  private final String agreementKey;

  private final String syncKey;
  private final String usernameKey;
  private final String passwordKey;
  private final String nightKey;
  private final String deadlineKey;
  private final String shareTimeKey;
  private final String exportTimeKey;

  private AppConfig() {
    editionKey = "APP_EDITION";
    pointKey = "APP_POINT";
    expKey = "APP_EXP";
    initKey = "APP_INIT";
    lastVersionKey = "APP_LASTVERSION";
    agreementKey = "APP_AGREEMENT";

    syncKey = "APP_SYNC";
    usernameKey = "APP_USERNAME";
    passwordKey = "APP_PASSWORD";
    nightKey = "APP_NIGHT";
    deadlineKey = "APP_DEADLINE";
    shareTimeKey = "APP_SHARE_TIME";
    exportTimeKey = "APP_EXPROT_TIME";

    prefs = App.getDataStore();

    // Pushes the stored night-mode flag into AppState before any other setting is initialised.
    AppState.setNightMode(isNightMode());
    lastVersion = prefs.getInt(lastVersionKey);

    // 初始化或升级
    if (!prefs.getBoolean(initKey)) {
      // The init flag is written only as the last step of initDefaults, so if an earlier step
      // throws, the next construction repeats the whole seeding.
      initDefaults();
    } else {
      upgrade();
    }
  }

  /**
   * 单例模式
   */
  public static AppConfig getInstance() {
    // Builds the single instance lazily; the lock is taken only while the instance is still null,
    // and the inner check stops two threads that both passed the outer check from each building
    // one.
    if (instance == null) {
      synchronized (AppConfig.class) {
        if (instance == null) {
          instance = new AppConfig();
        }
      }
    }
    return instance;
  }

  private void initDefaults() {
    updateEdition();
    // 默认设置
    LayoutSettings.getInstance().resetDefaults();
    AppSettings.getInstance().resetDefaults();
    SitePermissions.getInstance().resetDefaults();
    FilterSettings.getInstance().resetDefaults();
    ReadSettings.getInstance().resetDefaults();

    // This depends on updateEdition, called above, having just decided whether the edition is
    // play.
    if (isPlayEdition()) {
      BrowserSettings.getInstance().resetSearch();
    }

    // 预绑定内置资源
    bindAssets();

    BookmarkManager.getInstance().addDefaultEntries();

    // 记录当前版本号
    setLastVersion(AppInfo.getInstance().getVersionCode());

    // 标记已经初始化
    prefs.putBoolean(initKey, true);
  }

  private void bindAssets() {
    BackupManager.getInstance().restoreFromSource("file:///meta_asset/bind.wa");
  }

  /**
   * 如果检测到版本发生更新，作出相应配置调整或清理工作
   */
  private void upgrade() {
    int code = AppInfo.getInstance().getVersionCode();
    // Only a newer installed code triggers migration; an equal or lower code leaves everything,
    // including lastVersion, untouched.
    if (code > lastVersion) {
      updateEdition();
      // Each threshold block is tested on its own, so an old install runs every step it skipped,
      // in order: from stored version 70, the 68 block is skipped and the 76 and 86 blocks both
      // run.
      if (lastVersion < 68) {
        AppSettings.getInstance().setRecover(false);
        AppSettings.getInstance().setTransWord(false);
        ReadSettings.getInstance().resetDefaults();
        SitePermissions.getInstance().resetDefaults();
        new File(StoragePaths.homeDir).renameTo(new File(StoragePaths.iconDir));
      }

      if (lastVersion < 76) {
        AppSettings.getInstance().setPlayer("");
        new File(StoragePaths.externalCacheDir + "/filter.txt").delete();
      }

      if (lastVersion < 86) {
        bindAssets();
      }


      // Recording the new code last keeps the threshold steps from running again on the next
      // start.
      setLastVersion(code);
    }
  }

  private void updateEdition() {
    String edition = AppInfo.getInstance().getMetaData("edition");
    // 设备上装有 Google Play 商店时视为 Play 版
    if (IntentUtils.isPackageInstalled("com.android.vending")) {
      setEdition("play");
    } else {
      setEdition(edition);
    }
  }

  public void addExp(int exp) {
    // Adds to the current stored value, so a negative argument lowers it; the experience total
    // feeds the audit check.
    prefs.putInt(expKey, getExp() + exp);
  }

  public void setDeadline(long time) {
    prefs.putLong(deadlineKey, time);
  }

  public void setEdition(String edition) {
    prefs.putString(editionKey, edition);
  }

  public void setNightMode(boolean enable) {
    prefs.putBoolean(nightKey, enable);
  }

  public void addPoint(int point) {
    prefs.putInt(pointKey, getPoint() + point);
  }

  public void setUsername(String username) {
    prefs.putString(usernameKey, username);
  }

  public void setSync(boolean enable) {
    prefs.putBoolean(syncKey, enable);
  }

  /**
   * Short-circuiting means isAuditEdition, with its possible edition rewrite, runs only when the
   * edition is not play.
   */
  public boolean isTrial() {
    return !isPlayEdition() && !isAuditEdition();
  }

  public void setLastVersion(int version) {
    // Updates the field and the store together so getLastVersion and upgrade see the same value.
    lastVersion = version;
    prefs.putInt(lastVersionKey, lastVersion);
  }

  public void setPassword(String password) {
    // Stores the DigestHelper.md5 result; getPassword returns that encoded form, not the text passed
    // in.
    prefs.putString(passwordKey, DigestHelper.getInstance().md5(password));
  }

  public boolean isAuditEdition() {
    boolean isAudit = false;
    // 注意：审核版本应用必须满足以下四个条件：
    // 1）版本必须为审核版；
    // 2）经验值不能大于 5；
    // 3）不能在夜间使用；
    // 4）在发布日期前使用；
    if ("audit".equals(getEdition())) {
      // Once any condition fails, the edition is rewritten to official, so later calls return
      // false even if the conditions hold again; an experience of 6, for example, ends audit mode
      // for good.
      if (getExp() > 5 || DateUtils.isNightTime() || DateUtils.isPublishExpired()) {
        // 不满足以上条件，自动转为官网发布版
        setEdition("official");
      } else {
        isAudit = true;
      }
    }
    return isAudit;
  }

  /**
   * The address bar's alternative clear/voice icons; a plain preference that no screen sets.
   */
  public boolean isAltIconEnabled() {
    return prefs.getBoolean("APP_ALT_ICON");
  }

  public boolean isPlayEdition() {
    return "play".equals(getEdition());
  }

  public boolean isCoolapkInstalled() {
    return IntentUtils.isPackageInstalled("com.coolapk.market");
  }

  public String getEdition() {
    return prefs.getString(editionKey);
  }

  public int getExp() {
    return prefs.getInt(expKey);
  }

  public int getPoint() {
    return prefs.getInt(pointKey);
  }

  public int getLastVersion() {
    return lastVersion;
  }

  public boolean isNightMode() {
    return prefs.getBoolean(nightKey);
  }

  public boolean isSyncEnabled() {
    return prefs.getBoolean(syncKey);
  }


  public String getUsername() {
    return prefs.getString(usernameKey);
  }

  public String getPassword() {
    return prefs.getString(passwordKey);
  }

  public long getDeadline() {
    return prefs.getLong(deadlineKey);
  }

  public long getShareTime() {
    return prefs.getLong(shareTimeKey);
  }

  public void recordShareTime() {
    // Stores the current wall-clock time in epoch milliseconds; recordExportTime does the same for
    // the export key.
    prefs.putLong(shareTimeKey, System.currentTimeMillis());
  }

  public long getExportTime() {
    return prefs.getLong(exportTimeKey);
  }

  public void recordExportTime() {
    prefs.putLong(exportTimeKey, System.currentTimeMillis());
  }
}
