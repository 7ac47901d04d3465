package cn.zalnevik;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps static fields between tests while each test gets a new Application and database:
 * a test drops the singletons it uses so that they are built again on the current ones.
 */
public final class Singletons {
    private Singletons() {
    }

    /** The settings stores, DAOs and managers of the data layer. */
    public static void resetData() {
        reset(cn.zalnevik.h.settings.AppConfig.class, cn.zalnevik.h.settings.AppSettings.class,
                cn.zalnevik.h.settings.BrowserSettings.class, cn.zalnevik.h.settings.FilterSettings.class,
                cn.zalnevik.h.settings.LayoutSettings.class, cn.zalnevik.h.settings.MetaSettings.class,
                cn.zalnevik.h.settings.ReadSettings.class, cn.zalnevik.h.settings.SitePermissions.class,
                cn.zalnevik.dao.BlockDao.class, cn.zalnevik.dao.BookDao.class, cn.zalnevik.dao.CatalogDao.class,
                cn.zalnevik.dao.HistoryDao.class, cn.zalnevik.dao.HtmlRuleDao.class, cn.zalnevik.dao.MenuDao.class,
                cn.zalnevik.dao.ResourceDao.class, cn.zalnevik.dao.ScriptDao.class, cn.zalnevik.dao.StorageDao.class,
                cn.zalnevik.dao.TaskDao.class, cn.zalnevik.dao.UserAgentDao.class, cn.zalnevik.dao.WebAppDao.class,
                cn.zalnevik.backup.AppInfo.class, cn.zalnevik.backup.AdFilter.class,
                cn.zalnevik.backup.BackupManager.class, cn.zalnevik.backup.BookRecordBackup.class,
                cn.zalnevik.backup.SearchUrlBuilder.class, cn.zalnevik.backup.QuickMenuManager.class,
                cn.zalnevik.browser.manager.OneShotFlags.class, cn.zalnevik.browser.manager.BookmarkManager.class);
    }

    public static void reset(Class<?>... classes) {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    try {
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** Waits for the background loaders (anonymous threads) that the given classes started. */
    public static void awaitLoaders(Class<?>... owners) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (Class<?> owner : owners) {
                if (t.getClass().getName().startsWith(owner.getName() + "$")) {
                    t.join(10000);
                }
            }
        }
    }
}
