/*
 * Keeps home-page and layout preferences in the shared store. Five values (background image path,
 * home address, text zoom and the two hide flags) are read once in the constructor into fields and
 * kept in step by their setters. All other values are read from the store on every call. The two
 * hide setters also push their value into AppState so the running UI follows the change.
 * resetDefaults rewrites a subset through the same setters, and describeAll exports a snapshot of
 * all sixteen keys as name, type and string value.
 */
package cn.zalnevik.h.settings;

import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.helper.Preferences;
import cn.zalnevik.model.SettingItem;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.UrlUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LayoutSettings {
  private Preferences prefs;
  private static LayoutSettings instance;

  private String imagePath;
  private String home;
  private int textZoom;
  private boolean hideTop;
  private boolean hideBottom;

  private final String showAddKey;
  private final String showBoxKey;
  private final String showInputKey;
  private final String textZoomKey;
  private final String homeKey;
  private final String marginTopKey;
  private final String centerKey;
  private final String boxRadiusKey;
  private final String squareIconKey;
  private final String iconRadiusKey;
  private final String imageKey;
  private final String darkKey;
  private final String columnKey;
  private final String hideTopKey;
  private final String hideBottomKey;

  private final String threePageKey;

  private LayoutSettings() {
    showAddKey = "SETTING_SHOWADD";
    showBoxKey = "SETTING_SHOWBOX";
    showInputKey = "SETTING_SHOWINPUT";
    textZoomKey = "SETTING_TEXTZOOM";
    homeKey = "SETTING_HOME";
    marginTopKey = "SETTING_MARGINTOP";
    centerKey = "SETTING_CENTER";
    boxRadiusKey = "SETTING_BOXRADIUS";
    squareIconKey = "SETTING_SQUAREICON";
    iconRadiusKey = "SETTING_ICONRADIUS";
    imageKey = "SETTING_IMAGE";
    darkKey = "SETTING_DARK";
    columnKey = "SETTING_COLUMN";
    hideTopKey = "SETTING_HIDETOP";
    hideBottomKey = "SETTING_HIDEBOTTOM";

    threePageKey = "SETTING_THREE_PAGE";

    prefs = App.getDataStore();

    // A null or empty stored path both become the empty string, which isImageBackground treats as
    // having no image.
    imagePath = TextUtils.isEmpty(prefs.getString(imageKey)) ? "" : prefs.getString(imageKey);
    // Only a missing (null) home falls back to meta:home; a stored empty string is kept as it is.
    home = prefs.getString(homeKey) == null ? "meta:home" : prefs.getString(homeKey);
    // A stored 0 counts as unset, so the zoom becomes 100; a stored 120 stays 120.
    textZoom = prefs.getInt(textZoomKey) == 0 ? 100 : prefs.getInt(textZoomKey);
    hideTop = prefs.getBoolean(hideTopKey);
    hideBottom = prefs.getBoolean(hideBottomKey);
  }

  /**
   * 单例模式
   */
  public static LayoutSettings getInstance() {
    if (instance == null) {
      synchronized (LayoutSettings.class) {
        if (instance == null) {
          instance = new LayoutSettings();
        }
      }
    }
    return instance;
  }

  /**
   * 设置首页显示列数
   */
  public void setColumn(int column) {
    // Out-of-range values are replaced by 5 rather than moved to the nearest bound: 2 becomes 5
    // and 6 also becomes 5.
    if (column < 3 || column > 5) {
      column = 5;
    }
    prefs.putInt(columnKey, column);
  }

  /**
   * 设置首页地址
   */
  public void setHome(String homepage) {
    // The cached field is updated as well, so getHome returns the new address without reading the
    // store again.
    home = homepage;
    prefs.putString(homeKey, homepage);
  }

  /**
   * 是否隐藏顶部空间
   */
  public void setHideTop(boolean hide) {
    hideTop = hide;
    prefs.putBoolean(hideTopKey, hideTop);
    // Keeps AppState's full-screen flag in step with the stored value.
    AppState.setFullScreen(hideTop);
  }

  /**
   * 重置默认配置
   */
  public void resetDefaults() {
    // 非浏览器版本默认开启输入框
    setShowInput(!AppFlavor.isBrowser());
    // 浏览器版本默认隐藏顶部
    setHideTop(AppFlavor.isBrowser());
    // 默认禁用隐藏底部
    setHideBottom(false);
    // 默认启用居中
    setCenter(true);
    // 默认5列
    setColumn(5);
    // 默认启用圆角
    setIconRadius(10);
    // Like every default in this method, the radius goes through a setter, so the cached fields
    // and AppState update along with the store.
    setBoxRadius(50);
    // 默认显示添加按钮
    setShowAdd(true);
    // Home, image, text zoom, top margin, square icon, dark and three-page are outside the reset
    // and keep their stored values.
    setShowBox(true);
  }

  public void setIconRadius(int dpSize) {
    prefs.putInt(iconRadiusKey, dpSize);
  }

  /**
   * 是否隐藏底部空间
   */
  public void setHideBottom(boolean hide) {
    hideBottom = hide;
    prefs.putBoolean(hideBottomKey, hideBottom);
    // Keeps AppState's bottom-bar flag in step with the stored value.
    AppState.setBottomBarHidden(hideBottom);
  }

  /**
   * 判断是否可以使用背景图
   */
  public boolean isImageBackground(String url) {
    // All four conditions must hold: a meta home URL, night mode off in AppState, a non-empty
    // cached path, and a file at that path at call time. Deleting the image therefore turns the
    // background off without changing the setting.
    return UrlUtils2.isMetaHome(url) &&
        !AppState.isNightMode() &&
        !TextUtils.isEmpty(imagePath) &&
        new File(imagePath).exists();
  }

  public String getHome() {
    return home;
  }

  public void setBoxRadius(int dpRadius) {
    prefs.putInt(boxRadiusKey, dpRadius);
  }

  public void setImage(String path) {
    imagePath = path;
    // Also updates the cached path that getImage and isImageBackground use.
    prefs.putString(imageKey, path);

  }

  public void setSquareIcon(boolean enable) {
    prefs.putBoolean(squareIconKey, enable);
  }

  public void setMarginTop(int dpSize) {
    prefs.putInt(marginTopKey, dpSize);
  }

  public void setCenter(boolean center) {
    prefs.putBoolean(centerKey, center);
  }

  public boolean isHideTop() {
    return hideTop;
  }

  public void setTextZoom(int textZoom) {
    // Cached and stored exactly as given; the constructor's 0-to-100 mapping is applied only when
    // the value is next loaded.
    this.textZoom = textZoom;
    prefs.putInt(textZoomKey, textZoom);
  }

  public void setShowBox(boolean show) {
    prefs.putBoolean(showBoxKey, show);
  }

  public boolean isHideBottom() {
    return hideBottom;
  }

  public String getImage() {
    return imagePath;
  }

  public void setShowInput(boolean show) {
    prefs.putBoolean(showInputKey, show);
  }

  public void setShowAdd(boolean show) {
    prefs.putBoolean(showAddKey, show);
  }

  public boolean isSquareIcon() {
    return prefs.getBoolean(squareIconKey);
  }

  public int getColumn() {
    // Applies the same rule as setColumn, so an unset or out-of-range stored value reads as 5.
    int column = prefs.getInt(columnKey);
    if (column < 3 || column > 5) {
      column = 5;
    }
    return column;
  }

  public void setDark(boolean dark) {
    prefs.putBoolean(darkKey, dark);
  }

  public void setThreePage(boolean enable) {
    prefs.putBoolean(threePageKey, enable);
  }

  public boolean isCenter() {
    return prefs.getBoolean(centerKey);
  }

  public int getIconRadius() {
    return prefs.getInt(iconRadiusKey);
  }

  public int getBoxRadius() {
    return prefs.getInt(boxRadiusKey);
  }

  public boolean isShowBox() {
    return prefs.getBoolean(showBoxKey);
  }

  public boolean isShowInput() {
    return prefs.getBoolean(showInputKey);
  }

  public boolean isShowAdd() {
    return prefs.getBoolean(showAddKey);
  }

  public int getMarginTop() {
    return prefs.getInt(marginTopKey);
  }

  public boolean isDark() {
    return prefs.getBoolean(darkKey);
  }

  public int getTextZoom() {
    return textZoom;
  }

  public boolean isThreePage() {
    return prefs.getBoolean(threePageKey);
  }

  public List<SettingItem> describeAll() {
    List<SettingItem> items = new ArrayList<>();
    // Values come through the getters, so column appears after the range rule and the five cached
    // settings report their in-memory values.
    items.add(new SettingItem(boxRadiusKey, "int", String.valueOf(getBoxRadius())));
    items.add(new SettingItem(centerKey, "boolean", String.valueOf(isCenter())));
    items.add(new SettingItem(columnKey, "int", String.valueOf(getColumn())));
    items.add(new SettingItem(darkKey, "boolean", String.valueOf(isDark())));
    items.add(new SettingItem(hideBottomKey, "boolean", String.valueOf(isHideBottom())));
    items.add(new SettingItem(hideTopKey, "boolean", String.valueOf(isHideTop())));
    items.add(new SettingItem(homeKey, "string", String.valueOf(getHome())));
    items.add(new SettingItem(iconRadiusKey, "int", String.valueOf(getIconRadius())));
    items.add(new SettingItem(imageKey, "string", String.valueOf(getImage())));
    items.add(new SettingItem(marginTopKey, "int", String.valueOf(getMarginTop())));
    items.add(new SettingItem(showAddKey, "boolean", String.valueOf(isShowAdd())));
    items.add(new SettingItem(showBoxKey, "boolean", String.valueOf(isShowBox())));
    items.add(new SettingItem(showInputKey, "boolean", String.valueOf(isShowInput())));
    items.add(new SettingItem(squareIconKey, "boolean", String.valueOf(isSquareIcon())));
    items.add(new SettingItem(textZoomKey, "int", String.valueOf(getTextZoom())));
    items.add(new SettingItem(threePageKey, "boolean", String.valueOf(isThreePage())));
    return items;
  }
}
